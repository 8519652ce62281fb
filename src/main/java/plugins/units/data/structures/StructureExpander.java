/*
 * Mirrors the members of the input Structure as dynamic output ports, one per member, rebuilt
 * whenever any input value changes. expand copies the input, flattened through all levels when
 * Expand All is set, and removes every port it created earlier. It then creates a port per member
 * with PortFactory from the member's key and index, and announces the rebuild to observers.
 * execute does nothing; the outputs come from the change listener, not from running the unit.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.factory.PortFactory;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

import java.util.ArrayList;

@UnitDoc(doc = "Dynamically generate output ports for all Structure Members, optionally traversing down all hierarchies.")
@UnitPluginImpl( name = "Structure Expander", uid = 2551300884654960811L, version = "1.0" )
public class StructureExpander extends UnitPlugin {
    
    protected static final long serialVersionUID = 2551300884654960811L;

	@PortDoc(doc = "Input Structure")
    @StructurePortParam( isInput = true, name = "Structure", uid = "stru" )
    public StructurePort inputStructure;
	
	@PortDoc(doc = "Traverse down all Structure hierarchies")
    @BooleanPortParam( isInput = true, name = "Expand All", uid = "expa" )
    public BooleanPort inputExpandAll;
	
	/**
	 * Dynamic output ports created by expand, in member-index order; it is the only record of
	 * which outputs to remove on the next rebuild.
	 */
	ArrayList<Port<?>> outputMembers;
    
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] {
                UnitCategory.DATA
        };
    }
    
    public StructureExpander(){
    	super(256);
    	this.outputMembers = new ArrayList<Port<?>>();
    }

    @Override
    protected void setupPorts() {
    	this.setInputValueChangeListener( _port -> {
            this.expand();
        } );
    }
    
    private void expand(){
    	// Returns quietly while either field is still null, without reporting an error; only a
    	// null input value is reported.
    	if(this.outputMembers == null){
    		return;
    	}
    	if(this.inputStructure == null){
    		return;
    	}
    	if(this.inputStructure.get() == null){
    		this.error("no input structre");
    		return;
    	}
    	Structure temp = new Structure();
    	if(this.inputExpandAll.get())
    		temp.copyFromDeepFlat(this.inputStructure.get());
    	else
    		temp.copyFrom(this.inputStructure.get());
    	int num_members = temp.size();
    	
    	
    	
    	//remove all current outputs
        while(this.outputMembers.size() > 0) {
        	// Taking from the end avoids shifting the list, and each port is also detached from
        	// the unit with removeOutput.
        	Port<?> port = this.outputMembers.remove(this.outputMembers.size()-1);
    		this.removeOutput(port);
        }
        
        
        // After the removal loop the list is empty, so this creates ports for indices 0 to
        // num_members-1; for example three members give ports at indices 0, 1 and 2.
        if(this.outputMembers.size() < num_members) {
        	
	        for(int i = this.outputMembers.size(); i < num_members; i++) {
	        	Object element = temp.getMemberAtIndex(i);
	        	Port<?> port;
	        	if(element != null)
	        	   port = PortFactory.createPortWithObject(element,this,temp.getKeyAtIndex(i), i);
	        	else
	                 port = PortFactory.createPortWithObject("",this,temp.getKeyAtIndex(i), i);
	        	
	        	// A null from the factory is skipped, so that member gets no output port; created
	        	// ports are marked no-reset, added to the list and registered as dynamic outputs.
	        	if(port != null) {
	        	    port.setNoReset(true);
	    			this.outputMembers.add(port);
	    			this.addDynamicOutput(port);
	        	}
	        }
        }
        
        // Observers are told the port set changed even when the member count is unchanged or zero.
        this.broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT,0);
    }

    @Override
    public void execute( Workflow _workflow ) {
    	
    }
}
