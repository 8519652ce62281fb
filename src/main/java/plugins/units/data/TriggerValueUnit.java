/*
 * Copies the input value to the output each time the unit executes and then fires the default
 * output trigger, so value and trigger go out together.
 */
package plugins.units.data;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;

@UnitPluginImpl(name = "Trigger Value", uid = -8738410316500523470L, version = "1.0")
@UnitDoc(doc = "When triggered this unit concurrently sends out a trigger and a defined value.")
public class TriggerValueUnit extends UnitPlugin  {
	protected static final long serialVersionUID = -8738410316500523470L;

	@PortDoc(doc = "Any input")
	@AnyPortParam(isInput = true, name = "Input", uid = "inpp")
	public AnyPort inputValue;

	@PortDoc(doc = "Passes the input through when in-trigger has been received")
	@AnyPortParam(isOutput = true, name = "Output", uid = "_out")
	public AnyPort outputValue;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	protected void setupPorts() {
		// Set once during setup, so the setting applies to every later execute without being
		// repeated there.
		outputValue.setForceBroadcast(true);
	}

	@Override
	public void execute(Workflow _workflow) {
		// The value is placed on the output before the trigger fires, so it is already there when
		// the trigger goes out.
		this.outputValue.set(inputValue.getValue());
		setDefaultOutputTrigger();
	}
}
