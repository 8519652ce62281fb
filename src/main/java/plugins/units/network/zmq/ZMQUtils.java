package plugins.units.network.zmq;

public class ZMQUtils {

    /** Default timeout for zmq socket poll in milliseconds */
    public static final long POLL_DEFAULT_TIMEOUT = 10;

    /**
     * Transports offered to REQ and REP; index 0, tcp, is the default.
     */
    static final String[] proto = new String[] {"tcp", "ipc", "inproc"};

    static final String[] protoAll =
            new String[] {"tcp", "ipc", "inproc", "pgm", "epgm"};

}
