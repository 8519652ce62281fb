package plugins.units.network.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import plugins.units.network.NetworkMessageReceiver;
import plugins.units.network.NetworkUtils;

public class UDPServer extends Thread
{
    //================================================
    // Constant Definition Section
    //================================================

    /**
     * DEF_BUFFER_SIZE
     */
    
    public static final int DEF_BUFFER_SIZE = 1024;
    
    //================================================
    // Member Data Section
    //================================================

    private DatagramSocket serverSocket = null;
    /**
     * Written by the constructor thread and read under the lock; stopServer is read by the receive
     * thread without the lock, so it is volatile.
     */
    private boolean serverRunning = false;
    private volatile boolean stopServer = false;
    private byte[] buffer = null;
    private NetworkMessageReceiver messageReceiver;

    //================================================
    // Constructor / Destructor Section
    //================================================
    
    // Constructor
    public UDPServer( NetworkMessageReceiver _receiver, DatagramSocket _socket )
    {
        this( _receiver, _socket, DEF_BUFFER_SIZE );
    }

    public UDPServer( NetworkMessageReceiver _receiver, DatagramSocket _socket, int _bufferSize )
    {
        super( "UDP Server" );
        init( _receiver, _socket, _bufferSize );
    }

    // Constructor
    public UDPServer( NetworkMessageReceiver _receiver, String _ipAddress, int _portNumber )
    {
        this( _receiver, _ipAddress, _portNumber, DEF_BUFFER_SIZE );
    }

    public UDPServer( NetworkMessageReceiver _receiver, String _ipAddress, int _portNumber, int _bufferSize )
    {
        super( "UDP Server" );

        if ( !NetworkUtils.isValidHostAddress( _ipAddress )  ) {
            _receiver.receiverError( 1, "bad host address" );
        }
        else {
            try {
                DatagramSocket socket = null;
                InetAddress bind_address = null;
                if ( _ipAddress.equals( "0.0.0.0" ) || _ipAddress.equalsIgnoreCase( "localhost" ) ) {
                    socket = new DatagramSocket( _portNumber );
                }
                else {
                    bind_address = InetAddress.getByName( _ipAddress );
                    socket = new DatagramSocket( _portNumber, bind_address );
                }
                init( _receiver, socket, _bufferSize );
            }
            catch( Exception e ) {
                // On failure init is never called, so the thread is not started and serverSocket
                // stays null.
                _receiver.receiverError( 2, e.getMessage() );
            }
        }
    }

    private void init( NetworkMessageReceiver _receiver, DatagramSocket _socket, int _bufferSize )
    {
        messageReceiver = _receiver;
        serverSocket = _socket;
        // Datagrams longer than the buffer are cut to its size, 1024 bytes by default.
        buffer = new byte[_bufferSize];

        // Start the thread.
        stopServer( false );
        // The thread is started before serverRunning is set, so run may already be receiving when
        // the flag becomes true.
        start();
        serverRunning = true;
    }

    public synchronized void stopServer( boolean _doStop )
    {
        // Set before the close so the exception that the close causes in run is seen as a
        // requested stop and not reported.
        stopServer = _doStop;
        serverRunning = false;

        // NOTE: When the server socket is closed
        //       the thread terminates.
        //       The close can also cause exceptions to be thrown
        //       this is normal when the server is stopped or shutdown.
        //       For this reason, critical sections are monitored.

        if ( ( serverSocket != null ) && _doStop ) {
            try {
                serverSocket.close();
            }
            catch( Exception e ) {
                messageReceiver.receiverError( 3, e.getMessage() );
            }
        }
    }

    public synchronized void shutdownServer()
    {
        if ( serverSocket != null ) {
            stopServer( true );
        }
        // Cleared even when no socket was open, so a later shutdown does nothing.
        serverSocket = null;
    }

    public synchronized boolean isServerRunning()
    {
        return serverRunning;
    }

    public void run()
    {
        DatagramPacket pkt;
        pkt = new DatagramPacket( buffer, buffer.length );
        // Exits after an explicit stop or after the first unexpected receive error, which stops the
        // server itself.
        while ( !stopServer ) {
            try {
                // NOTE: This call blocks on input so it must
                //       be running in a dedicated thread.
                //       The data received is placed in buffer.
                // receive() shrinks the packet length to the last datagram, so restore it.
                pkt.setLength( buffer.length );
                serverSocket.receive( pkt );
                // The same packet and buffer are reused, so the receiver must copy the data before
                // this call returns.
                messageReceiver.messageReceived( pkt, true );
            }
            catch( Exception e ) {
                if ( !stopServer ) {
                    messageReceiver.receiverError( 4, e.getMessage() );
                    stopServer( true );
                }
            }
        }
    }
}
