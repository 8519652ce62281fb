/*
 * Runs a WebSocket server as a workflow unit. startUp builds a WSServer on the Port input with
 * this unit as listener, and shutDown stops it. Listener callbacks keep the client count output.
 * Each message sets the Client Message and Socket outputs and runs the workflow while holding a
 * lock, so two messages never mix their set-and-run steps. The Socket output carries the sending
 * connection, which Send Response uses to reply to that client. isServerRunning is set by onStart
 * and cleared by stopServer, and Send to All needs both this flag and a server.
 */
package plugins.units.network.websocket;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.lib.websocket.WSServer;
import com.toolsonair.core.lib.websocket.WSServerListener;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.CustomPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

@UnitDoc(doc = "Creates a web socket server.")
@UnitPluginImpl(name = "WebSocket Server", uid = -3030051276138248974L, version = "1.0")
public class WebSocketServerUnit extends UnitPlugin implements WSServerListener
{

  protected static final long         serialVersionUID = -3030051276138248974L;

  /**
   * The allowed range is 0 to 0xfffe, which is 65534.
   */
  @PortDoc(doc = "The network port to bind the server to. (Be aware that ports smaller than 1024 need sudo rights.)")
  @IntegerPortParam(isInput = true, name = "Port", uid = "port", minimum = 0, value = 8080, maximum = 0xfffe)
  public IntegerPort                  inputServerPort;

  @PortDoc(doc = "")
  @IntegerPortParam(isOutput = true, name = "Number of connected Clients", uid = "cnum")
  public IntegerPort                  outputClientNumber;

  @PortDoc(doc = "Client Message")
  @StringPortParam(isOutput = true, name = "Client Message", uid = "cmsg")
  public StringPort                   outputClientMessage;
  
  @CustomPortParam(isOutput = true, name = "Socket", uid = "sock", customPortClass = WebSocketPort.class)
  public WebSocketPort                outputSocket;

  private WSServer                    server;
  /**
   * Becomes true only in the onStart callback. Until the server reports its start, Send to All
   * refuses to send.
   */
  private boolean                     isServerRunning;

  /**
   * Used only to serialize onMessageRecieved.
   */
  private final Object                lock             = new Object();

  public WebSocketServerUnit()
  {
    super(4);
  }

  @Override
  public UnitCategory[] getCategories()
  {
    return new UnitCategory[] { UnitCategory.NETWORK };
  }

  @Override
  public boolean startUp(Workflow _workflow, long _delay)
  {
    startServer();
    return super.startUp(_workflow, _delay);
  }

  @Override
  public boolean shutDown(Workflow _workflow)
  {
    outputClientMessage.safeReset();
    stopServer();
    return super.shutDown(_workflow);
  }

  @Override
  public void execute(Workflow _workflow)
  {
    setDefaultOutputTrigger();
  }

  private void stopServer()
  {
    if (server != null)
    {
      try
      {
        // If stop throws, the field and the flag keep their values, because both assignments come
        // after the stop.
        server.stop();
        server = null;
        isServerRunning = false;
      }
      catch (Exception e)
      {
        Logging.logException(e);
      }
    }
  }

  private void startServer()
  {
    try
    {
      // Stops any earlier server first, so a repeated start binds to the current Port value.
      stopServer();
      // The Port input is read only here. A later change takes effect only on the next start.
      server = new WSServer(inputServerPort.get());
      server.setListener(this);
      server.start();
    }
    catch (Exception e)
    {
      Logging.logException(e);
    }
  }

  @Override
  public void onMessageRecieved(String _msg, WebSocket _websocket)
  {
    synchronized (this.lock)
    {
      outputClientMessage.set(_msg);
      // Each message gets a new wrapper around the sending connection, so a later reply goes to
      // the client that sent it.
      outputSocket.set(new WebSocketWrapper(_websocket));
      getWorkflow().doExecute(this, true);
    }
  }

  @Override
  public void onClose(WebSocket _websocket)
  {
    // Open and close each move the count by one from the port's current value.
    outputClientNumber.decrement(1);
  }

  @Override
  public void onOpen(WebSocket _websocket, ClientHandshake _handshake)
  {
    outputClientNumber.increment(1);
  }

  @Override
  public void onError(WebSocket _websocket, Exception _error)
  {
    // A null socket means the error is not tied to a client, so only the exception is logged.
    if (_websocket != null)
    {
      error("error on client: " + _websocket.getRemoteSocketAddress().getHostString() + ":" + _websocket.getRemoteSocketAddress().getPort());
    }
    Logging.logException(_error);
  }

  @Override
  public void onStart()
  {
    this.isServerRunning = true;
    info("websocket server started on port: " + inputServerPort.get());
  }

  @ExposedUnitFunction(name = "Send to All", uid = "snda")
  public void sendToAllFunc(Unit _unit, @StringPortParam(name = "Message", uid = "_msg") String _msg)
  {
    if(this.server == null || !this.isServerRunning){
      error("server is not running");
      return;
    }
    
    // An empty message is not sent, but the output trigger still fires.
    if (!_msg.isEmpty())
    {
      server.sendToAll(_msg);
    }
    _unit.setDefaultOutputTrigger();
  }

  @ExposedUnitFunction(name = "Client Count", uid = "clcn")
  @IntegerPortParam(name = "# Client", uid = "#cln")
  public void getClientCount(Unit _unit)
  {
    // Looks up the "# Client" output declared on this method by its uid.
    Port<?> outputCount = _unit.getPortWithId("#cln");
    if (outputCount == null)
    {
      fatal("could not get # Client output");
      return;
    }

    // Without a server (not started or shut down) no client is connected.
    outputCount.setIntValue(server == null ? 0 : server.connections().size());
    _unit.setDefaultOutputTrigger();
  }
  
  @ExposedUnitFunction(name = "Send Response", uid = "resp")
  public void sendResponseFunc(Unit _unit, @CustomPortParam(name = "Socket", uid = "sock", customPortClass = WebSocketPort.class) WebSocketWrapper _socketwrap, @StringPortParam(name = "Response", uid = "_rsp") String _response)
  {
    // Replies only on an open socket; a closed or unset one takes the fail trigger instead of the
    // output trigger.
    if (_socketwrap == null || _socketwrap.getWebSocket() == null || !_socketwrap.getWebSocket().isOpen())
    {
      error("socket is closed");
      _unit.setDefaultFailTrigger();
      return;
    }
    
    // The socket was checked as open just above. Send Response then fires the output trigger.
    _socketwrap.getWebSocket().send(_response);
    _unit.setDefaultOutputTrigger();
  }
}
