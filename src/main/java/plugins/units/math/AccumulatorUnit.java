package plugins.units.math;

import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

/**
 * Keeps a running total in its output port: startUp seeds it with the initial value, each execute
 * adds the Add input to the current output, and the exposed Reset sets it back to the initial
 * value. The output port is the only state, so a changed initial value takes effect only at
 * startUp or Reset.
 */
@UnitPluginImpl(name="Accumulator", uid=7779047185114669550L, version="1.0")
@UnitDoc(doc="Adds up input values.")
public class AccumulatorUnit extends UnitPlugin {

	protected static final long serialVersionUID = 7779047185114669550L;

	@PortDoc(doc="Initial Value")
	@DoublePortParam(uid="vali", name="Initial Value", isInput=true)
	public DoublePort inputValue;

	@PortDoc(doc="Value to add")
	@DoublePortParam(uid="_add", name="Add", isInput=true)
	public DoublePort inputAdd;

	@PortDoc(doc="Resulting Value")
	@DoublePortParam(uid="valo", name="Value", isOutput=true)
	public DoublePort outputValue;


	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public boolean startUp(Workflow _process, long _time) {
		//note: output the initial value on startUp
		outputValue.set(inputValue.get());
		return super.startUp(_process, _time);
	}

	@Override
	public void execute(Workflow _process) {
		// Reads back its own output as the running sum; e.g. initial 5 and Add 2 give 7, then 9
		// and 11 on later runs.
		outputValue.set(outputValue.get() + inputAdd.get());
		setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name="Reset", uid="rese")
	public void doReset(Unit _unit) {
		outputValue.set(inputValue.get());
		// Fires the output trigger through the unit the function was invoked on, so the reset
		// value is passed downstream.
		_unit.setDefaultOutputTrigger();
	}

}
