/*
 * Sends UDP datagrams from one DatagramSocket, opened at construction on any free local port, to a
 * stored destination address and port, and reports each outcome to a NetworkMessageSender
 * callback. The destination comes either from a text host, which is checked and then resolved, or
 * from a ready InetAddress. The sendMessage overloads that take a destination store it first and
 * then call the two-argument send, so that destination stays in place for later sends. Socket
 * creation errors are reported with code 2, address errors with code 1 and send errors with code
 * 5, while successful sends go to messageSent; shutdownClient closes the socket.
 */
package plugins.units.network.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import plugins.units.network.NetworkMessageSender;
import plugins.units.network.NetworkUtils;

/**
 * <B>UDPClient</B> sends messages to a client using simple UDP protocol.
 */

public class UDPClient 
{
    /**
     * Receives error reports and send confirmations; init assigns it before opening the socket so
     * that a creation failure can be reported.
     */
    private NetworkMessageSender messageSender;
    /**
     * Stays null if opening the socket fails, and becomes null again after shutdownClient.
     */
    private DatagramSocket clientSocket = null;
    /**
     * Destination used by sendMessage(byte[], int); each setter call and each send overload that
     * takes an address replaces it.
     */
    private InetAddress inetAddress;
    private int portNumber;

    // Constructor
    public UDPClient( NetworkMessageSender _sender )
    {
        init( _sender );
    }

    // Constructor
    public UDPClient( NetworkMessageSender _sender, String _ipAddress, int _portNumber )
    {
        init( _sender );
        setIPAddressAndPort( _ipAddress, _portNumber );
    }

    private void init( NetworkMessageSender _sender )
    {
        messageSender = _sender;
        try {
            clientSocket = new DatagramSocket();    
        }
        catch( SocketException e ) {
            // On failure the socket field stays null and the error is reported with code 2.
            messageSender.senderError( 2, e.getMessage() );
        }
    }

    /**
     * @return DatagramSocket.
     */

    public final DatagramSocket getSocket()
    {
        return clientSocket;
    }

    /**
     * setInetAddressAndPort.
     *
     * @param _inetAddress
     * @param _portNumber
     */

    public void setInetAddressAndPort( InetAddress _inetAddress, int _portNumber )
    {
        inetAddress = _inetAddress;
        portNumber = _portNumber;
    }

    /**
     * setIPAddressAndPort.
     *
     * @param _ipAddress
     * @param _portNumber
     * @return true if successful.
     */

    public boolean setIPAddressAndPort( String _ipAddress, int _portNumber )
    {

        InetAddress  ina = null;

        // The text is checked before any lookup; a rejected host reports code 1 and keeps the
        // previous destination.
        if ( !NetworkUtils.isValidHostAddress( _ipAddress )  ) {
            messageSender.senderError( 1, "bad host address" );
            return false;
        }

        try {
            // Accepts a literal address or a host name, which may need a name lookup.
            ina = InetAddress.getByName( _ipAddress );
        }
        catch( UnknownHostException e ) {
            messageSender.senderError( 1, e.getMessage() );
            return false;
        }

        // Reached only when both checks pass, so a failed call never overwrites the stored
        // destination.
        setInetAddressAndPort( ina, _portNumber );
        return true;
    }

    public boolean sendMessage( byte[] _buffer, String _ipAddress, int _portNumber )
    {
        return sendMessage( _buffer, _buffer.length, _ipAddress, _portNumber );
    }

    public boolean sendMessage( byte[] _buffer, int _length, String _ipAddress, int _portNumber )
    {
        // If the address is rejected, nothing is sent and the earlier destination stays in place.
        if ( !setIPAddressAndPort( _ipAddress, _portNumber ) )
            return false;

        return sendMessage( _buffer, _length );
    }

    public boolean sendMessage( byte[] _buffer, int _length, InetAddress _inetAddress, int _portNumber )
    {
        // Unlike the string overload, this stores the address as given, without checking it.
        setInetAddressAndPort( _inetAddress, _portNumber );
        return sendMessage( _buffer, _length );
    }

    public boolean sendMessage( byte[] _buffer, InetAddress _inetAddress, int _portNumber )
    {
        return sendMessage( _buffer, _buffer.length, _inetAddress, _portNumber );
    }

    public boolean sendMessage( byte[] _buffer, int _length )
    {
        // Uses the last destination set; with none set (or a port out of range) the packet cannot
        // be sent, which is reported as a failed send.
        try {
            // A length larger than the buffer makes the packet constructor throw
            // IllegalArgumentException, which is reported as code 5.
            DatagramPacket dp = new DatagramPacket( _buffer, _length, inetAddress, portNumber );
            clientSocket.send( dp );
        }
        catch( IOException | IllegalArgumentException e ){
            messageSender.senderError( 5, e.getMessage() );
            return false;
        }
        // Called only after send returns without an exception.
        messageSender.messageSent( _buffer, _length );
        return true;
    }

    /**
     * @param _message
     * @return true sends successful.
     */

    public boolean sendMessage( String _message )
    {
        // getBytes uses the platform default charset, so the receiver must decode with the same
        // charset; for example "abc" becomes 3 bytes.
        byte[] bytes = _message.getBytes();
        return sendMessage( bytes, bytes.length );
    }

    public void shutdownClient()
    {
        // The null check makes repeated shutdowns harmless.
        if ( clientSocket != null )
        {
            clientSocket.close();
            clientSocket = null;
        }
    }

}
