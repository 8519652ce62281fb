/*
 * Sends one OSC message per workflow execution to a fixed host and port. startUp resolves the host
 * name and opens an outgoing OSC port. execute builds a message from the current OSC address and
 * argument ports and sends it. shutDown closes the port. The host and port are read only at
 * start-up, while the address and arguments are read on every execute.
 */
package plugins.units.network.osc;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

@UnitDoc(doc = "Performs a TEST.")
@UnitPluginImpl(name = "OSC Send", uid = 4350822821483649229L, version = "1.0")
public class OSCSendUnit extends UnitPlugin {

  /** Serial. **/
  protected static final long serialVersionUID = 4350822821483649229L;

  // ---------- PORTS BEGIN ----------
  @PortDoc(doc = "Input address filter")
  @StringPortParam(isInput = true, name = "Address", uid = "addr", value = "127.0.0.1")
  public StringPort inputAddress;

  @PortDoc(doc = "Network port to bind to")
  @IntegerPortParam(isInput = true, name = "Port", uid = "port", minimum = 1024, maximum = 65535, value = 57110)
  public IntegerPort inputPort;

  @StringPortParam(isInput = true, name = "OSC Address", uid = "osca")
  public StringPort inputOSCAddress;

  @ArrayPortParam(isInput = true, name = "Arguments", uid = "args")
  public ArrayPort inputArgs;

  // ---------- PORTS END ----------

  private OSCPortOut sender = null;

  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.NETWORK};
  }

  @Override
  public void setupPorts() {
  }

  @Override
  public boolean startUp(Workflow _workflow, long _delay) {
    try {
      // The host string may be an IP literal or a name; a name that cannot be resolved fails
      // start-up through UnknownHostException.
      InetAddress adr = InetAddress.getByName(inputAddress.get());
      sender = new OSCPortOut(adr, inputPort.get());
    } catch (SocketException | UnknownHostException e) {
      Logging.logException(e);
      return false;
    }
    return super.startUp(_workflow, _delay);
  }

  @Override
  public boolean shutDown(Workflow _workflow) {
    // Clearing the field makes any later execute skip sending until startUp succeeds again.
    if(sender != null) {
      sender.close();
      sender = null;
    }
    return super.shutDown(_workflow);
  }

  public void execute(Workflow _workflow) {
    // If start-up failed or the unit was shut down, execute does nothing and fires no trigger.
    if(sender != null) {
      try {
        sender.send(new OSCMessage(inputOSCAddress.get(), inputArgs.get()));
        // The trigger fires only after send returns; an IOException is logged and downstream units
        // are not triggered.
        setDefaultOutputTrigger();
      } catch (IOException e) {
        Logging.logException(e);
      }
    }
  }

}
