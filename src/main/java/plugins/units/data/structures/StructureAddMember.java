/*
 * Produces a copy of the input Structure with one member added under the given key. execute builds
 * a new Structure from the input with copyFromDeep and adds the Member input to that new one, not
 * to the input itself. An empty key skips the add and passes the unchanged copy through.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

@UnitDoc(doc = "Adds an object to a structure")
@UnitPluginImpl( name = "Structure Add Member", uid = -6723752949988095459L, version = "1.0" )
public class StructureAddMember extends UnitPlugin {
    
    protected static final long serialVersionUID = -6723752949988095459L;

	@PortDoc(doc = "Input Structure")
    @StructurePortParam( isInput = true, name = "Input", uid = "isct" )
    public StructurePort inputStructure;
	
	@PortDoc(doc = "Key name for member object")
    @StringPortParam( isInput = true, name = "Key", uid = "expa" )
    public StringPort inputKey;
	
	@PortDoc(doc = "Member to add")
    @AnyPortParam( isInput = true, name = "Member", uid = "ival" )
    public AnyPort inputValue;

    @PortDoc(doc = "Output Structure")
    @StructurePortParam( isOutput = true, name = "Output", uid = "stru" )
    public StructurePort outputStructure;
    
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] {
                UnitCategory.DATA
        };
    }

    @Override
    public void execute( Workflow _workflow ) {
    	Structure oStruct = new Structure();
    	oStruct.copyFromDeep(inputStructure.get());
    	if(!inputKey.get().isEmpty()) {
    		// A key that is already present is reported with an info message before addMember is
    		// called with it.
    		if(oStruct.getMemberWithKey(inputKey.get()) != null) {
    			this.info("overwriting existing key");
    		}
    		oStruct.addMember(inputKey.get(), inputValue.getValue());
    	}
    	// The output always receives the new Structure and the trigger fires, whether or not a
    	// member was added.
    	outputStructure.set(oStruct);
    	setDefaultOutputTrigger();
    }
}
