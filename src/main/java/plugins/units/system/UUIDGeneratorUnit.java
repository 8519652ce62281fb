/*
 * Produces a new random UUID string on its output port at every execution and then fires the
 * default output trigger.
 */
package plugins.units.system;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.UUID;

@UnitDoc(doc = "Outputs a UUID.")
@UnitPluginImpl(name = "UUID Generator Unit", version = "1.0", uid = -4288644200395139959L)
public class UUIDGeneratorUnit extends UnitPlugin {

    protected static final long serialVersionUID = -4288644200395139959L;
    @StringPortParam(uid = "uuid", name = "UUID", isOutput = true)
    @PortDoc(doc = "The generated UUID.")
    public StringPort uuidPort;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] {UnitCategory.SYSTEM};
    }

    @Override
    public void execute(Workflow _workflow) {
        // Each call gives a fresh random version-4 UUID in the usual 36-character hyphenated text
        // form, so two executions never reuse a value.
        uuidPort.setValue(UUID.randomUUID().toString());
        setDefaultOutputTrigger();
    }
}
