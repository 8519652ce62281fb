/*
 * Exposes a ZeroMQ REP socket to a workflow: the socket is bound when the unit starts up and
 * closed when it shuts down, while execute does nothing and all traffic goes through the two
 * exposed functions. Receive waits for one request and writes it to the Request port, and Send
 * Response writes the Response port's bytes back. A REP socket only allows the order receive, then
 * send, then receive again, so a workflow has to call the two functions alternately. Both
 * functions check the shared socket and poll items, which bindRep sets and unbindRep clears, and
 * the ZeroMQ context lives from setupPorts to freeInstance.
 */
package plugins.units.network.zmq;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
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
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.nio.ByteBuffer;

import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.PollItem;
import org.zeromq.ZMQ.Poller;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMQException;

/**
 * ZMQ 0MQ REP Unit
 *
 */
@UnitPluginImpl(name = "ZMQ REP", version = "1.0", uid = -4933137721086671824L)
public class ZMQRepUnit extends UnitPlugin {

    protected static final long serialVersionUID = -4933137721086671824L;
    @PortDoc(doc = "Transport protocol")
    @IndexPortParam(name = "Protocol", uid = "prto", isInput = true)
    public IndexPort inputProtocol;
    @PortDoc(doc = "Input address filter (* for any)")
    @StringPortParam(name = "Address", uid = "addr", value = "*", isInput = true)
    public StringPort inputAddress;
    @PortDoc(doc = "Network port to bind to. (Be aware that ports smaller than 1024 need sudo rights.)")
    @IntegerPortParam(name = "Port", uid = "port", minimum = 0, maximum = 65535, value = 9009,
            isInput = true)
    public IntegerPort inputPort;
    @PortDoc(doc = "Indicate if it was possible to bind to the Port")
    @BooleanPortParam(isOutput = true, name = "Open", uid = "open")
    public BooleanPort outputOpen;

    /**
     * One context with a single I/O thread per unit instance; the REP socket is created from it,
     * so it must exist before bindRep runs.
     */
    private Context context;
    private Socket repSocket = null;
    /**
     * Last endpoint bindRep tried; it is kept even after a failed bind, but the null socket still
     * forces a new attempt on the next start-up.
     */
    private String endpoint = "";
    /**
     * Poll item arrays built once per bind: receive polls itemsIn for readability and sendResp
     * polls itemsOut for writability, and null here means no bound socket.
     */
    private PollItem[] itemsIn = null;
    private PollItem[] itemsOut = null;


    public ZMQRepUnit() {
        super(256);
    }

    public UnitCategory[] getCategories() {
        return new UnitCategory[] {UnitCategory.NETWORK};
    }

    @Override
    public void setupPorts() {
        // Protocol index 0 is the first entry of ZMQUtils.proto, so a new unit binds over tcp
        // unless the port is changed.
        inputProtocol.setItems(ZMQUtils.proto);
        inputProtocol.set(0);
        this.context = ZMQ.context(1);
    }

