/*
 * Copies the members of the input structure into an array on the output port and fires the default
 * output on every execution.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

import java.util.ArrayList;

@UnitDoc(doc = "Gets all the members as array")
@UnitPluginImpl(name = "Structure Member Array", uid = 2616607111968493621L, version = "1.0")
public class StructureMemberArray extends UnitPlugin {
	protected static final long serialVersionUID = 2616607111968493621L;

	@PortDoc(doc = "Input Structure")
	@StructurePortParam(isInput = true, name = "Structure", uid = "scti")
	public StructurePort inputStructure;

	@PortDoc(doc = "Output Array")
	@ArrayPortParam(isOutput = true, name = "Output", uid = "arro")
	public ArrayPort outputArray;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[]{UnitCategory.DATA};
	}

	
	@Override
	public void execute(Workflow _workflow) 
	{
		ArrayList<Object> memberList = new ArrayList<Object>();
		// Members are read by index from 0 to size-1, so for the same structure entry i lines up
		// with entry i of the keys array. An empty structure gives an empty array, which is still
		// set and triggered.
		for (int i = 0; i < inputStructure.size(); i++)
			memberList.add(inputStructure.get().getMemberAtIndex(i));			
		outputArray.set(memberList);
		setDefaultOutputTrigger();
	}
}
