/*
 * Mirrors the default input trigger's value onto a boolean output port, so the trigger state can
 * be wired as data. Each execution fires the default output trigger.
 */
package plugins.units.core;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;

@UnitDoc(doc="Outputs the trigger value onto the boolean")
@UnitPluginImpl(version = "1.0", uid = -3234967365675072685L, name = "Trigger to Boolean")
public class TriggerToBooleanUnit extends UnitPlugin {

    protected static final long serialVersionUID = -3234967365675072685L;

    @PortDoc(doc = "Carries the value of the Trigger output port. The value is only true when the input-trigger gets true. (This can be very short.)")
    @BooleanPortParam(uid = "tggr", name = "Trigger", isOutput = true)
    public BooleanPort outputTriggerValue;

    /**
     * {@inheritDoc}
     */
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.CORE };
    }


    @Override
    protected void setupPorts() {
        // Fires on every change of the incoming trigger. The boolean output therefore follows both
        // the rise and the fall of the trigger, not only its true state.
        setValueChangeListener(getDefaultInputTrigger(), _var -> outputTriggerValue.setValueFrom(_var));
    }

    @Override
    public void execute(Workflow _workflow) {
        // The output trigger fires on each execute, whatever the boolean value is.
        setDefaultOutputTrigger();
    }

}
