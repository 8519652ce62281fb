/*
 * Steps a counter from a start value toward a target by adding the increment and subtracting the
 * decrement on each execute, clamping at the target and flagging completion. isFinished stops
 * further stepping once the target is reached; with Repeat on, needsReset makes the next execute
 * restore the start value instead of stepping. Each completion adds one to the repetition count. A
 * listener registered in setupPorts reacts to start-value and Repeat changes between runs, and the
 * exposed Reset restores the start value and zeroes the repetition count.
 */
package plugins.units.math;

import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

@UnitPluginImpl(name="Counter", uid=-6665204636389340021L, version="1.0")
@UnitDoc(doc = "Internal counter with an initial value, incremented or decremented by the given values.\n"
		+ "When the target value is reached, the Complete signal is set.")
public class CounterUnit extends UnitPlugin {

	protected static final long serialVersionUID = -6665204636389340021L;

	@PortDoc(doc="Repeat flag")
	@BooleanPortParam(uid="repe", name="Repeat", isInput=true)
	public BooleanPort inputRepeat;

	@PortDoc(doc="Start value")
	@DoublePortParam(uid="sval", name="Start Value", isInput=true)
	public DoublePort inputStartValue;

	@PortDoc(doc="Target value")
	@DoublePortParam(uid="tval", name="Target Value", isInput=true)
	public DoublePort inputTargetValue;

	@PortDoc(doc="Increment value")
	@DoublePortParam(uid="incr", name="Increment", isInput=true)
	public DoublePort inputIncrement;

	@PortDoc(doc="Decrement value")
	@DoublePortParam(uid="decr", name="Decrement", isInput=true)
	public DoublePort inputDecrement;

	@PortDoc(doc="Current value")
	@DoublePortParam(uid="cval", name="Current Value", isOutput=true)
	public DoublePort outputValue;

	@PortDoc(doc="Counter complete")
	@BooleanPortParam(uid="comp", name="Complete", isOutput=true)
	public BooleanPort outputComplete;

	@PortDoc(doc="Number of repetitions")
	@IntegerPortParam(uid="reps", name="Repetitions", isOutput=true)
	public IntegerPort outputRepetitions;

	/**
	 * Set once the output equals the target; while it is true and no reset is pending, execute
	 * leaves the value unchanged.
	 */
	private boolean isFinished;

	/**
	 * Set on completion with Repeat on, so the reset happens on the following execute and the
	 * completing run still outputs the target value.
	 */
	private boolean needsReset;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.MATH };
	}

	@Override
	public void setupPorts() {
		isFinished = false;
		needsReset = false;
		setInputValueChangeListener(_port -> onValueChanged(_port));
	}

	@Override
	public void execute(Workflow _process) {
		if (needsReset)
			resetCounter();
		else if (!isFinished) {
			outputValue.increment(inputIncrement.get());
			outputValue.decrement(inputDecrement.get());
			// Overshoot in the net direction of travel is clamped; e.g. start 0, increment 3,
			// decrement 0, target 10 gives 3, 6, 9, then 12 clamped to 10.
			if (inputIncrement.get() > inputDecrement.get() && outputValue.get() > inputTargetValue.get())
				outputValue.setValueFrom(inputTargetValue);
			if (inputDecrement.get() > inputIncrement.get() && outputValue.get() < inputTargetValue.get())
				outputValue.setValueFrom(inputTargetValue);
			// Exact equality works because an overshoot was set to the target value itself; when
			// increment equals decrement the value never moves, so completion then depends on it
			// already equalling the target.
			isFinished = Double.compare(outputValue.get(), inputTargetValue.get()) == 0;
			outputComplete.set(isFinished);
			if (isFinished) {//check if we need to reset counter if outputting repeat
				outputRepetitions.increment(1);
				if (inputRepeat.get())
					needsReset = true;
			}
		}
		setDefaultOutputTrigger();
	}

	public void onValueChanged(Variable<?> _port) {
		if (_port == inputStartValue) {
			// A new start value is copied straight to the output and Complete is cleared;
			// isFinished is not changed here.
			outputValue.setValueFrom(_port);
			outputComplete.set(false);
		} else if (_port == inputRepeat && inputRepeat.get()) {
			// Switching Repeat on clears isFinished, so a finished counter steps again on the next
			// execute.
			isFinished = false;
		}
	}

	private void resetCounter() {
		outputValue.setValueFrom(inputStartValue);
		outputComplete.set(false);
		isFinished = false;
		needsReset = false;
	}

	@ExposedUnitFunction(name="Reset", uid="rset")
	public void doReset(Unit _unit) {
		resetCounter();
		// Unlike the automatic repeat reset, the manual Reset also zeroes the repetition count.
		outputRepetitions.set(0);
		_unit.setDefaultOutputTrigger();
	}

}
