package plugins.units.math;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;

/**
 * Applies a chosen bitwise operation to two long operands and writes the long result, firing the
 * default output trigger after each calculation. setupPorts lists the operation names on the index
 * port and calculate switches on that index, so each case number must match the name's position in
 * operationNames.
 */
@UnitPluginImpl(name="Bitwise Operation", uid=6536031570285392791L, version="1.0")
@UnitDoc(doc="Performs bitwise operations. Note that in case of the \"NOT\" operation, the second operand is ignored.")
public class BitwiseOperationUnit extends UnitPlugin {

	protected static final long serialVersionUID = 6536031570285392791L;

	static final String[] operationNames = {"AND", "NOT", "OR", "XOR", "Arithmetic Shift Left", "Arithmetic Shift Right", "Logical Shift Left", "Logical Shift Right"};

	private static final String BAD_OPERATION = "bad operation";

	@PortDoc(doc="First Operand")
	@LongPortParam(uid="ope1", name="1st Operand", isInput=true)
	public LongPort input1stOperand;

	@PortDoc(doc="Bit Operation")
	@IndexPortParam(uid="cond", name="Operation", isInput=true)
	public IndexPort inputOperation;

	@PortDoc(doc="Second Operand")
	@LongPortParam(uid="ope2", name="2nd Operand", isInput=true)
	public LongPort input2ndOperand;

	@PortDoc(doc="Operation result")
	@LongPortParam(uid="rslt", name="Result", isOutput=true)
	public LongPort outputResult;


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
		long result = 0;
		long op1 = input1stOperand.get();
		long op2 = input2ndOperand.get();
		switch (inputOperation.getIntValue()) {
			case 0: result = op1 & op2; break;
			// NOT inverts only the first operand; e.g. ~5 is -6.
			case 1: result = ~op1 ; break;
			case 2: result = op1 | op2 ; break;
			case 3: result = op1 ^ op2 ; break;
			// Java has a single left shift, so the arithmetic (4) and logical (6) variants share
			// it.
			case 4:
			// The count is cast to int and a long shift uses only its low six bits, so a count of
			// 65 shifts by 1.
			case 6: result = op1 << (int)op2; break;
			// >> copies the sign bit in, so -8 >> 1 is -4, whereas >>> in case 7 fills with zeros
			// and turns a negative value into a large positive one.
			case 5: result = op1 >> (int)op2; break;
			case 7: result = op1 >>> (int)op2; break;
			// An index outside 0 to 7 is reported through fatal.
			default: fatal(BAD_OPERATION);
		}
		outputResult.set(result);
	}

}
