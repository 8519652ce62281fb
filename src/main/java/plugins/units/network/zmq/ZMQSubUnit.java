/*
 * Receives one message from a ZeroMQ SUB socket each time the unit executes and puts it on the
 * Data output. execute first calls connect, which creates the socket, connects and subscribes to
 * everything, or reuses it while the endpoint stays the same. It then polls in 10 ms steps until
 * data arrives or the timeout, an interrupt, a poll error or a stopping workflow ends the wait.
 * Data takes the Success trigger and every other end takes the Timeout trigger, except a stopped
 * workflow, which returns with no trigger. shutDown and freeInstance close the socket, and
 * freeInstance also terminates the context created in setupPorts.
 */
package plugins.units.network.zmq;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.PollItem;
import org.zeromq.ZMQ.Poller;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMQException;

@UnitDoc(doc = "ZMQ Subscriber Unit")
@UnitPluginImpl(name = "ZMQ SUB", version = "1.0", uid = -5111026235686240177L,
        defaultInputTriggerName = "Receive", defaultOutputTriggerName = "Success",
        defaultFailTriggerUid = "trge", defaultFailTriggerName = "Timeout")
public class ZMQSubUnit extends UnitPlugin {

    protected static final long serialVersionUID = -5111026235686240177L;

    @PortDoc(doc = "Transport protocol")
    @IndexPortParam(name = "Protocol", uid = "prto", isInput = true)
    public IndexPort inputProtocol;

    @PortDoc(doc = "Address to connect to")
    @StringPortParam(name = "Address", uid = "addr", value = "127.0.0.1", isInput = true)
    public StringPort inputAddress;

    @PortDoc(doc = "Network port to connect to")
    @IntegerPortParam(name = "Port", uid = "port", minimum = 0, maximum = 65535, value = 9009,
            isInput = true)
    public IntegerPort inputPort;

    @PortDoc(doc = "Time to wait for data")
    @LongPortParam(name = "Timeout [ms]", uid = "tout", minimum = 0, value = 10, step = 10,
            isInput = true)
    public LongPort inputTimeout;

    @PortDoc(doc = "Indicates if the ZmqREQ Socket is connected")
    @BooleanPortParam(isOutput = true, name = "Connected", uid = "conn")
    public BooleanPort outputConnected;

    @ByteBufferPortParam(isOutput = true, name = "Data", uid = "data")
    public ByteBufferPort outputData;

    private Context context = null;
    private Socket subSocket = null;
    private PollItem[] itemsIn;
    private String endpoint = "";
    private boolean isConnected = false;


    public UnitCategory[] getCategories() {
        return new UnitCategory[] {UnitCategory.NETWORK};
    }

    @Override
    protected void setupPorts() {
        // SUB also offers the multicast transports pgm and epgm, which the REQ and REP units do
        // not list.
        inputProtocol.setItems(ZMQUtils.protoAll);
        inputProtocol.set(0);
        this.context = ZMQ.context(1);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        disconnect();
        return true;
    }

    @Override
    public void freeInstance() {
        disconnect();
        if (this.context != null) {
            this.context.term();
            this.context = null;
        }
        super.freeInstance();
    }

    @Override
    public void execute(Workflow _workflow) {
        connect();
        // No poll items means connect made no socket, for example with an empty address or port 0,
        // so the call fails at once.
        if (this.itemsIn == null) {
            outputData.safeReset();
            this.setDefaultFailTrigger();
            return;
        }
        long timeout = inputTimeout.get();
        byte[] data = null;
        final long startTime = System.currentTimeMillis();
        long now = startTime;
        // Example: timeout 20 polls at about 0 and 10 ms and leaves once 20 ms have passed;
        // timeout 0 waits until data or another end of the wait.
        while (timeout == 0 || (now - startTime) < timeout) {
            // A stopped workflow ends the wait with no trigger set and Data left unchanged.
            if (!getWorkflow().isExecuting()) {
                return;
            }
            try {
                ZMQ.poll(this.itemsIn, ZMQUtils.POLL_DEFAULT_TIMEOUT);
            } catch (ZMQException e) {
                error(" ----- polling IN ");
                Logging.logException(e);
                // A poll error drops the socket so that the next execute builds and connects a new
                // one.
                disconnect();
                break;
            }
            if (this.itemsIn[0].isReadable()) {
                data = subSocket.recv();
                break;
            }
            if (Thread.currentThread().isInterrupted()) {
                debug("\nthread interrupted.\n");
                break;
            }
            now = System.currentTimeMillis();
        }
        // Elapsed time reaches the timeout only when the loop ran out, and then data is also null,
        // so the branch below sets the same fail trigger.
        if (timeout > 0 && (now - startTime) >= timeout) {
            this.setDefaultFailTrigger();
        }
        if (data == null) {
            outputData.safeReset();
            this.setDefaultFailTrigger();
            return;
        }
        outputData.set(data);
        this.setDefaultOutputTrigger();
    }


    private void connect() {
        if (inputAddress.get().isEmpty() || inputPort.get() == 0) {
            return; // Error
        }
        String new_endpoint =
                inputProtocol.getStringValue() + "://" + inputAddress.get() + ":" +
                        inputPort.get();
        // A changed endpoint closes the old socket first, and the new socket then connects to the
        // new endpoint.
        if (!endpoint.equals(new_endpoint)) {
            disconnect();
            endpoint = new_endpoint;
        }

        if (this.isConnected) {
            return;
        }
        if (subSocket == null) {
            subSocket = this.context.socket(ZMQ.SUB);
            subSocket.setLinger(0);
            itemsIn = new PollItem[] {new PollItem(subSocket, Poller.POLLIN)};
        }

        try {
            subSocket.connect(endpoint);
            // An empty subscription prefix matches every message; without any subscription a SUB
            // socket receives nothing.
            subSocket.subscribe("".getBytes());
            this.isConnected = true;
        } catch (ZMQException e) {
            Logging.logException("Error connecting to " + endpoint + ": ", e);
            this.isConnected = false;
        }
        outputConnected.set(this.isConnected);
    }

    /**
     * Closing is enough for SUB, also for a socket that failed to connect; the endpoint is kept so
     * an unchanged endpoint reconnects without a disconnect call.
     */
    private void disconnect() {
        if (this.subSocket != null) {
            subSocket.close();
            subSocket = null;
            itemsIn = null;
            this.isConnected = false;
            outputConnected.set(false);
        }
    }
}
