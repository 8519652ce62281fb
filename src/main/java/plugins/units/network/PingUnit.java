/*
 * Checks whether a host answers within 100 ms each time the unit executes and publishes the result
 * as a boolean output and trigger.
 */
package plugins.units.network;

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

import java.net.InetAddress;

@UnitPluginImpl(name = "Ping", uid = 7233582373959760284L, version = "1.0")
@UnitDoc(doc = "Sends a ping to a specified network host.")
public class PingUnit extends UnitPlugin {

    protected static final long serialVersionUID = 7233582373959760284L;

    @PortDoc(doc="IP Address of host")
    @StringPortParam(name = "IP Address", isInput = true, uid = "ipad")
    public StringPort inputIPAddress;

    @PortDoc(doc="True when packet has been received by host")
	@BooleanPortParam(name = "Reachable", isOutput = true, uid = "reac")
	public BooleanPort outputReachable;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NETWORK };
	}

	@Override
	public void execute(final Workflow _process) {

        boolean reachable = false;
		try {
			final InetAddress inetAddress = InetAddress.getByName(inputIPAddress.get());
			// isReachable blocks for at most the 100 ms timeout and returns false when no answer
			// arrives in time.
			reachable = inetAddress.isReachable(100);
		} catch (Exception e) {
			// An unresolvable host or other failure reports an error but still falls through, so
			// the output is set to false.
			error(e.getMessage());
		}
		outputReachable.set(reachable);
		// The trigger carries the same value as the output, so it also fires with false after an
		// error.
		setDefaultTrigger(reachable);
	}

}
