/*
 * Forwards one input value to a user-chosen number of outputs, each gated by its own boolean
 * switch input. setupPorts records the starting count and builds the switch and output pairs;
 * rebuildOutputs later grows or shrinks both lists from the end and keeps portMap from each switch
 * to its output. Toggling a switch sets or clears its output at once through onValueChanged, while
 * execute pushes the current input to every output whose switch is on. A count above 100 asks for
 * confirmation, and a non-YES answer reverts the count.
 */
package plugins.units.data;

import com.toolsonair.core.app.events.IDialogCallback;
import com.toolsonair.core.app.events.OnCoreDialogRequestEvent;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.ArrayList;
import java.util.HashMap;

@UnitDoc(doc = "Provides one input and an user defined amount of boolean switches which are mapped to outputs. Each switch can be toggled on and off individually to forward or block the input to the corresponding switched output.")
@UnitPluginImpl(name = "Switch", uid = -1530775661053665853L, version = "1.0")
public class SwitchUnit extends UnitPlugin implements IDialogCallback{
	protected static final long serialVersionUID = -1530775661053665853L;

	private static final int MIN_OUTPUTS = 1;

	@PortDoc(doc = "Number of switches")
	@IntegerPortParam(isInput = true, name = "# Inputs", uid = "numi", value = MIN_OUTPUTS, minimum = MIN_OUTPUTS)
	public IntegerPort inputNumOutputs;

	@PortDoc(doc = "Any input")
	@AnyPortParam(isInput = true, name = "Input", uid = "inpp")
	public AnyPort inputValue;

	/**
	 * Kept in step with outputOutputs: the switch at index i gates the output at index i, and both
	 * lists always have the same length.
	 */
	private ArrayList<BooleanPort> inputSwitchesOutput = new ArrayList<BooleanPort>();
	private ArrayList<AnyPort> outputOutputs = new ArrayList<AnyPort>();
	/**
	 * Maps each switch port to its output port; onValueChanged and updateAllOutputs find the
	 * output through this map rather than by list index.
	 */
	private HashMap<Port<?>, Port<?>> portMap = new HashMap<Port<?>, Port<?>>();

	/**
	 * Reset to true on each count change and cleared by dialogCallback when the answer is anything
	 * other than YES.
	 */
	private boolean shouldUpdate = true;
	/**
	 * Last accepted count, used to skip the warning when the count is unchanged and to restore the
	 * port when a change is declined.
	 */
	private int lastNumValue = 0;


	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void setupPorts() {
		inputValue.setNoReset(true);
		setInputValueChangeListener(_port -> onValueChanged(_port));
		// Recorded before the first rebuild so that the first later change to the count is
		// compared against the count set up here.
		lastNumValue = this.inputNumOutputs.get();
		rebuildOutputs();
	}

	@Override
	public void execute(Workflow _workflow) {
		updateAllOutputs();
		setDefaultOutputTrigger();
	}

	public void onValueChanged(Variable<?> _port) {
		if (_port == this.inputNumOutputs) {
			shouldUpdate = true;
			// The rebuild below is skipped only if dialogCallback has already cleared shouldUpdate
			// by the time it is read on the next line.
			if (inputNumOutputs.get() > 100 && inputNumOutputs.get() != lastNumValue) {
				requestDefaultInputWarning(this);
			}
			if (shouldUpdate) {
				rebuildOutputs();
				lastNumValue = this.inputNumOutputs.get();
			} else {
				// Example: the last accepted count is 10, the user enters 150 and declines, so the
				// port goes back to 10 and no ports change.
				inputNumOutputs.set(lastNumValue);
			}
		} else {
			//boolean switch has changed
			if (_port != inputValue) {
				AnyPort outPort = (AnyPort) portMap.get(_port);
				if (outPort != null) {
					if (_port.getBooleanValue()) {
						outPort.set(inputValue.get());
					} else {
						// Turning a switch off clears its output to null rather than leaving the
						// last forwarded value.
						outPort.set(null);
					}
				} else {
					error("did not get outputPort for port: " + _port.getName());
				}
			}
		}
	}

	@Override
	public void dialogCallback(OnCoreDialogRequestEvent.DialogResult _status) {
		if(_status != OnCoreDialogRequestEvent.DialogResult.YES) {
			shouldUpdate = false;
		}
	}

	private void updateAllOutputs() {
		if (outputOutputs != null && outputOutputs.size() > 0) {
			// Only switches that are on are visited; outputs whose switch is off keep whatever
			// they hold, which is null after being switched off.
			for (BooleanPort switchPort : inputSwitchesOutput) {
				if (switchPort.getBooleanValue()) {
					AnyPort outPort = (AnyPort) portMap.get(switchPort);
					if (outPort != null) {
						outPort.set(inputValue.get());
					} else {
						error("did not get outputPort for port: " + switchPort.getName());
					}
				}
			}
		}
	}

	/**
	 * Returns false when the port count already matches the requested count, and true after ports
	 * were added or removed.
	 */
	private boolean rebuildOutputs() {
		int numOutputs = inputNumOutputs.get();

		// Only rebuild, if the final number of outputs is not already reached.
		if (numOutputs == outputOutputs.size()) {
			// nothing changed
			return false;
		}

		if (numOutputs > outputOutputs.size()) {
			// we need to add more outputs
			int requested = this.inputNumOutputs.get();
			// Numbering continues from the current size, so existing pairs keep their names and
			// uids. Example: going from 2 to 4 creates "Output #3" and "Output #4" with uids built
			// from "o003" and "o004", plus "Switch #3" and "Switch #4" from "i003" and "i004".
			for (int i = outputOutputs.size() + 1; i <= requested; i++) {
				AnyPort port = new AnyPort(this, "Output #" + i,
						PORT_UID(String.format("o%03d", i)));
				this.outputOutputs.add(port);
				addDynamicOutput(port);
				port.setNoReset(true);

				BooleanPort switchPort = new BooleanPort(this, "Switch #" + i,
						PORT_UID(String.format("i%03d", i)));
				inputSwitchesOutput.add(switchPort);
				addDynamicInput(switchPort);
				switchPort.setNoReset(true);

				portMap.put(switchPort, port);
			}
			broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
		} else {
			// we need to remove outputs
			int requested = this.inputNumOutputs.getIntValue();
			// Pairs are removed from the end. Example: going from 4 to 2 removes pair #4 and then
			// pair #3, so pairs 1 and 2 stay as they were.
			for (int i = outputOutputs.size(); i > requested; i--) {
				AnyPort port = outputOutputs.remove((outputOutputs.size() - 1));
				removeOutput(port);
				BooleanPort switchPort = inputSwitchesOutput.remove(inputSwitchesOutput.size() - 1);
				removeInput(switchPort);
				// Dropping the map entry keeps portMap in step with the lists, so removed switches
				// no longer resolve to an output.
				portMap.remove(switchPort);
			}
			broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
		}
		return true;
	}
}
