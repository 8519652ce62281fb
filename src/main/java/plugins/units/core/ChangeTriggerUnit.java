/*
 * Fires the default output trigger on an execution only when the input value changed since the
 * last firing. The change listener sets a flag that execute consumes, so several changes between
 * two executions give one trigger, and an execution with no change does nothing.
 */
package plugins.units.core;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;

@UnitDoc(doc = "Detects if the Input value has changed.")
@UnitPluginImpl(name = "Change", uid = -3567989295868882263L, version = "1.0")
public class ChangeTriggerUnit extends UnitPlugin {

	protected static final long serialVersionUID = -3567989295868882263L;

	@PortDoc(doc = "Any input.")
	@AnyPortParam(name = "Input", uid = "inpt", isInput = true)
	public AnyPort inputValue;

	/**
	 * Starts false, so the first execution fires only if a change has already been seen.
	 */
	private boolean wasChanged = false;

	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.CORE };
	}

	@Override
	protected void setupPorts() {
		setValueChangeListener(inputValue, (_var) -> {
			wasChanged = true;
		});
	}

	@Override
	public void execute(Workflow _workflow) {
		if (wasChanged) {
			// The flag is cleared before triggering, so a change made during that call triggers
			// the next execution.
			wasChanged = false;
			setDefaultOutputTrigger();
		}
	}
}
