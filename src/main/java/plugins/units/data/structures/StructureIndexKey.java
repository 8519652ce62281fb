/*
 * Looks up the key stored at a given position of the input Structure and puts it on the output. An
 * index at or past the structure's size resets the output instead, and any exception from the
 * lookup is reported as fatal. The output trigger fires in every case, including after a reset or
 * a failure.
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

@UnitDoc(doc = "Return the key at the given index of a Structure.")
@UnitPluginImpl( name = "Structure Index Key", uid = -8214165845642444170L, version = "1.0" )
public class StructureIndexKey extends UnitPlugin {

    protected static final long serialVersionUID = -8214165845642444170L;

	@PortDoc(doc = "Input Structure")
    @StructurePortParam( isInput = true, name = "Structure", uid = "stru" )
    public StructurePort inputStructure;
	
	@PortDoc(doc = "Key index")
    @IntegerPortParam( isInput = true, name = "Index", uid = "indx" )
    public IntegerPort inputIndex;
	
	@PortDoc(doc = "Key at index")
    @AnyPortParam( isOutput = true, name = "Key", uid = "key_" )
    public AnyPort outputKey;

    
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.DATA };
    }

    @Override
    public void execute( Workflow _workflow ) {
    	// Only the upper bound is checked here: with three members, index 3 resets the output. A
    	// negative index reaches getKeyAtIndex, and any exception it throws lands in the catch.
    	if(this.inputIndex.get() >= this.inputStructure.size()){
    		this.outputKey.safeReset();
    	}
    	else {
    		try {
    			this.outputKey.set(
    					this.inputStructure.get().getKeyAtIndex(this.inputIndex.get()) );
    		}
    		catch(Exception e) {
    			// Only the exception message is reported; the output keeps whatever value it held
    			// before.
    			this.fatal(e.getMessage());
    		}
    	}
    	this.setDefaultOutputTrigger();
    }

}
