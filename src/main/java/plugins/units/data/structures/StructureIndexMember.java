/*
 * Looks up the member value at a given position of the input Structure and puts it on the output,
 * as StructureIndexKey does for keys. An index equal to or above the size resets the output, and
 * an exception during the lookup is reported through fatal. The trigger fires afterwards
 * regardless of which path was taken.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

@UnitDoc(doc = "Return the value at the given index of a Structure.")
@UnitPluginImpl( name = "Structure Index Member", uid = 523766510971736177L, version = "1.0" )
public class StructureIndexMember extends UnitPlugin {
    
    protected static final long serialVersionUID = 523766510971736177L;

	@PortDoc(doc = "Input Structure")
    @StructurePortParam( isInput = true, name = "Structure", uid = "stru" )
    public StructurePort inputStructure;
	
	@PortDoc(doc = "Member index")
    @IntegerPortParam( isInput = true, name = "Index", uid = "indx" )
    public IntegerPort inputIndex;
	
	@PortDoc(doc = "Member at index")
    @AnyPortParam( isOutput = true, name = "Member", uid = "memb" )
    public AnyPort outputMember;

    
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.DATA };
    }

    @Override
    public void execute( Workflow _workflow ) {
    	// With a two-member Structure, indices 0 and 1 are looked up and 2 or more resets the
    	// output. Negative indices are not filtered here and depend on getMemberAtIndex, whose
    	// exceptions are caught below.
    	if(this.inputIndex.get() >= this.inputStructure.size()){
    		this.outputMember.safeReset();
    	}
    	else {
    		try {
    			this.outputMember.set( 
    					this.inputStructure.get().getMemberAtIndex(this.inputIndex.get()) );
    		}
    		catch(Exception e) {
    			// Only the exception message is passed on; the output keeps whatever value it held
    			// before the failed lookup.
    			this.fatal(e.getMessage());
    		}
    	}
    	this.setDefaultOutputTrigger();
    }
}
