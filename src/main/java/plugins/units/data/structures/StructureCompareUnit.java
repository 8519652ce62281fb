/*
 * Compares two input Structures with Structure.compare and reports the result through which
 * trigger fires rather than through an output port. The default output trigger, named True, fires
 * on a match, and the fail trigger, named False, fires otherwise.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

@UnitDoc(doc = "Compare two Structures. This Unit performs a comparison of key-names and values on the root level.")
@UnitPluginImpl( name = "Structure Compare", uid = -7710765476388077609L, version = "1.0",
defaultOutputTriggerName = "True", defaultFailTriggerName = "False")
public class StructureCompareUnit extends UnitPlugin {
    
    protected static final long serialVersionUID = -7710765476388077609L;

	@PortDoc(doc = "Structure to compare")
    @StructurePortParam( isInput = true, name = "Structure 1", uid = "stc1" )
    public StructurePort inputStrct1;
    
    @PortDoc(doc = "Structure to compare")
    @StructurePortParam( isInput = true, name = "Structure 2", uid = "stc2" )
    public StructurePort inputStrct2;
    
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.DATA };
    }
    
    /**
     * Nothing to configure here; both inputs are read only in execute.
     */
    @Override
    public void setupPorts() {
    	
    }

    @Override
    public void execute(Workflow _workflow) {
    	// setDefaultTrigger receives the boolean, so one call selects between the True and False
    	// triggers.
    	boolean result = inputStrct1.get().compare(inputStrct2.get());
    	setDefaultTrigger(result);
    }

}
