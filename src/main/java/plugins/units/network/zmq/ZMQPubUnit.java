/*
 * Publishes the bytes on the data input over a ZeroMQ PUB socket, one message per execute() call.
 * The endpoint is built from the protocol, address and port inputs. The socket is created lazily
 * on the first execute(), and again on the next execute() after any of those inputs changes.
 * shutDown closes the socket but keeps the context; freeInstance terminates the context.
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
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.Objects;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * plugin to create a Publisher.
 * feed it data to be broadcast-ed
 */
@UnitDoc(doc = "A ZMQ Publisher Unit")
@UnitPluginImpl(name = "ZMQ PUB", version = "1.0", uid = 2587512588716553016L,
		defaultInputTriggerName = "Send", defaultOutputTriggerName = "Success", defaultFailTriggerUid = "trge")
public class ZMQPubUnit extends UnitPlugin {

	protected static final long serialVersionUID = 2587512588716553016L;

	@IndexPortParam(name = "Protocol", uid = "prto", isInput = true)
	@PortDoc(doc = "Transport protocol")
	public IndexPort inputProtocol;

	@StringPortParam(name = "Address", uid = "addr", value = "*", isInput = true)
	public StringPort inputAddress;

	@IntegerPortParam(name = "Port", uid = "port", minimum = 0, maximum = 65535, value = 9009, isInput = true)
	@PortDoc(doc = "Network port to bind to. (Be aware that ports smaller than 1024 need sudo rights.)")
	public IntegerPort inputPort;
	
	@ByteBufferPortParam(name="Data to Send", uid="data", isInput = true)
	public ByteBufferPort inputData;

	@BooleanPortParam(name = "Open", uid = "open", isOutput = true)
	@PortDoc(doc = "Indicate if it was possible to bind to the Port")
	public BooleanPort outputOpen;
	
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.NETWORK};
	}

	// zmq specific
	private ZMQ.Context context = null;
	private ZMQ.Socket pubSocket = null;
	private String endpoint = "";
	/**
	 * False until a bind succeeds; it is reset by unbindPub and by any change to the endpoint
	 * inputs, and execute() checks it to decide whether to call bindPub.
	 */
	private boolean isBound;
	
	@Override
	protected void setupPorts() {
		// Protocol choices come from ZMQUtils.protoAll, and the first one is selected by default.
		inputProtocol.setItems(ZMQUtils.protoAll);
		inputProtocol.set(0);
		// One context per unit instance, kept across shutDown and restart and released only in
		// freeInstance.
		context = ZMQ.context(1);
		
		// Any change to the endpoint inputs clears isBound, so the next execute() calls bindPub
		// and reopens the socket if the endpoint differs.
		this.setInputValueChangeListener((_var)->{if (_var == inputProtocol ||
				_var == inputAddress || _var == inputPort) isBound = false;});
	}
	
	@Override
	public void freeInstance() {
		// The null check makes a repeated freeInstance leave the context alone.
		if (context != null) {
			context.term();
			context = null;
		}
		super.freeInstance();
	}

	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		return super.startUp(_workflow, _delay);
	}
	
	@Override
	public boolean shutDown(Workflow _workflow) {
		unbindPub();
		return super.shutDown(_workflow);
	}

	public void execute(Workflow _workflow) {
		if (!isBound) bindPub();
		// Still null after bindPub means the bind failed; the step then ends without firing either
		// trigger.
		if (pubSocket == null) {
			this.error("Can not send data. Is the Socket open?");
			return;
		}
		// A PUB socket drops messages when no subscriber is connected, so a true result does not
		// mean that anyone received the data.
		boolean result = pubSocket.send(inputData.getByteArray(), 0);
		this.setDefaultTrigger(result);
	}
	
	private void bindPub() {
		String new_endpoint = inputProtocol.getStringValue() + "://" +
			inputAddress.get() + ":" + inputPort.get();
		if (pubSocket != null) {
			if (Objects.equals(endpoint, new_endpoint))
				return; // already open with right parameters
			// else we got new parameters
			unbindPub();
		}
		endpoint = new_endpoint;
		
		// bind create and bind the data socket
		try {
			info("creating new ZMQ.PUB Socket @ endpoint: " + endpoint);
			pubSocket = context.socket(ZMQ.PUB);
			pubSocket.setLinger(0);
			// Any protocol whose name contains pgm is connected instead of bound.
			if (inputProtocol.getStringValue().contains("pgm"))
				pubSocket.connect(endpoint);
			else
				pubSocket.bind(endpoint);
			outputOpen.set(true);
			isBound = true;
		} catch (ZMQException e) {
			Logging.logException("Failed to bind ZMQ.PUB Socket", e);
			// After a failed bind the socket is gone and outputOpen and isBound are false, so the
			// next execute() tries to bind again.
			unbindPub();
		}
	}

	private void unbindPub() {
		// close and remove the data socket. Close doesnt destroy context.
		if (pubSocket != null) {
			pubSocket.close();
			pubSocket = null;
		}
		outputOpen.set(false);
		isBound = false;
	}
}
