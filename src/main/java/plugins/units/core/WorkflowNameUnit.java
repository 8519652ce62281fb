/*
 * Exposes the name and UUID of the workflow that owns this unit on two string outputs. setupPorts
 * writes both values and registers the unit as a workflow observer. After that, only name changes
 * are pushed to the output. freeInstance removes the observer before the base class frees the
 * instance. execute does nothing, so the outputs change only through setup and observer callbacks.
 */
package plugins.units.core;

import com.toolsonair.core.workflow.model.IWorkflowObserver;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.Serializable;

/**
 * Outputs the name and uuid of the workflow that contains this unit.
 */
@UnitDoc(doc="Get the workflow name and uuid")
@UnitPluginImpl(uid = -3388233844278896200L, name = "Workflow Info", version = "1.0")
public class WorkflowNameUnit extends UnitPlugin implements Serializable {

    protected static final long serialVersionUID = -3388233844278896200L;

    @PortDoc(doc = "Workflow Name")
    @StringPortParam(isOutput = true, uid = "wfnm", name = "Name")
    public StringPort outputWorkflowName;

    @PortDoc(doc = "Unique Workflow ID")
    @StringPortParam(isOutput = true, uid = "wfid", name = "UUID")
    public StringPort outputWorkflowUuid;

    /**
     * Creates an instance of this unit.
     */
    public WorkflowNameUnit() {
        super(256);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.CORE };
    }

    /**
     * Publishes the workflow name and uuid and observes the workflow for name changes.
     */
    @Override
    public void setupPorts() {
        Workflow wf = getWorkflow();
        // Without an owning workflow, both outputs keep their defaults and no observer is
        // registered.
        if (wf != null) {
            outputWorkflowName.set(wf.getName());
            outputWorkflowUuid.set(wf.getUuid());
            // Registering here means worklfowUpdated will be called on later workflow changes
            // until freeInstance deregisters it.
            wf.addObserver(this);
        }
    }

    @Override
    public void freeInstance() {
        Workflow wf = getWorkflow();
        if (wf != null) {
            // Deregistering before super.freeInstance stops further callbacks from reaching a
            // freed unit.
            wf.deleteObserver(this);
        }
        super.freeInstance();
    }

    @Override
    public void execute(Workflow _workflow) {
        // NOP
    }

    @Override
    public void worklfowUpdated(IWorkflowObserver.UpdateData _data) {
        // Only NAME_CHANGED is handled; the UUID output is written once in setupPorts and not
        // refreshed here.
        switch (_data.getType()) {
        case NAME_CHANGED:
            outputWorkflowName.set(getWorkflow().getName());
            break;

        default:
            break;
        }
    }
}
