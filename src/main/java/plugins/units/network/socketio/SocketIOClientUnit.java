/*
 * Runs a Socket.IO client inside a workflow: connect() builds an http URL from the host and port
 * inputs, opens a fresh socket and registers handlers for connect, disconnect, error and any
 * remembered event names. Every incoming event goes through received(), which writes the event
 * name and first argument to the outputs and starts workflow execution from this unit. The exposed
 * functions connect, disconnect, emit and manage event listeners on the current socket. The events
 * list is shared state between them: Add Event fills it, connect() replays it when Keep Events is
 * on, and disconnect() clears it when Keep Events is off.
 */
package plugins.units.network.socketio;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SocketIO client that can connect to servers >= 1.X Supports next to normal connection also
 * events
 *
 */

@UnitDoc(doc = "A SocketIO Client Unit compatible with socketIO server > v 1.x")
@UnitPluginImpl(uid = -6733529335242740854L, name = "SocketIO Client", version = "1.0")
public class SocketIOClientUnit extends UnitPlugin {

  protected static final long serialVersionUID = -6733529335242740854L;

  @StringPortParam(uid = "ipad", name = "IP Address", isInput = true, value = "")
  @PortDoc(doc = "IP Address")
  public StringPort inputIPAddress;

  /**
   * Defaults to 8000 and is limited to 0 through 65535; like the address, it is read only when
   * connect() runs, so a new value needs a reconnect.
   */
  @IntegerPortParam(uid = "port", name = "Port", value = 8000, minimum=0, maximum=65535, isInput = true)
  @PortDoc(doc = "Port number")
  public IntegerPort inputPort;
  
  @BooleanPortParam(uid = "stay", name = "Stay Connected", value = true, isInput = true)
  @PortDoc(doc = "SocketIO tries to reconnect if this is turned on. Changing this " +
  		"option needs to reconnect to the host.")
  public BooleanPort inputStayConnected;
  
  /**
   * Read by connect() to decide whether remembered events are replayed, and by disconnect() to
   * decide whether they are forgotten.
   */
  @BooleanPortParam(uid = "keep", name = "Keep Events", value = true, isInput = true)
  @PortDoc(doc = "If set to true all events are added to a newly created socket when " +
  		"connection/reconnecting. If set to false all events are removed on discconect.")
  public BooleanPort inputKeepEvents;

  @BooleanPortParam(uid = "cnst", name = "Connect on Startup", isInput = true)
  @PortDoc(doc = "Connect to host on startup")
  public BooleanPort inputConnectOnStart;

  /**
   * Set true by the connect handler and false by the disconnect handler, so it follows the
   * socket's own events.
   */
  @BooleanPortParam(uid = "isco", name = "Connected", isOutput = true)
  @PortDoc(doc = "True is the socket is connected")
  public BooleanPort outputConnected;

  @StringPortParam(uid = "oevt", name = "Event", isOutput = true)
  @PortDoc(doc = "SocketIO event")
  public StringPort outputEvent;

  @StringPortParam(uid = "omsg", name = "Message", isOutput = true)
  @PortDoc(doc = "Message received")
  public StringPort outputMessage;

  /**
   * Null before the first connect, after disconnect() and after a failed URL parse; every exposed
   * function checks it before use.
   */
  private Socket socket;

  private final ReentrantLock lock = new ReentrantLock();

  /**
   * Event names registered through Add Event, each held once; Add Event Once does not add to it,
   * so those listeners are not replayed on reconnect.
   */
  private final ArrayList<String> events = new ArrayList<>();