    @Override
    public void freeInstance() {
        if (this.context != null) {
            // Terminating a ZeroMQ context blocks until every socket made from it is closed, so
            // unbindRep has to have run before this.
            this.context.term();
            this.context = null;
        }
        super.freeInstance();
    }

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // Binding happens before the base class starts the unit; a failed bind does not stop
        // start-up, it only leaves Open false.
        bindRep();
        return super.startUp(_workflow, _delay);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        unbindRep();
        return super.shutDown(_workflow);
    }

    @Override
    public void execute(Workflow _workflow) {
        // nothing
    }

    private void bindRep() {
        final String new_endpoint = inputProtocol.getStringValue() + "://" + inputAddress.get() +
                                    ":" + inputPort.get();

        // A repeated start-up with the same endpoint keeps the bound socket; a changed endpoint
        // closes the old socket first so its port is released before the new bind.
        if (repSocket != null) {
            if (endpoint != null && endpoint.equals(new_endpoint)) {
                return;
            } else {
                unbindRep();
            }
        }
        endpoint = new_endpoint;
        try {

            info("creating new ZmqREP @ endpoint: " + endpoint);
            repSocket = context.socket(ZMQ.REP);
            // Linger 0 makes close drop unsent messages at once instead of waiting for them, so
            // unbindRep and context termination do not hang.
            repSocket.setLinger(0);
            repSocket.bind(endpoint);

            itemsIn = new PollItem[] {new PollItem(repSocket, Poller.POLLIN)};
            itemsOut = new PollItem[] {new PollItem(repSocket, Poller.POLLOUT)};
            outputOpen.set(true);
        } catch (ZMQException e) {
            Logging.logException("Failed to bind ZmqREP Socket", e);
            // Closing the half-made socket also nulls the poll items and sets Open false, so both
            // exposed functions report that the socket is not open.
            unbindRep();
        }
    }

    private void unbindRep() {
        if (repSocket != null) {
            repSocket.close();
            repSocket = null;
        }
        itemsIn = null;
        itemsOut = null;
        outputOpen.set(false);
    }

    /**
     * Receive from socket. Blocks until timeout or data available.
     */
    @ExposedUnitFunction(name = "Receive", uid = "recv",
            defaultOutputTriggerName = "Success",
            defaultFailTriggerName = "Timeout",
            defaultFailTriggerUid = "timo")
    @ByteBufferPortParam(name = "Request", uid = "req_")
    public void receive(
            SyntheticUnit _unit,
            @IntegerPortParam(name = "Timeout", uid = "tout", minimum = 10, value = 10)
                    int _timeout) {

        // Without a bound socket only an error is logged and no trigger is set.
        if (repSocket == null || itemsIn == null) {
            error("Could not receive. Is the Socket open?");
            return;
        }
        Port< ? > reqPort = _unit.getPortWithId("req_");
        if (reqPort == null) {
            error("Could not get Request port");
            return;
        }
        byte[] data = null;
        int centitick = 0;
        // TODO Exit while loop, if workflow stops.
        while (centitick < _timeout / ZMQUtils.POLL_DEFAULT_TIMEOUT) {
            try {
                ZMQ.poll(itemsIn, ZMQUtils.POLL_DEFAULT_TIMEOUT);
            } catch (ZMQException e) {
                Logging.logException(e);
                break;
            }
            if (itemsIn[0].isReadable()) {
                // The poll reported the socket readable, so recv returns at once with the whole
                // request.
                data = repSocket.recv();
                break;
            }
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            centitick++;
        }
        // A poll error or interrupt ends the wait with no data too, so they take the fail trigger
        // like a timeout.
        if (data == null) {
            _unit.setDefaultFailTrigger();
        } else {
            _unit.setDefaultOutputTrigger();
        }
        if (data == null) {
            // Clearing the Request port keeps an earlier request from being read as new data after
            // a timeout.
            reqPort.safeReset();
            return;
        }
        ((ByteBufferPort) reqPort).setValue(data);
    }

    /**
     * Send to socket. Blocks until timeout or message is sent.
     */
    @ExposedUnitFunction(name = "Send Response", uid = "sndr",
            defaultOutputTriggerName = "Success",
            defaultFailTriggerName = "Timeout",
            defaultFailTriggerUid = "timo")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void sendResp(
            SyntheticUnit _unit,
            @IntegerPortParam(name = "Timeout [ms]", uid = "tout",
                    minimum = 10, value = 10) int _timeout,
            @ByteBufferPortParam(name = "Response", uid = "rsp0") ByteBuffer _response) {

        if (repSocket == null || itemsOut == null) {
            error("Could not send. Is the Socket open?");
            return;
        }
        BooleanPort succPort = (BooleanPort) _unit.getPortWithId("succ");
        // The response bytes are read from the rsp0 port of the synthetic unit.
        ByteBufferPort inputResponse = (ByteBufferPort) _unit.getPortWithId("rsp0");
        if (inputResponse == null) {
            error("Could not get Response port");
            return;
        }
        if (succPort == null) {
            error("Could not get Success port");
            return;
        }

        boolean result = false;
        int ctr = 0;
        // Same poll count as receive: timeout 30 gives 3 polls of up to 10 ms. A REP socket
        // becomes writable only after a request has been received.
        while (ctr < _timeout / ZMQUtils.POLL_DEFAULT_TIMEOUT) {
            try {
                ZMQ.poll(itemsOut, ZMQUtils.POLL_DEFAULT_TIMEOUT);
            } catch (ZMQException e) {
                break;
            }
            if (itemsOut[0].isWritable()) {
                result = repSocket.send(inputResponse.getByteArray(), 0);
                break;
            }
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            ctr++;
        }
        // Only a used-up counter counts as Timeout: a message sent on the second of 3 polls leaves
        // ctr at 1 and takes Success, and a poll error or interrupt also leaves the loop early and
        // takes Success.
        if (ctr >= (_timeout / ZMQUtils.POLL_DEFAULT_TIMEOUT)) {
            _unit.setDefaultFailTrigger();
        } else {
            _unit.setDefaultOutputTrigger();
        }
        // The Success port carries send's own result, so it can be false even when the Success
        // trigger fired.
        succPort.setBooleanValue(result);
    }
}
