/*
 * Each time it runs, outputs the Set Value while the Set input is true and the Clear Value
 * otherwise, then fires the default output trigger.
 */
package plugins.units.data;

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

@UnitDoc(doc = "Based on a boolean input, this Unit outputs either a 'Set' or a 'Clear' value.")
@UnitPluginImpl(version = "1.0", name = "Set Value", uid = -4583514031817827108L)
public class SetValueUnit extends UnitPlugin {
    final protected static long serialVersionUID = -4583514031817827108L;

    @PortDoc(doc = "Sets the Value when true")
    @BooleanPortParam(isInput = true, name = "Set", uid = "setv")
    public BooleanPort inputSet;
    @PortDoc(doc = "Value to set")
    @StringPortParam(isInput = true, name = "Set Value", uid = "sval")
    public StringPort inputSetValue;
    @PortDoc(doc = "Clear Value")
    @StringPortParam(isInput = true, name = "Clear Value", uid = "cval")
    public StringPort inputClearValue;
    @PortDoc(doc = "Set or inputClear Value")
    @StringPortParam(isOutput = true, name = "Value", uid = "oval")
    public StringPort outputValue;

    public SetValueUnit() {
        super();
    }

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[]{UnitCategory.DATA};
    }

    @Override
    public void execute(Workflow _workflow) {
        // The choice uses the current state of Set on every run, not only when Set changes, so an
        // edit to either string shows at the next run.
        if (inputSet.get())
            outputValue.set(inputSetValue.get());
        else
            outputValue.set(inputClearValue.get());

        setDefaultOutputTrigger();
    }

    @Override
    protected void setupPorts() {
        // Turned on once when the ports are set up; execute then writes the output on every run,
        // even when the string is the same as before.
        outputValue.setForceBroadcast(true);
    }
}
