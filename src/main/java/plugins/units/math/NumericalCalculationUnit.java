/*
 * Applies one of eight arithmetic operations, chosen by index, to two double operands and outputs
 * the result. The names set on the operation port in setupPorts line up by position with the cases
 * in calculate. A NaN or infinite result fires the fail trigger inside calculate, before execute
 * fires the default output trigger.
 */
package plugins.units.math;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;

@UnitPluginImpl(name="Numerical Calculation", uid=-8917599098207422265L, version="1.0")
@UnitDoc(doc="Performs a numerical calculation with two operands.")
public class NumericalCalculationUnit extends UnitPlugin {

	protected static final long serialVersionUID = -8917599098207422265L;

	@PortDoc(doc="First operand")
	@DoublePortParam(uid="ope1", name="1st Operand", isInput=true)
	public DoublePort input1stOperand;

	@PortDoc(doc="Operation")
	@IndexPortParam(uid="oper", name="Operation", isInput=true)
	public IndexPort inputOperation;

	@PortDoc(doc="Second operand")
	@DoublePortParam(uid="ope2", name="2nd Operand", isInput=true)
	public DoublePort input2ndOperand;

	@PortDoc(doc="Calculation result")
	@DoublePortParam(uid="rslt", name="Result", isOutput=true)
	public DoublePort outputResult;

	static final String[] operationNames = new String[] { "+", "-", "*", "/", "%", "Pow", "Min", "Max" };

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.MATH };
	}

	@Override
	public void setupPorts() {
		inputOperation.setItems(operationNames);
	}

	@Override
	public void execute(Workflow _process) {
		calculate();
		setDefaultOutputTrigger();
	}

	private void calculate() {
		double result = 0;
		switch (inputOperation.getIntValue()) {
			case 0: result = input1stOperand.get() + input2ndOperand.get(); break;
			case 1: result = input1stOperand.get() - input2ndOperand.get();	break;
			case 2: result = input1stOperand.get() * input2ndOperand.get(); break;
			// Double division does not throw on zero; e.g. 1 / 0 gives Infinity and 0 / 0 gives
			// NaN, both caught by the check below.
			case 3: result = input1stOperand.get() / input2ndOperand.get(); break;
			// % keeps the sign of the first operand; e.g. -7 % 3 is -1, and any x % 0 is NaN.
			case 4: result = input1stOperand.get() % input2ndOperand.get(); break;
			// Math.pow gives NaN for a negative base with a fractional exponent, e.g. (-8) to the
			// power 0.5.
			case 5:	result = Math.pow(input1stOperand.get(),input2ndOperand.get()); break;
			case 6:	result = Math.min(input1stOperand.get(),input2ndOperand.get()); break;
			case 7: result = Math.max(input1stOperand.get(),input2ndOperand.get()); break;
			// An index outside 0 to 7 is reported through fatal.
			default : fatal("bad operation");
		}
		outputResult.set(result);
		// The result is written even when NaN or infinite; the fail trigger is an extra signal on
		// top of it.
		if (Double.isNaN(result) || Double.isInfinite(result))
			setDefaultFailTrigger();
	}

}
