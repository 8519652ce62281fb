package plugins.units.data.array;

import com.toolsonair.core.app.events.IDialogCallback;
import com.toolsonair.core.app.events.OnCoreDialogRequestEvent;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.ArrayList;

/**
 * A Unit for creating arrays from any number of input ports of any type.
 * The resulting array will always have size inputNumValues - inputs are added and
 * removed according to the number of values input.
 *
 */
@UnitDoc(doc = "Dynamically creates two or more any input ports and creates a composite Array output.")
@UnitPluginImpl(name = "Any Array Create", version = "1.0", uid = 5210807447856533457L)
public class ArrayCreateAnyUnit extends UnitPlugin implements IDialogCallback
{
	protected static final long serialVersionUID = 5210807447856533457L;

	/** The Constant MIN_VALUES. */
	private static final int MIN_VALUES = 2;

	/** The input num values. */
	@PortDoc(doc = "Number of Values")
	@IntegerPortParam(isInput = true, name = "# Values", uid = "nval", value = MIN_VALUES, minimum = MIN_VALUES)
	public IntegerPort inputNumValues;

	/** The output array. */
	@PortDoc(doc = "Resulting Array")
	@ArrayPortParam(isOutput = true, name = "Result", uid = "oarr")
	public ArrayPort outputArray;

	/** The input values. */
	ArrayList<AnyPort> inputValues = new ArrayList<>();

	/** The should update num inputs. */
	private boolean shouldUpdateNumInputs = true;

	/** The last num value. */
	private int lastNumValue = 0;

	/** The should update. */
	private boolean shouldUpdate = true;

	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#getCategories()
	 */
	public UnitCategory[] getCategories() { return new UnitCategory[]{UnitCategory.DATA}; }

	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#setupPorts()
	 */
	@Override
	public void setupPorts()
	{
		// program should interpret this as a constant
		outputArray.setNoReset(true);

		setValueChangeListener(inputNumValues, _port ->
		{
			// Reset before the warning so a NO from an earlier dialog does not block this change;
			// dialogCallback may clear it again before the check below.
			shouldUpdateNumInputs = true;
			// ask the user if the valueEntry is greater than 100
			if(inputNumValues.get() > 100 && inputNumValues.get() != lastNumValue)
				requestDefaultInputWarning(this);
			// user clicked yes
			if(shouldUpdateNumInputs)
			{
				rebuildInputs();
				lastNumValue = inputNumValues.get();
			}
			else// user clicked no
				// otherwise reset valueEntry to the last one
				inputNumValues.set(lastNumValue);
		});
		// Builds the initial inputs once at setup; with the default of MIN_VALUES this creates
		// Value #1 and Value #2.
		rebuildInputs();
		lastNumValue = inputNumValues.get();
	}

	/**
	 * inputs can be added from a popup dialog callback - this ensures the user
	 * did not make a mistake since potentially hundreds of inputs can be added
	 *
	 * @param _status the _status
	 */
	@Override
	public void dialogCallback(OnCoreDialogRequestEvent.DialogResult _status)
	{
		// user clicked no
		if(_status != OnCoreDialogRequestEvent.DialogResult.YES)
			shouldUpdateNumInputs = false;
	}

	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#execute(com.toolsonair.core.workflow.model.Workflow)
	 */
	@Override
	public void execute(Workflow _workflow)
	{
		// output array only needs to be updated if inputs have changed
		if(shouldUpdate)
		{
			// Cleared before reading, so only a later value change or rebuild forces the array to
			// be rebuilt; otherwise the output keeps its last array.
			shouldUpdate = false;
			ArrayList<Object> result = new ArrayList<>();
			// reconstruct array
			inputValues.forEach(_anyPort -> result.add(_anyPort.get()));
			outputArray.setArrayValue(result);
		}

		setDefaultOutputTrigger();
	}

	/**
	 * Builds/destroys inputs if the desired number of inputs is different from
	 * the current number of inputs.
	 *
	 * @return rebuilt or not
	 */
	private boolean rebuildInputs()
	{
		int num_vals = inputNumValues.get();

		if(num_vals == inputValues.size())
			return false;

		if(num_vals > inputValues.size())
		{
			int ns = inputNumValues.get();
			ArrayList<Port<?>> portsToAdd = new ArrayList<Port<?>>();
			// Ports are numbered from 1 and continue after the existing ones; going from 2 to 5
			// adds Value #3, #4 and #5.
			for(int i = inputValues.size() + 1; i <= ns; i++)
			{
				AnyPort port = new AnyPort(this, "Value #" + i, i);
				// Any edit to one of these values marks the output stale for the next execute.
				setValueChangeListener(port, _var -> shouldUpdate = true);
				inputValues.add(port);
				portsToAdd.add(port);
			}
			addDynamicInput(portsToAdd);
		}
		else
		{
			int ns = inputNumValues.get();
			ArrayList<Port<?>> portsToRemove = new ArrayList<Port<?>>();
			// Removes from the end, so the remaining ports keep their numbers; going from 5 to 2
			// drops Value #5, #4 and #3.
			for(int i = inputValues.size(); i > ns; i--)
			{
				AnyPort port = inputValues.remove(inputValues.size() - 1);
				portsToRemove.add(port);
			}
			removeInput(portsToRemove);
		}

		// A change in size always changes the array, so the output is rebuilt on the next execute.
		shouldUpdate = true;
		broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
		return true;
	}
}
