/*
 * Compares the 1st Operand against a band around the 2nd Operand, widened on both sides by the
 * Threshold, using the test picked by index from conditionNames. setupPorts fills the Condition
 * selector with those names, so each index the switch reads matches a label. execute hands off to
 * checkCondition, which reads all four inputs, writes the boolean to Result and passes the same
 * value to setDefaultTrigger.
 */
package plugins.units.math;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;

@UnitDoc(doc = "Compares two numerical values using a condition and a tolerance, then outputs a boolean indicating if the condition was met (True) or not (False).")
@UnitPluginImpl(name = "Numerical Condition", version = "1.0", uid=17630056011786676L, defaultOutputTriggerName = "True", defaultFailTriggerUid = "trgf", defaultFailTriggerName = "False")
public class NumericalConditionUnitNew2 extends UnitPlugin {
  
  
  protected static final long serialVersionUID = 17630056011786676L;
  
  public @PortDoc(doc = "First numerical value to compare")  
  @DoublePortParam(isInput = true, name = "1st Operand", uid = "ope1")
  DoublePort input1stOperand;
  
  public @PortDoc(doc = "Comparison operation")
  @IndexPortParam(isInput = true, name = "Condition", uid = "cond")
  IndexPort inputCondition;
  
  public @PortDoc(doc = "Second numerical value to compare")
  @DoublePortParam(isInput = true, name = "2nd Operand", uid = "ope2")
  DoublePort input2ndOperand;
  
  public @PortDoc(doc = "Tolerance value")
  @DoublePortParam(isInput = true, name = "Threshold", uid = "thrs")
  DoublePort inputThreshold;
  
  public @PortDoc(doc = "Comparison result")
  @BooleanPortParam(isOutput = true, name = "Result", uid = "rslt")
  BooleanPort outputResult;
    
  /**
   * Order matters: the switch maps index 0 to Equal through 5 to Greater Or Equal, so reordering
   * or inserting names changes which test a stored index selects.
   */
  static final String[] conditionNames = {
      "Equal",
      "Not Equal",
      "Lower",
      "Lower Or Equal",
      "Greater",
      "Greater Or Equal",
    };
  
  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.MATH };
    
  }
  
  @Override
  public void setupPorts() {

    inputCondition.setItems(conditionNames);
    
  }
  
  @Override
  public void execute(Workflow _workflow) {
    
    checkCondition();
    
  }
  
  
  public void checkCondition() {
    
    
    
    boolean result = false;
    
    double op1 = this.input1stOperand.get();
    // The tolerance turns the 2nd operand into the closed band [op2 - thr, op2 + thr]; op2 = 10
    // and thr = 0.5 give op2_lo 9.5 and op2_hi 10.5.
    double op2_lo = this.input2ndOperand.get() - this.inputThreshold.get();
    double op2_hi = this.input2ndOperand.get() + this.inputThreshold.get();
    
    
    // Index matches the order of conditionNames
    switch(inputCondition.getIntValue()) {
    case 0: // EQU
      // Both ends are inclusive, so with the band 9.5 to 10.5, op1 = 10.5 counts as equal.
      result = (op1 >= op2_lo && op1 <= op2_hi);
      break;
    case 1: // NEQ
      result = (op1 < op2_lo || op1 > op2_hi);
      break;
    case 2: // LOW
      // Lower tests against the upper edge, so with op2 = 10 and thr = 0.5, op1 = 10.3 still
      // counts as lower.
      result = (op1 < op2_hi);
      break;
    case 3: // LOE
      result = (op1 <= op2_hi);
      break;
    case 4: // GRT
      // Greater mirrors Lower with the lower edge, so op1 = 9.7 counts as greater than 10 when thr
      // = 0.5.
      result = (op1 > op2_lo);
      break;
    case 5: // GRE
      result = (op1 >= op2_lo);
      break;
    // An index outside 0 to 5 goes to fatal, and result otherwise keeps its initial false.
    default: fatal("bad condition");
    }
  
    outputResult.set(result);
    
    setDefaultTrigger(result);
    
  }
  
  
}
