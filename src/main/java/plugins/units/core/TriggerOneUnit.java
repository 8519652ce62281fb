/*
 * A flow-control gate that fires the default output trigger once each time "Do Trigger" becomes
 * true. It does not fire again until the input is set true anew.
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

@UnitDoc(doc="Triggers one time if input is true")
@UnitPluginImpl(name = "Trigger One", uid = -4706828366864016240L, version = "1.0")
public class TriggerOneUnit extends UnitPlugin {

    protected static final long serialVersionUID = -4706828366864016240L;

    @PortDoc(doc = "The incoming Trigger is only passed-through when this is enabled.")
    @BooleanPortParam(uid = "stat", name = "Do Trigger", isInput = true)
    public BooleanPort inputDo;

    /**
     * {@inheritDoc}
     */
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.FLOW_CONTROL };
    }

    @Override
    public void execute(Workflow _workflow) {
        // After the gate is taken, the input is cleared, so later executions stay silent. For
        // example: true, then execute (fires), then execute again (no fire).
        if (inputDo.get()) {
            inputDo.set(false);
            setDefaultOutputTrigger();
        }
    }
}
