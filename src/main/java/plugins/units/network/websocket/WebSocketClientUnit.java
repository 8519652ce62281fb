/*
 * Runs a WebSocket client as a workflow unit with Open, Close and Send functions. Open closes any
 * earlier connection, then builds a client whose callbacks set the Connected output, put incoming
 * text on Message Received and run the workflow, and waits until the handshake ends. The one
 * webSocket field is shared between the exposed functions and the client's callback thread.
 * shutDownConnection clears that field before closing, so a second call made from onClose during
 * the close finds null and does nothing. Workflow shutdown also closes the connection.
 */
package plugins.units.network.websocket;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.net.URI;
import java.nio.channels.NotYetConnectedException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

@UnitDoc(doc = "Creates a web socket client.")
@UnitPluginImpl(name = "WebSocket Client", uid = 1809852246418703569L, version = "1.0")
public class WebSocketClientUnit extends UnitPlugin
{
  protected static final long serialVersionUID = 1809852246418703569L;

  @PortDoc(doc = "True when connected.")
  @BooleanPortParam(isOutput = true, name = "Connected", uid = "conn")
  public BooleanPort         outputIsConnected;

  @PortDoc(doc = "Provides error information.")
  @StringPortParam(isOutput = true, name = "Error", uid = "erro")
  public StringPort          outputError;
  
  @PortDoc(doc = "Received message from a WebSocket Server Unit.")
  @StringPortParam(isOutput = true, name = "Message Received", uid = "msgr")
  public StringPort          outputMessageReceived;

  /**
   * Null while no connection exists. Set by establishConnection and cleared by shutDownConnection.
   */
  private WebSocketClient webSocket;

  public WebSocketClientUnit()
  {
    super(4);
  }

  @Override
  public UnitCategory[] getCategories()
  {
    return new UnitCategory[] { UnitCategory.NETWORK };
  }

  @Override
  public void setupPorts()
  {
  }

  @Override
  public void execute(Workflow _workflow)
  {
    // Execution only fires the default output trigger. Messages reach the workflow through
    // messageReceived instead.
    setDefaultOutputTrigger();
  }

  @Override
  public boolean shutDown(Workflow _workflow)
  {
    // Closes the connection before the base shutdown, so the outputs are reset first.
    shutDownConnection();
    return super.shutDown(_workflow);
  }
  
  private void messageReceived(String _message)
  {
    // The value is set before doExecute is called, so that run sees the new message.
    outputMessageReceived.set(_message);
    getWorkflow().doExecute(this, true);
  }
  
  /**
   * @param _url 'ws://localhost:8080'
   */
  private void establishConnection(String _url) throws Exception
  {
    try
    {
      final URI url = new URI(_url);

      this.webSocket = new WebSocketClient(url)
      {
        @Override
        public void onOpen(ServerHandshake handshakedata)
        {
          outputIsConnected.set(true);
        }

        @Override
        public void onMessage(String message)
        {
          messageReceived(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote)
        {
          shutDownConnection();
        }

        @Override
        public void onError(Exception ex)
        {
          outputIsConnected.set(false);
          Logging.logException(ex);
        }
      };

      // connectBlocking returns false when the handshake fails. Throwing here sends that case
      // through the same catch as a bad URI.
      if(!this.webSocket.connectBlocking()){
        throw new Exception("could not connect to server");
      }
    }
    catch (Exception e)
    {
      // Sets the Error output and reports the error, then rethrows. The caller logs the exception
      // and fires no trigger.
      outputError.set(e.getMessage());
      error(e.getMessage());
      throw e;
    }
  }
  
  void shutDownConnection()
  {
    if (this.webSocket != null)
    {
      // The field is nulled before closeBlocking. onClose calls back into this method while the
      // close runs, and that call must find no client.
      WebSocketClient clientToClose = this.webSocket;
      this.webSocket = null;
      
      try
      {
        clientToClose.closeBlocking();
      }
      catch (InterruptedException _e)
      {
        Logging.logException(_e);
      }

      // Outputs are reset only when a connection existed. A call with no client leaves them as
      // they are.
      outputIsConnected.set(false);
      outputError.reset();
      outputMessageReceived.reset();
    }
  }

  @ExposedUnitFunction(name = "Open", uid = "open")
  public void doOpenConnection(Unit _unit, @StringPortParam(name = "URL", uid = "_url") String _inputUrl)
  {
    // Closing first keeps at most one client per unit. Opening the same URL again therefore
    // reconnects.
    shutDownConnection();

    try
    {
      establishConnection(_inputUrl);
      
      if (webSocket.getConnection().isOpen())
      {
        // The output trigger fires only after the open check passes.
        _unit.setDefaultOutputTrigger();
      }
      else
      {
        error("could not open connection to: " + _inputUrl);
      }
    }
    catch (Exception _e)
    {
      Logging.logException(_e);
    }
  }
  
  @ExposedUnitFunction(name = "Close", uid = "clos")
  public void doCloseConnection(Unit _unit)
  {
    // The output trigger fires even when nothing was open, because shutDownConnection does nothing
    // on a null client.
    shutDownConnection();
    _unit.setDefaultOutputTrigger();
  }
  
  @ExposedUnitFunction(name = "Send", uid = "send")
  public void doSendMessage(Unit _unit, @StringPortParam(name = "Message", uid = "_msg") String _msg)
  {
    // Read once, since a close on the receive thread clears the field.
    WebSocketClient client = webSocket;
    if(client == null){
      error("not connected. please open a connection before sending data.");
      return;
    }
    
    try
    {
      // Throws if the client exists but its connection is not open (handshake not finished, or
      // closing).
      client.send(_msg);
      _unit.setDefaultOutputTrigger();
    }
    catch (NotYetConnectedException | WebsocketNotConnectedException _e)
    {
      // No trigger fires on this path or on the null-client path above.
      error("not connected");
    }
    
  }
}
