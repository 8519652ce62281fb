/*
 * Lists the keys of the input structure as an array on the output port and fires the default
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

@UnitDoc(doc = "Gets all keys as array")
@UnitPluginImpl(name = "Structure Keys Array", uid = -3414830208950328948L, version = "1.0")
public class StructureKeysArray extends UnitPlugin {
	protected static final long serialVersionUID = -3414830208950328948L;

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
		ArrayList<Object> keyList = new ArrayList<Object>();
		// Keys are read by index from 0 to size-1, so the array follows the structure's key order.
		// An empty structure gives an empty array, which is still set and triggered.
		for (int i = 0; i < inputStructure.size(); i++)
			keyList.add(inputStructure.get().getKeyAtIndex(i));			
		outputArray.set(keyList);
		setDefaultOutputTrigger();
	}
}
