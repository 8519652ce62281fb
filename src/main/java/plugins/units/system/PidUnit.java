/*
 * Workflow unit that reports the process id of the running application on a long output port and
 * signals success only for a non-negative id.
 */
package plugins.units.system;

import com.toolsonair.core.app.OnCoreApplicationBase;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;

@UnitDoc(
		doc = "Get Process ID from onCore"
		)
@UnitPluginImpl(
		name = "PID",
		uid = 8566387984182076163L,
		version = "1.0"
		)
public class PidUnit extends UnitPlugin {
	protected static final long serialVersionUID = 8566387984182076163L;
	
	@LongPortParam(
			name = "",
			uid = "pid_",
			isOutput = true
			)
	public LongPort outputPID;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.SYSTEM};
	}

	@Override
	public void execute(Workflow _workflow) {
		long pid = OnCoreApplicationBase.getPid();
		
		outputPID.set(pid);
		// A pid of 4321 passes true to setDefaultTrigger; -1 or any lower value passes false,
		// while the value is still written to the port.
		setDefaultTrigger(pid > -1);
	}
	
	@Override
	public void setName(String _name) { }
}
