/*
 * Sends one request over a ZeroMQ REQ socket and waits for its reply, all inside the exposed Send
 * Request function, while execute does nothing. sendReq connects lazily through connect, which
 * rebuilds the socket when the endpoint changes, then polls once for writability, sends, and polls
 * in 10 ms steps until a reply, the timeout, an interrupt or a stop request. The Stop Request port
 * is watched by a listener that sets a volatile flag, which the wait loop reads on the waiting
 * thread. When the wait ends without a reply, disconnect drops the socket, since a REQ socket
 * cannot send again before it gets a reply. freeInstance closes the socket before terminating the
 * context made in setupPorts.
 */
package plugins.units.network.zmq;

import com.toolsonair.core.app.OnCoreApplicationBase;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.SyntheticUnit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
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
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.nio.ByteBuffer;
import java.util.Random;

import org.apache.commons.io.Charsets;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.PollItem;
import org.zeromq.ZMQ.Poller;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMQException;

@UnitDoc(
        doc = "ZeroMQ Request Unit sends a request and receives a response. Waiting for "
                +
                "the response is blocking and stops after <Timeout>. Please see exposed " +
                "function: Send Request. Timeout can be a multiple of 10 [ms], a timeout of 0 " +
                "waits for a response forever.")
@UnitPluginImpl(name = "ZMQ REQ",
        version = "1.0",
        uid = -140282877160429020L)
public class ZMQReqUnit extends UnitPlugin {

    protected static final long serialVersionUID = -140282877160429020L;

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

    @PortDoc(doc = "The Socket ID prefix")
    @StringPortParam(name = "ID prefix", uid = "skid", isInput = true)
    public StringPort inputSocketID;

    @PortDoc(doc = "Set true to stop current running request. Important: this has to be done "
            + "either as user-input, or from a different Workflow. You can not set this "
            + "value from the Workflow this Unit waits for a request. This Workflow is "
            + "waiting for the request to finish.")
    @BooleanPortParam(name = "Stop Request", uid = "stop", isInput = true)
    public BooleanPort inputStopRequest;

    @PortDoc(doc = "Indicates if the ZmqREQ Socket is connected")
    @BooleanPortParam(isOutput = true, name = "Connected", uid = "conn")
    public BooleanPort outputConnected;

    @StringPortParam(isOutput = true, name = "Internal ID", uid = "inid")
    public StringPort outputInternalID;

    private Context context = null;
    private Socket reqSocket = null;
    private PollItem[] itemsIn;
    private PollItem[] itemsOut;
    /**
     * Endpoint of the current socket; connect compares the new endpoint with it, and disconnect
     * detaches from it.
     */
    private String endpoint = "";
    /**
     * True only after connect succeeded on the current socket; a socket whose connect threw stays
     * in reqSocket with this false and is retried on the next call.
     */
    private boolean isConnected = false;
    /**
     * Written from the listener's thread and read by sendReq's wait loop on another thread;
     * volatile makes the change visible without locking.
     */
    private volatile boolean requestBreak;


    public ZMQReqUnit() {
        super(256);
    }

    public UnitCategory[] getCategories() {
        return new UnitCategory[] {UnitCategory.NETWORK};
    }

    @Override
    public void setupPorts() {
        inputProtocol.setItems(ZMQUtils.proto);
        inputProtocol.set(0);
        // The listener copies every change of Stop Request into requestBreak, including a reset
        // back to false.
        setValueChangeListener(inputStopRequest, _var -> {
            requestBreak = inputStopRequest.get();
            info(": request break: " + requestBreak);
        });
        this.context = ZMQ.context(1);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        disconnect();
        // Clearing both the port and the flag keeps a stop left over from this run from refusing
        // the first request of the next run.
        inputStopRequest.safeReset();
        requestBreak = false;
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
        // nothing to do
    }

    private void connect() {
        // An empty address or port 0 returns before anything else, leaving any existing socket as
        // it is; sendReq then fails on missing poll items only if no socket was made before.
        if (inputAddress.get().isEmpty() || inputPort.get() == 0) {
            return; // Error
        }
        String new_endpoint =
                inputProtocol.getStringValue() + "://" + inputAddress.get() + ":" +
                        inputPort.get();
        // disconnect runs before endpoint is replaced because it detaches from the old endpoint
        // still held in that field.
        if (!endpoint.equals(new_endpoint)) {
            disconnect();
            endpoint = new_endpoint;
        }

        if (isConnected) {
            return;
        }
        // A socket kept after a failed connect is reused here, so only a new or dropped socket
        // gets a fresh identity.
        if (reqSocket == null) {
            reqSocket = this.context.socket(ZMQ.REQ);
            reqSocket.setLinger(0);
            final String id;
            if (!inputSocketID.isEmpty()) {
                // Example: prefix cam gives cam-N with N a random number from 0 to 65535, so two
                // units with the same prefix usually get different ids.
                id = inputSocketID.get() + "-" + (new Random()).nextInt(0x10000);
            } else {
                long pid = OnCoreApplicationBase.getPid();
                String pidStr = "" + pid;
                // With a process id of 0 or less a random number marked with r takes its place,
                // giving ids such as req-r123-456 instead of req-4021-456.
                if (pid <= 0) {
                    pid = (new Random()).nextInt(0x10000);
                    pidStr = "r" + pid;
                }
                id = "req-" + pidStr + "-" + (new Random()).nextInt(0x10000);
            }
            // The identity has to be set before connect to apply to that connection; the same
            // string is shown on the Internal ID output.
            reqSocket.setIdentity(id.getBytes(Charsets.UTF_8));
            outputInternalID.set(id);
            itemsIn = new PollItem[] {new PollItem(reqSocket, Poller.POLLIN)};
            itemsOut = new PollItem[] {new PollItem(reqSocket, Poller.POLLOUT)};
        }

        try {
            reqSocket.connect(endpoint);
            isConnected = true;
        } catch (ZMQException e) {
            Logging.logException("Error connecting to " + endpoint + ": ", e);
            isConnected = false;
        }
        outputConnected.set(isConnected);
    }