  public SocketIOClientUnit() {
    super(4);
  }

  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.NETWORK };
  }

  @Override
  public void setupPorts() {
    //ports are declared with annotations
  }

  /**
   * Succeeds without connecting when Connect on Startup is off; otherwise the result is that of
   * connect(), which is false only for an address that is not a valid URI.
   */
  @Override
  public boolean startUp(Workflow _workflow, long _delay) {
    if (inputConnectOnStart.get()) {
      return connect();
    }
    return true;
  }

  @Override
  public boolean shutDown(Workflow _workflow) {
    disconnect();
    return super.shutDown(_workflow);
  }

  /**
   * Connect to the server
   * 
   * @return True on success otherwise false
   */
  private boolean connect() {
    final String adr = "http://" + inputIPAddress.get() + ":" + inputPort.get();

    // The old socket is disconnected before it is replaced below, also one that is still
    // reconnecting, so it does not keep connecting and firing events in the background.
    if (socket != null) {
      // needs to disconnect to connect to the new ip
      socket.disconnect();
    }

    try {
      IO.Options opts = new IO.Options();
      // forceNew makes the client build a new manager for each connect, so a reconnect to the same
      // URL does not reuse the old connection.
      opts.forceNew = true;
      opts.reconnection = inputStayConnected.get();

      socket = IO.socket(adr,opts);

      socket.on("connect", args -> {
        outputConnected.set(true);
        received("connect", args);
      });

      socket.on("disconnect", args -> {
        outputConnected.set(false);
        received("disconnect", args);
      });

      // The text of the first argument is reported as a unit error before the event is passed to
      // the outputs like any other.
      socket.on("error", args -> {
        this.error(args[0].toString());
        received("error", args);
      });

      // A new socket has no custom listeners, so the remembered names are registered again here;
      // with Keep Events off the list has been cleared by disconnect() anyway.
      if (inputKeepEvents.get()) {
        events.forEach(_s -> {
          info("setting event: " + _s);
          socket.on(_s, args -> received(_s, args));
        });
      }

    } catch (final URISyntaxException _e) {
      // The old socket was already disconnected above, so after a bad URL the unit is left with no
      // socket and the caller sees false.
      Logging.logException(_e);
      socket = null;
      return false;
    }

    if (socket != null) {
      socket.connect();
    }

    return true;
  }

  /**
   * Disconnect from the socket
   */
  private void disconnect() {
    // The socket is dropped as well as disconnected, so later emits report "socket not connected"
    // until the next connect.
    if (socket != null) {
      socket.disconnect();
      socket = null;

    }

    if (!inputKeepEvents.get()) {
      // deregister old events;
      events.clear();
    }

    // Clears the last event and message so stale values are not shown after a disconnect.
    outputEvent.safeReset();
    outputMessage.safeReset();
  }

  /**
   * Runs when received() starts the workflow from this unit, passing the new event and message
   * downstream.
   */
  public void execute(Workflow _workflow) {
    setDefaultOutputTrigger();
  }

  /**
   * Set output for new event. Sets the event and message
   * 
   * @param _event Event received
   * @param args   Message of event
   */
  private void received(String _event, Object... args) {
    // Events with no arguments produce an empty message rather than a missing one.
    Object msg = "";
    if (args != null && args.length > 0) {
      msg = args[0];
    }

    // Holding the monitor of lock keeps the event, the message and the execution of one event
    // together when events arrive on different threads.
    synchronized (lock) {
      outputEvent.set(_event);

      // An exception argument is logged in full and only its message text reaches the output.
      if (msg instanceof Exception) {
        Logging.logException((Exception) msg);
        msg = ((Exception) msg).getMessage();
      }

      outputMessage.setObjectValue(msg.toString());

      getWorkflow().doExecute(this, true);
    }
  }

  @ExposedUnitFunction(name = "Connect", uid = "conn")
  public void doConnect(Unit _unit) {
    // An address that makes no URL fires no output trigger.
    if (connect()) {
      _unit.setDefaultOutputTrigger();
    }
  }

  @ExposedUnitFunction(name = "Disconnect", uid = "dcon")
  public void doDisconnect(Unit _unit) {
    // Only a connected socket is torn down; otherwise the call returns without firing the output
    // trigger.
    if (socket == null) {
      return;
    }

    if (!socket.connected()) {
      info("not connected");
      return;
    }

    disconnect();
    _unit.setDefaultOutputTrigger();
  }

  @ExposedUnitFunction(name = "Add Event", uid = "adde")
  public void doAddEvent(Unit _unit, @StringPortParam(name = "Event", uid = "evnt") final String _event) {
    // off() drops every listener on the name first, so the new one is the only listener and adding
    // a name twice does not double its outputs.
    if (socket != null && socket.connected()) {
      if (socket.hasListeners(_event)) {
        socket.off(_event);
      }

      socket.on(_event, (Object... args) -> {
        info("received: " + _event);
        received(_event, args);
      });

      if (!events.contains(_event)) {
        events.add(_event);
      }

      _unit.setDefaultOutputTrigger();

    } else {
      error("socket not connected");
    }
  }

  @ExposedUnitFunction(name = "Remove Event", uid = "reme")
  public void doRemoveEvent(Unit _unit, @StringPortParam(uid = "evnt", name = "Event") final String _event) {
    // Works while disconnected as long as a socket exists, and also forgets the name so it is not
    // replayed on reconnect.
    if (socket == null) {
      error("no socket object");
      return;
    }

    socket.off(_event);
    events.remove(_event);
    _unit.setDefaultOutputTrigger();
  }

  @ExposedUnitFunction(name = "Add Event Once", uid = "evon")
  public void doAddOnce(Unit _unit, @StringPortParam(name = "Event", uid = "evnt") final String _event) {
    if (socket == null) {
      error("no socket object");
      return;
    }

    // The listener is removed by the client after its first event and is not stored in events.
    socket.once(_event, args -> received(_event, args));

    _unit.setDefaultOutputTrigger();
  }

  @ExposedUnitFunction(name = "Emit Event", uid = "emev")
  public void doEmitEvent(final Unit _unit, @StringPortParam(name = "Event", uid = "evnt") final String _event) {
    if (socket != null && socket.connected()) {
      // The event is sent with an empty string as its payload.
      socket.emit(_event, "");
      _unit.setDefaultOutputTrigger();
    } else {
      error("socket not connected");
    }
  }

  @ExposedUnitFunction(name = "Emit String", uid = "emit")
  public void doEmit(final Unit _unit, @StringPortParam(uid = "evnt", name = "Event") final String _event,
      @StringPortParam(uid = "_msg", name = "Message") final String _msg) {
    if (socket != null && socket.connected()) {
      socket.emit(_event, _msg);
      _unit.setDefaultOutputTrigger();
    } else {
      error("socket not connected");
    }
  }

  @ExposedUnitFunction(name = "Emit Json", uid = "emjs")
  public void doEmitJson(final Unit _unit, @StringPortParam(uid = "evnt", name = "Event") final String _event,
      @StructurePortParam(uid = "_msg", name = "JSON Object") Structure _msg) {
    if (socket != null && socket.connected()) {
      JSONObject obj = new JSONObject();

      // Each structure member is copied into the JSON object under its own key.
      _msg.keySet().forEach(_s -> {
        obj.put(_s, _msg.getMemberWithKey(_s));
      });

      socket.emit(_event, obj);
      _unit.setDefaultOutputTrigger();
    } else {
      error("socket not connected");
    }
  }

  @ExposedUnitFunction(name = "Emit Json (String)", uid = "ejss")
  public void doEmitJsonString(Unit _unit, @StringPortParam(uid = "evnt", name = "Event") String _event,
      @StringPortParam(uid = "_msg", name = "JSON String") String _msg) {

    if (socket != null && socket.connected()) {

      // Text that does not parse as a JSON object is logged and nothing is emitted, and no output
      // trigger fires.
      try {
        JSONObject obj = new JSONObject(_msg);
        socket.emit(_event, obj);
      } catch (JSONException e) {
        Logging.logException(e);
        return;
      }

      _unit.setDefaultOutputTrigger();

    } else {
      error("socket not connected");
    }
  }

  @ExposedUnitFunction(name = "Get Events", uid = "gete")
  public @ArrayPortParam(uid = "alle", name = "Events") void doGetEvents(final Unit _unit) {
    // The result port alle is the one declared by the ArrayPortParam on this method; without it
    // the call stops with a fatal message.
    Port<?> outputEvents = _unit.getPortWithId("alle");

    if (outputEvents == null) {
      fatal("could not get port Events");
      return;
    }
    
    // The names are copied into a new list, so the port does not share the live events list.
    ArrayList<Object> eventList = new ArrayList<>();
    events.forEach(eventList::add);
    
    ((ArrayPort)outputEvents).set(eventList);
    _unit.setDefaultOutputTrigger();
  }

  @ExposedUnitFunction(name = "Remove All Events", uid = "rmal")
  public void doRemoveAllEvent(Unit _unit) {
    // Only the remembered names lose their listeners; the built-in handlers and those from Add
    // Event Once stay in place, and the list is cleared even when there is no socket.
    if (socket != null) {
      events.forEach(_s -> {
        socket.off(_s);
      });
    }
    events.clear();
    _unit.setDefaultOutputTrigger();
  }

}
