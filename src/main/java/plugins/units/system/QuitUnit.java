/*
 * Workflow unit that terminates the whole Java process, using its Status input as the exit code.
 */
package plugins.units.system;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

@UnitDoc(doc = "Quit the onCore Application")
@UnitPluginImpl(
		name = "Quit onCore",
		uid = 4277069679919845070L,
		version = "1.0"
		)
public class QuitUnit extends UnitPlugin {
	protected static final long serialVersionUID = 4277069679919845070L;

	@PortDoc(doc = "Exit Status.")
	@IntegerPortParam(
		name = "Status",
		uid = "xsta",
		isInput = true
		)
	public IntegerPort inputExitStatus;
	
	public QuitUnit() {
		super(512);
	}
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.SYSTEM};
	}

	@Override
	public void execute(Workflow _workflow) {
		// System.exit does not return normally, so no trigger is set; every running workflow ends
		// with the process, and a status of 0 conventionally signals success.
		System.exit(inputExitStatus.get());
	}
	
	@Override
	public void setName(String _name) { }
}
