/*
 * Workflow unit that sends its Message input as one UDP datagram each time it executes, through a
 * UDPClient aimed at the IP Address and Port inputs. The client is created on startUp and closed
 * on shutDown. If either destination input changes while the unit is started, the client is closed
 * and rebuilt with the new values. The unit is also the client's NetworkMessageSender: a
 * successful send clears the Error output, and any error writes its message there and raises it
 * through error. execute passes the send result to setDefaultTrigger.
 */
package plugins.units.network.udp;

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

import plugins.units.network.NetworkMessageSender;

/**
 * <B>This Unit is able to send messages via UDP.</B>
 */

@UnitDoc(doc="This Unit is able to send messages via UDP.")
@UnitPluginImpl(name="UDP Client", uid=-3427533623652045476L, version="1.0")
public class UdpClientUnit extends UnitPlugin implements NetworkMessageSender
{
    @Override
    public UnitCategory[] getCategories() {
        // Places the unit under the network category only.
        return new UnitCategory[] { UnitCategory.NETWORK };
    }

    /**
     * Same value as the uid in the UnitPluginImpl annotation.
     */
    protected static final long serialVersionUID = -3427533623652045476L;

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
    @PortDoc(doc="Port")
    @IntegerPortParam(isInput=true, uid="port", name= "Port")
    public IntegerPort inputPort;

    /** Input message */
    @PortDoc(doc="Message to send")
    @StringPortParam(isInput=true, uid="mess", name= "Message")
    public StringPort inputMessage;

    // =========================
    // Output ports
    // =========================
    /** Error String */
    @PortDoc(doc="Error Message")
    @StringPortParam(isOutput=true, uid="erro", name= "Error")
    public StringPort outputError;

    /**
     * Null before startUp and after shutDown; execute dereferences it, so it relies on startUp
     * having run.
     */
    UDPClient udpClient;

    // ====================================================================================
    // UnitPlugin abstracts methods implementation
    // ====================================================================================


    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // The client is built before the base start-up runs, so it already exists when that
        // finishes.
        this.startClient();
        return super.startUp(_workflow, _delay);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        // The socket is closed before the base shutdown runs.
        this.stopClient();
        return super.shutDown(_workflow);
    }
    /**
     * Create all ports associated to the plugin.
     */
    protected void setupPorts(){
        // Every input change reaches onValueChanged, which decides whether a restart is needed.
        setInputValueChangeListener(_port -> onValueChanged(_port));
    }

    /** The method to be written by the plug-in developer. This is the
	 * 'execute' part of the Unit-Plugin*/

	public void execute(Workflow _workflow) {
        // Sends to the destination held by the client; a false result means the error has already
        // been reported through senderError.
        boolean result = udpClient.sendMessage( inputMessage.get() );               
        // The trigger carries the outcome: true only when the datagram reached the socket without
        // error.
        this.setDefaultTrigger(result);
    }

	// ====================================================================================

    /**
     * startClient.
     */

    private void startClient()
    {
        // Clears any stale error first, because the constructor below may report a bad address at
        // once and set the output again.
        outputError.set("");
        // Uses the input values current at this moment; if the address is rejected, the client has
        // no destination and later sends fail.
        udpClient = new UDPClient( this, inputIPAddress.get(), inputPort.get() );
    }

    /**
     * stopClient.
     */

    private void stopClient()
    {
        outputError.set("");
        // The null check lets a shutdown after a failed or repeated start pass without error.
        if ( udpClient != null ) {
            udpClient.shutdownClient();
            udpClient = null;
        }
    }

    public void onValueChanged(Variable<?> _port) {
        // Changes to the Message input need no restart, because execute reads it on every send.
        if (isStartedUp() && (_port == inputIPAddress || _port == inputPort)) {
            // Input IP Address or Port changed, so restart the client.
            stopClient();
            // The rebuilt client opens a new socket aimed at the new destination.
            startClient();
        }
    }

	// ====================================================================================

    // ====================================================================================
    // INTERFACE NetworkMessageSender implementation
    // ====================================================================================

    /* (non-Javadoc)
     * @see plugins.units.network.NetworkMessageSender#messageSent(byte[], int)
     */

    public void messageSent( byte[] _buffer, int _length )
    {
        // A successful send erases any earlier error from the output.
        outputError.set("");
    }

    /* (non-Javadoc)
     * @see plugins.units.network.NetworkMessageSender#senderError(int, java.lang.String)
     */

    public void senderError( int _code, String _message )
    {
        // The text goes both to the Error output and to the unit's error reporting.
        outputError.set(_message);
        this.error( _message );
    }
}
