/*
 * Evaluates a selected logic operation on two boolean inputs, writes the result and fires the
 * default output trigger on every run. The names set in setupPorts and the cases in execute share
 * one index order, so inserting a name into operationNames shifts which operation each index runs.
 */
package plugins.units.math;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;

@UnitDoc(doc="This unit performs a logic operation on two Boolean values and\n" + 
		"      returns the result as a Boolean.<br>\n" + 
		"      <br>\n" + 
		"      Note that in case of the \"NOT\" operation, the second operand is\n" + 
		"      ignored.")
@UnitPluginImpl(name="Boolean Logic", uid=-7482411174727583262L, version="1.0")
public class BooleanLogicUnit extends UnitPlugin {

	protected static final long serialVersionUID = -7482411174727583262L;

	@PortDoc(doc="First operand")
	@BooleanPortParam(uid="ope1", name="1st Operand", isInput=true)
	public BooleanPort input1stOperand;

	@PortDoc(doc="Boolean logic operation")
	@IndexPortParam(uid="oper", name="Operation", isInput=true)
	public IndexPort inputOperation;

	@PortDoc(doc="Second operand")
	@BooleanPortParam(uid="ope2", name="2nd Operand", isInput=true)
	public BooleanPort input2ndOperand;

	@PortDoc(doc="Boolean operation result")
	@BooleanPortParam(uid="rslt", name="Result", isOutput=true)
	public BooleanPort outputResult;

	static final String[] operationNames = new String[] { "AND", "OR", "XOR", "NOT", "NAND", "NOR", "NXOR" };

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
		boolean result = false;
		switch (inputOperation.getIntValue()) {
			// The non-short-circuit & and | read both operands, which for booleans gives the same
			// value as && and ||.
			case 0: result = input1stOperand.get() & input2ndOperand.get(); break;
			case 1: result = input1stOperand.get() | input2ndOperand.get(); break;
			case 2: result = input1stOperand.get() ^ input2ndOperand.get(); break;
			// NOT reads only the first operand; the second is ignored.
			case 3: result = !input1stOperand.get(); break;
			// NAND and NOR compute AND or OR first and then invert it; e.g. true, true gives false
			// for NAND.
			case 4: result = input1stOperand.get() & input2ndOperand.get(); result = !result; break;
			case 5: result = input1stOperand.get() | input2ndOperand.get(); result = !result; break;
			// NXOR is true when the operands are equal; e.g. false, false gives true.
			case 6: result = !(input1stOperand.get() ^ input2ndOperand.get()); break;
			// Indexes outside 0 to 6 are reported through fatal.
			default: fatal("bad operand");
		}
		outputResult.set(result);
		setDefaultOutputTrigger();
	}

}
