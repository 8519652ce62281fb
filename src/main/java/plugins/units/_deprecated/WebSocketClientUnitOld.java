/*
 * Keeps one WebSocket connection per unit and sends the Message input over it on each execute,
 * opening the connection on first use. Client callbacks update Connected and Message Received as
 * the socket opens, receives text or closes. A URL change or a workflow shutdown drops the
 * connection and clears the outputs, so the next execute connects to the current URL.
 */
package plugins.units._deprecated;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

@UnitDoc(doc = "Creates a web socket client.")
@UnitPluginImpl(name = "WebSocket Client (old)", uid = -3490666716987682566L, version = "1.0")
public class WebSocketClientUnitOld extends UnitPlugin {

	protected static final long serialVersionUID = -3490666716987682566L;

	@StringPortParam(isInput = true, name = "URL", uid = "url_")
	public StringPort inputURL;

	@StringPortParam(isInput = true, name = "Message", uid = "mess")
	public StringPort inputMessageToSend;

	@BooleanPortParam(isOutput = true, name = "Connected", uid = "conn")
	public BooleanPort outputIsConnected;

	@StringPortParam(isOutput = true, name = "Error", uid = "erro")
	public StringPort outputError;

	@StringPortParam(isOutput = true, name = "Message Received", uid = "msgr")
	public StringPort outputMessageReceived;

	/**
	 * Shared between the workflow thread and the client's callbacks, which clear it on close; null
	 * means the next execute must connect.
	 */
	private volatile WebSocketClient webSocket = null;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NETWORK, UnitCategory.DEPRECATED };
	}

	@Override
	public void setupPorts() {
		// Any URL change closes the current connection, so the next execute reconnects to the new
		// address.
		setValueChangeListener(inputURL, _var -> {
			shutDownConnection();
		});
	}

	@Override
	public void execute(Workflow _workflow) {

		// A failed connect has already reported its message in establishConnection, so execute
		// returns without firing a trigger.
		if (webSocket == null) {
			try {
				establishConnection();
			} catch (Exception _e) {
				return;
			}
		}

		try {
			// A successful send clears Error and fires the default trigger; if the send fails, the
			// message goes into Error and no trigger fires.
			webSocket.send(inputMessageToSend.get());
			outputError.set("");
			setDefaultOutputTrigger();
		} catch (Exception _e) {
			error(_e.getMessage());
			outputError.set(_e.getMessage());
		}
	}

	@Override
	public boolean shutDown(Workflow _workflow) {
		shutDownConnection();
		return super.shutDown(_workflow);
	}

	private void establishConnection() throws Exception {
		try {
			URI url = new URI(inputURL.get());
			// The field is assigned before connecting so that onClose can compare itself with it
			// and clear only the current client.
			webSocket = new WebSocketClient(url) {
				@Override
				public void onOpen(ServerHandshake handshakedata) {
					outputIsConnected.set(true);
				}

				@Override
				public void onMessage(String message) {
					outputMessageReceived.set(message);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					outputIsConnected.set(false);
					// Forgotten when closed, so the next execute connects again.
					if (webSocket == this) webSocket = null;
				}

				@Override
				public void onError(Exception _ex) {
					outputIsConnected.set(false);
					Logging.logException(_ex);
				}
			};
			// connectBlocking waits for the handshake, and a false result is turned into an
			// exception so the catch below handles it like any other failure.
			if (!webSocket.connectBlocking()) {
				throw new Exception("could not open");
			}
		} catch (Exception _e) {
			// Resets the field so the next execute tries again, then rethrows to stop execute.
			webSocket = null;
			outputError.set(_e.getMessage());
			error(_e.getMessage());
			throw _e;
		}
	}

	void shutDownConnection() {
		if (webSocket != null) {
			try {
				// An interruption while closing is only logged; the field and outputs are still
				// reset.
				webSocket.closeBlocking();
			} catch (InterruptedException _e) {
				Logging.logException(_e);
			}
			webSocket = null;
			outputIsConnected.set(false);
			outputError.set("");
			outputMessageReceived.set("");
		}
	}

}