    /**
     * Closes the socket, also one that was created but failed to connect, so the context can be
     * terminated; only a connected socket is disconnected first.
     */
    private void disconnect() {
        if (reqSocket != null) {
            if (isConnected) reqSocket.disconnect(endpoint);
            reqSocket.close();
            reqSocket = null;
            itemsIn = null;
            itemsOut = null;
            isConnected = false;
            outputConnected.set(false);
            outputInternalID.safeReset();
        }
    }

    /**
     * Send to socket. Blocks until timeout or response is available.
     */
    @ExposedUnitFunction(name = "Send Request", uid = "ex01",
            defaultFailTriggerUid = "timo",
            defaultFailTriggerName = "Timeout")
    @ByteBufferPortParam(name = "Response", uid = "re01")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void sendReq(
            SyntheticUnit _unit,
            @LongPortParam(name = "Timeout [ms]", uid = "tout",
                    minimum = 0, value = 10, step = 10) long _timeout,
            @ByteBufferPortParam(name = "Request", uid = "resp") ByteBuffer _data) {
        // A stop that was set while no request was waiting is consumed here: the call sends
        // nothing, clears the flag and the port, and sets no trigger.
        if (requestBreak) {
            error("no request with break on.");
            inputStopRequest.safeReset();
            requestBreak = false;
            return;
        }
        ByteBufferPort outputData = (ByteBufferPort) _unit.getPortWithId("re01");
        BooleanPort outputSuccess = (BooleanPort) _unit.getPortWithId("succ");
        ByteBufferPort inputReq = (ByteBufferPort) _unit.getPortWithId("resp");
        if (outputData == null) {
            error("Could not get Response port");
            return;
        }
        if (outputSuccess == null) {
            error("Could not get Success port");
            return;
        }
        if (inputReq == null) {
            error("Could not get Request port");
            return;
        }

        connect();
        // Null poll items mean connect made no socket, as with an empty address or port 0; Success
        // is set false and no trigger fires.
        if (this.itemsOut == null || this.itemsIn == null) {
            error("no poller imtes?");
            outputSuccess.set(false);
            return;
        }

        try {
            // A single 10 ms poll for writability; a REQ socket that still awaits a reply never
            // becomes writable.
            ZMQ.poll(this.itemsOut, ZMQUtils.POLL_DEFAULT_TIMEOUT);
        } catch (ZMQException e) {
            error(" ----- polling OUT");
            Logging.logException(e);
            outputData.safeReset();
            outputSuccess.set(false);
            return;
        }
        if (!this.itemsOut[0].isWritable()) {
            error(" ---- socket not writeable - disconnect");
            // Dropping a socket that is not writable lets the next call create a new one that is
            // ready to send.
            disconnect();
            outputData.safeReset();
            outputSuccess.set(false);
            return;
        }
        boolean res = reqSocket.send(inputReq.getByteArray(), 0);
        if (!res) {
            error("Error sending Data to: " + endpoint);
            outputData.safeReset();
            outputSuccess.set(false);
            return;
        }
        byte[] data = null;

        long now = System.currentTimeMillis();
        final long startTime = now;

        if (_timeout == 0) {
            info("entering infinity loop");
        }
        // The wait uses wall-clock time, not a poll count: timeout 25 keeps polling while less
        // than 25 ms have passed, about three 10 ms polls, and timeout 0 skips the check so only a
        // reply, a stop, a poll error or an interrupt ends it.
        while (!requestBreak && (_timeout == 0 || (now - startTime) < _timeout)) {
            try {
                ZMQ.poll(this.itemsIn, ZMQUtils.POLL_DEFAULT_TIMEOUT);
            } catch (ZMQException e) {
                error(" ----- polling IN ");
                Logging.logException(e);
                disconnect();
                break;
            }
            if (this.itemsIn[0].isReadable()) {
                data = reqSocket.recv();
                break;
            }
            if (Thread.currentThread().isInterrupted()) {
                debug("\nthread interrupted.\n");
                break;
            }
            now = System.currentTimeMillis();
        }
        // A stopped request sets no trigger and leaves the outputs as they were; the break flag
        // and port are reset and the socket, which still waits for the reply, is dropped for the
        // next call.
        if (requestBreak) {
            debug("break on request");
            requestBreak = false;
            inputStopRequest.safeReset();
            disconnect();
            return;
        }
        // A timeout, a poll error or an interrupt ends the wait without a reply: fail trigger.
        if (data == null) {
            _unit.setDefaultFailTrigger();
        } else {
            _unit.setDefaultOutputTrigger();
        }
        if (data == null) {
            outputData.safeReset();
            // The unanswered request leaves the REQ socket unable to send, so it is dropped and
            // the next call connects afresh.
            disconnect();
            outputSuccess.set(false);
            return;
        }
        outputSuccess.set(true);
        outputData.set(data);
    }
}
