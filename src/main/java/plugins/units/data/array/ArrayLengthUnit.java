/*
 * Reports the number of elements in the incoming array on each execute, then fires the default
 * output trigger.
 */
package plugins.units.data.array;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.ArrayList;

@UnitPluginImpl(name = "Array Length", uid = -4046450342925693839L, version = "1.0")
@UnitDoc(doc = "Outputs the length of the incoming array.")
public class ArrayLengthUnit extends UnitPlugin {
	public static final long serialVersionUID = -4046450342925693839L;
	@PortDoc(doc = "Input Array")
	@ArrayPortParam(isInput = true, name = "Input Array", uid = "iarr")
	public ArrayPort inputArray;
	@PortDoc(doc = "Length of Array")
	@IntegerPortParam(isOutput = true, name = "Length", uid = "olen")
	public IntegerPort outputLength;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void setupPorts() {
		// Opts the length output out of resetting, which is configured once when the ports are set
		// up.
		outputLength.setNoReset(true);
	}

	@Override
	public void execute(Workflow _workflow) {
		// The port value is cast to ArrayList, so an empty array gives 0. The length is written
		// before the trigger fires, so units after it read the new value.
		outputLength.set(((ArrayList<?>) inputArray.getValue()).size());
		setDefaultOutputTrigger();
	}
}
