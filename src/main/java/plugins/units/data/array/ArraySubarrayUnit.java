/*
 * Copies a range of the incoming array to the Result output, with start inclusive, end exclusive
 * and negative indices counted from the end. An empty input or any range error sets no output and
 * fires no trigger; only a valid range sets the result and fires the default trigger.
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
import java.util.List;

@UnitDoc(doc = "Creates a subarray from an array depending on a given range.")
@UnitPluginImpl(name = "Array Subarray", uid = -688895112245896968L, version = "1.0")
public class ArraySubarrayUnit extends UnitPlugin {
	public static final long serialVersionUID = -688895112245896968L;
	@PortDoc(doc = "Input Array")
	@ArrayPortParam(isInput = true, name = "Input Array", uid = "iarr")
	public ArrayPort inputArray;
	@PortDoc(doc = "Start Index of the Subarray")
	@IntegerPortParam(isInput = true, name = "Start", uid = "ista", value = 0, minimum = 0)
	public IntegerPort inputStart;
	@PortDoc(doc = "End Index of the Subarray")
	@IntegerPortParam(isInput = true, name = "End", uid = "iend", value = -1)
	public IntegerPort inputEnd;
	@PortDoc(doc = "Resulting Subarray")
	@ArrayPortParam(isOutput = true, name = "Result", uid = "olen")
	public ArrayPort outputArray;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void setupPorts() {
		outputArray.setNoReset(true);
	}

	@Override
	public void execute(Workflow _workflow) {
		if (!inputArray.get().isEmpty()) {
			int arrLength = inputArray.get().size();

			int start = inputStart.get();
			// Adds the length until the value is non-negative. With 5 elements, start -2 becomes
			// 3, and -7 becomes 3 after two passes.
			while (start < 0) {
				start = arrLength + start;
			}
			if (start >= arrLength) {
				error("start-index too big: " + start + " >= " + arrLength);
				return;
			}
			int end = inputEnd.get();
			// The extra 1 makes -1 mean the end of the array: with 5 elements, -1 becomes 5 so the
			// last element is included, and -2 becomes 4.
			while (end < 0) {
				end = arrLength + end + 1;
			}
			if (end > arrLength) {
				error("end-index bigger than length of string: " + end + " > " + arrLength);
				return;
			}
			// A start equal to end is allowed and yields an empty result.
			if (start > end) {
				error("start-index bigger than end-index: " + start + " > " + end);
				return;
			}

			// Copied into a new list so the output does not share the input's backing list through
			// the subList view.
			ArrayList<Object> newList = new ArrayList<>();
			List<Object> sublist = inputArray.get().subList(start, end);
			newList.addAll(sublist);
			outputArray.setValue(newList);
			setDefaultOutputTrigger();
		}
	}
}
