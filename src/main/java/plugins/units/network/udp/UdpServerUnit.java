package plugins.units.network.udp;

import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.net.DatagramPacket;
import java.net.Socket;

import plugins.units.network.NetworkMessageReceiver;

/**
 * <B>This Unit receives messages sent from the 'UDP Client' Unit via UDP.</B>
 */

@UnitDoc(doc="This Unit receives messages sent from the 'UDP Client' Unit via UDP.")
@UnitPluginImpl(name="UDP Server", uid=-2460195063979998509L, version="1.0")
public class UdpServerUnit extends UnitPlugin
    implements NetworkMessageReceiver, Interruptible {

    // This UDP Server Plugin implements NetworkMessageReceiver interface
    // to be notified asynchronously by the UDP Server of received messages

    // This Interruptible interface declared by this Plugin
    // is needed in case a plugin is stuck waiting in the read method
    // In this case an interrupt() method must be implemented in order
    // to release this waiting state.

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.NETWORK };
    }

    protected static final long serialVersionUID = -2460195063979998509L;

    // ====================================================================================
    // IO Ports definition
    // ====================================================================================

    // =========================
    // Input ports
    // =========================
    /** Host IP address */
    @PortDoc(doc="IP Address")
    @StringPortParam(isInput=true, uid="ipad", name= "IP Address", value="localhost")
    public StringPort inputIPAddress;

    /** Host port */
    @PortDoc(doc="UDP Port. (Be aware that ports smaller than 1024 need sudo rights.)")
    @IntegerPortParam(isInput=true, uid="port", name= "Port", minimum=0, maximum=65535, value=9100)
    public IntegerPort inputPort;

    // =========================
    // Output ports
    // =========================

    /** output message */
    @PortDoc(doc="Received Message")
    @StringPortParam(isOutput=true, uid="rmsg", name= "Received Message")
    public StringPort outputMessage;

    /** time port */
    @PortDoc(doc = "Timestamp")
    @IntegerPortParam(isOutput = true, uid = "time", name = "Timestamp")
    public IntegerPort outputTimestamp;

    /** Error string */
    @PortDoc(doc="Error Message")
    @StringPortParam(isOutput=true, uid="erro", name= "Error")
    public StringPort outputError;

    private UDPServer udpServer;

    /**
     * Volatile because it is set on the receive thread and read in execute on the workflow thread.
     */
    private volatile boolean isMessage;

    //================================================
    // Constructor / Destructor Section
    //================================================

    /**
     * Constructor.
     */
    public UdpServerUnit() {
        // The meaning of the argument 4 is given by UnitPlugin and is not shown here.
        super( 4 );
    }

    // ====================================================================================
    // UnitPlugin abstracts methods implementation
    // ====================================================================================


    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        startServer();
        // Milliseconds are cast to int, so the value wraps and keeps only the low 32 bits of the
        // clock.
        outputTimestamp.set((int) System.currentTimeMillis());
        return super.startUp(_workflow, _delay);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        stopServer();
        return super.shutDown(_workflow);
    }

    @Override
    public void interrupt() {
        // Closing the socket is what releases the receive thread blocked in receive.
        stopServer();
    }

    /**
     * Create all ports associated to plugin.
     */
    protected void setupPorts(){
        setInputValueChangeListener(_port -> onValueChanged(_port));
    }

    /** The method to be written by the plug-in developer. This is the
     * 'execute' part of the Unit-Plugin*/

    public void execute(Workflow _workflow) {
        // True only after a datagram arrived; an error sets it false before execute runs again.
        this.setDefaultTrigger(isMessage );
    }

    // ====================================================================================

    private void startServer()
    {
        outputError.set("");
        outputMessage.set("");
        this.udpServer = new UDPServer(this, inputIPAddress.get(),
            inputPort.get());
    }


    private void stopServer()
    {
        outputMessage.set("");
        outputError.set("");
        if (this.udpServer != null) {
            // Closes the socket, which ends the receive loop; the old thread may still deliver one
            // last packet.
            udpServer.shutdownServer();
            udpServer = null;
        }
    }

    // ====================================================================================

    public void onValueChanged(Variable<?> _port) {
        // The server is only rebuilt after startup; before that startUp binds with the current
        // values.
        if (isStartedUp() && (_port == inputIPAddress || _port == inputPort)) {
            // Input IP Address or Port changed, so restart the server.
            stopServer();
            startServer();
        }
    }

    // ====================================================================================
    // INTERFACE NetworkMessageReceiver implementation
    // ====================================================================================

    /*
     * @see plugins.units.network.NetworkMessageReceiver#messageReceived(java.lang.String)
     */

    public void messageReceived( String _message )
    {
        // NOTE: Should never be called.
    }

    /* (non-Javadoc)
     * @see plugins.units.network.NetworkMessageReceiver#messageReceived(java.net.DatagramPacket, boolean)
     */

    public void messageReceived( DatagramPacket _packet, boolean _fromServerSocket )
    {
        long time_now = System.currentTimeMillis();
        // The copy uses only the received length, since the shared buffer may hold bytes of an
        // earlier longer datagram.
        String msg = new String( _packet.getData(), 0, _packet.getLength() );
        outputMessage.set(msg);
        outputError.set("");
        outputTimestamp.set((int) time_now);
        isMessage = true;
        // Called on the receive thread, so the workflow executes this unit once per datagram.
        getWorkflow().doExecute(this, true);
    }

    /*
     * @see plugins.units.network.NetworkMessageReceiver#receiverError(int, java.lang.String)
     */

    public void receiverError( int _code, String _message )
    {
        outputError.set(_message );            
        this.error(_message );
        isMessage = false;
        // Errors also trigger execution so the error output is passed on; the trigger is false
        // then.
        getWorkflow().doExecute(this, true);
    }

    @Override
    public void setClientSocket( Socket _socket )
    {
        // Only client connections (from TCP) need to be concerned with this.
    }
}
