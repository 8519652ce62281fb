package plugins.units.network;

import java.net.DatagramPacket;
import java.net.Socket;

/**
 * This interface defines the messages that a socket device can generate when
 * it receives input, or when there are problems with a message or with the
 * communication channel.
 *
 */
public interface NetworkMessageReceiver {
	/*
	 * A datagram message has arrived.
	 */
    public abstract void messageReceived(DatagramPacket msg, boolean truncated);
	
	/*
	 * A string message has arrived
	 */
    public abstract void messageReceived(String msg);
	
	/*
	 * Receiving resulted in an error.
	 */
    public abstract void receiverError(int errno, String msg);

	/*
	 * The server has accepted another connection.
	 */
    public abstract void setClientSocket(Socket newSocket);

}
