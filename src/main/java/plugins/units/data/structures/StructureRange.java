/*
 * Produces a new structure holding Length members of the input, taken from the Index position
 * onward, and fires the default output every time.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

@UnitDoc(doc = "Create a new Structure containing <n> members of another Structure.")
@UnitPluginImpl(name = "Structure Range", uid = -8850202310959570133L, version = "1.0")
public class StructureRange extends UnitPlugin {
	protected static final long serialVersionUID = -8850202310959570133L;

	@PortDoc(doc = "Input Structure")
	@StructurePortParam(isInput = true, name = "Structure", uid = "stru")
	public StructurePort inputStructure;

	@PortDoc(doc = "Starting index")
	@IntegerPortParam(isInput = true, name = "Index", uid = "indx")
	public IntegerPort inputIndex;
	
	@PortDoc(doc = "Number of members")
	@IntegerPortParam(isInput = true, name = "Length", uid = "leng")
	public IntegerPort inputLength;

	@PortDoc(doc = "Output Structure")
	@StructurePortParam(isOutput = true, name = "Structure", uid = "ostr")
	public StructurePort outputStructure;


	@Override
	public UnitCategory[] getCategories() 
	{
		return new UnitCategory[] { UnitCategory.DATA };
	}


	@Override
	public void execute(Workflow _workflow) 
	{
		// The output is reset before its held structure is passed to range as the target, so
		// members from an earlier run are not built on.
		outputStructure.safeReset();
		// The input port's range fills the target from the given index and length; how an index or
		// length beyond the input's size is handled is decided inside range.
		inputStructure.range(outputStructure.get(), inputIndex.get(), inputLength.get());	
		setDefaultOutputTrigger();
	}

}
