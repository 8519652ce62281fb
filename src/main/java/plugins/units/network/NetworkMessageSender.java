package plugins.units.network;

/**
 * This interface defines the message types that a network driver can generate
 * such as when a message has been sent.
 *
 */
public interface NetworkMessageSender {
    /**
     * The message was successfully written to the Connection.
     *
     * @param msg
     * The message that was successfully written to the Connection.
     */
    void messageSent(byte[] msg, int size);

    /*
     * Some transmission error happened sending the message.
     */
    void senderError(int errno, String msg);
}
