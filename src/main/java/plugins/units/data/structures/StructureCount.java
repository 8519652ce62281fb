/*
 * Outputs how many members the input Structure has. With Expand All off it counts only the top
 * level; with it on, it counts through all nested levels via deepFlatSize. Both counts are read
 * straight from the input port and written to the integer output on each run, after which the
 * output trigger fires.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

@UnitDoc(doc = "Return the number of members in a Structure, optionally traversing down all hierarchies.")
@UnitPluginImpl( name = "Structure Count", uid = 4805725632120501476L, version = "1.0" )
public class StructureCount extends UnitPlugin {
    
    protected static final long serialVersionUID = 4805725632120501476L;

	@PortDoc(doc = "Input Structure")
    @StructurePortParam( isInput = true, name = "Structure", uid = "stru" )
    public StructurePort inputStructure;
	
	@PortDoc(doc = "Traverse down all Structure hierarchies")
    @BooleanPortParam( isInput = true, name = "Expand All", uid = "expa" )
    public BooleanPort inputExpandAll;
	
	@PortDoc(doc = "Number of members in the Structure")
    @IntegerPortParam( isOutput = true, name = "Count", uid = "coun" )
    public IntegerPort outputCount;

    
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] {
                UnitCategory.DATA
        };
    }

    @Override
    public void execute( Workflow _workflow ) {
    	// The flag is read on each run, so changing Expand All takes effect the next time the unit
    	// executes; no state is kept between runs.
    	if(this.inputExpandAll.get())
    		this.outputCount.set(this.inputStructure.deepFlatSize());
    	else
    		this.outputCount.set(this.inputStructure.size());
    	this.setDefaultOutputTrigger();
    }
    
}
