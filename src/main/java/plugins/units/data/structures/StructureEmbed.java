/*
 * Wraps a single input value in a new one-member Structure under the given key and sends it to the
 * output. setupPorts switches the output port to force broadcast. With an empty key the output is
 * left as it was, and with a null value the output gets an empty Structure. The trigger fires in
 * every case.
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

@UnitDoc(doc = "Embeds an object into a structure")
@UnitPluginImpl( name = "Structure Embed", uid = -6142881904101416271L, version = "1.0" )
public class StructureEmbed extends UnitPlugin {
    
    protected static final long serialVersionUID = -6142881904101416271L;
	
	@PortDoc(doc = "Key name for embedded Object")
    @StringPortParam( isInput = true, name = "Key", uid = "expa" )
    public StringPort inputKey;
	
	@PortDoc(doc = "Input to be embedded")
    @AnyPortParam( isInput = true, name = "Value", uid = "ival" )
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
    protected void setupPorts() {
        outputStructure.setForceBroadcast(true);
    }

    @Override
    public void execute( Workflow _workflow ) {
    	// An empty key skips building a Structure, so the output keeps its previous value while
    	// the trigger still fires.
    	if(!inputKey.get().isEmpty()){
    		//create a new Structure
    		Structure newStruct = new Structure();
    		// A null value still produces a Structure, only with no members, so downstream units
    		// receive an empty Structure rather than nothing.
    		if(inputValue.getValue() != null)
    			newStruct.addMember(inputKey.get(), inputValue.getValue());
        	outputStructure.setStructureValue(newStruct); //send the Structure to output
        }
    	setDefaultOutputTrigger();
    }
}
