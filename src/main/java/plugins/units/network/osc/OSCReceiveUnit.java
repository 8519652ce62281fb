/*
 * Listens for OSC messages on a UDP port and turns each one into a workflow run. startUp opens the
 * receiver on the configured port and registers a callback. For each incoming message, that
 * callback writes the message address and arguments to the output ports and then asks the workflow
 * to execute this unit. execute only fires the output trigger, so the port values must already be
 * set by the callback before it runs. shutDown stops and releases the receiver, so startUp must
 * run again to pick up a new port number.
 */
package plugins.units.network.osc;

import com.illposed.osc.OSCPortIn;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * OSC receiver using <code>OSCPortIn</code>.
 * Every incoming message outputs its address and its arguments
 * and triggers an execution of the unit.
 */
@UnitDoc(doc = "Performs a TEST.")
@UnitPluginImpl(name = "OSC Receiver", uid = -8566072890815442774L, version = "1.0")
public class OSCReceiveUnit extends UnitPlugin {

  /** Serial. **/
  protected static final long serialVersionUID = -8566072890815442774L;

  // ---------- PORTS BEGIN ----------
  @PortDoc(doc = "Network port to bind to. (Be aware that ports smaller than 1024 need sudo rights.)")
  @IntegerPortParam(isInput = true, name = "Port", uid = "port", minimum = 0, maximum = 65535, value = 57110)
  public IntegerPort inputPort;

  @StringPortParam(isOutput = true, name = "Address", uid = "addr")
  public StringPort outputAddress;

  @ArrayPortParam(isOutput = true, name = "Arguments", uid = "args")
  public ArrayPort outputArgs;

  // ---------- PORTS END ----------

  private OSCPortIn receiver = null;

  /** Default constructor. **/
  public OSCReceiveUnit() {
    // The value passed to the base constructor is used as given.
    super(1028);
  }

  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.NETWORK};
  }

  @Override
  public void setupPorts() {
  }

  /**
   * The port is read only here, so changing it while running has no effect until the next
   * start-up.
   */
  @Override
  public boolean startUp(Workflow _workflow, long _delay) {
    try {
      receiver = new OSCPortIn(inputPort.get());
      // The callback does all the data work; execute only signals downstream after the outputs are
      // filled.
      receiver.addListener("", (time, message) -> {
        List<Object> m = message.getArguments();
        outputAddress.set(message.getAddress());
        // Clearing the arguments when a message has none stops the previous message's arguments
        // from being paired with a new address.
        if(m != null && !m.isEmpty()) {
          // The arguments are copied into a new list before being stored on the port.
          outputArgs.set(new ArrayList<>(m));
        }else {
          outputArgs.safeReset();
        }
        getWorkflow().doExecute(this, true);
      });
      receiver.startListening();
    } catch (SocketException e) {
      Logging.logException(e);
      return false;
    }
    return super.startUp(_workflow, _delay);
  }

  @Override
  public boolean shutDown(Workflow _workflow) {
    // The null check lets shutDown run safely after a failed startUp or a repeated shutdown.
    if(receiver != null) {
      receiver.stopListening();
      receiver.close();
      receiver = null;
    }
    return super.shutDown(_workflow);
  }

  public void execute(Workflow _workflow) {
    setDefaultOutputTrigger();
  }

}
