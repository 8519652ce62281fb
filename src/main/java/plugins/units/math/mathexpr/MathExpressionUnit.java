/*
 * Evaluates the text of the Expression port with a MathEval and exposes one dynamic double input
 * per variable the expression names. When the expression changes, the listener set in setupPorts
 * calls rebuildInputs, which resizes and renames inputVariables to match the variable list and
 * seeds each variable with 0. On execute, each port's value is copied into MathEval under the
 * port's name before evaluation, so the port list and the evaluator's variables must stay in step.
 */
package plugins.units.math.mathexpr;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.ArrayList;

@UnitDoc(doc = "Executes a mathematical expression with variables. It supports parentheses to an arbitrary depth and the arithmetic operators +, -, *, /, %, ^ . Predefined constants are: E, Euler, LN2, LN10, LOG2E, LOG10E, PHI and PI. Supports the following math functions: abs, acos, asin, atan, cbrt, ceil, cos, cosh, exp, expm1, floor, log, log10, log1p, max, min, pow, random, round, roundHE, signum, sin, sinh, sqrt, tan, tanh, toDegrees, toRadians and ulp.")
@UnitPluginImpl(name = "Math Expression", uid=-2661863308344239118L, version = "1.0")
public class MathExpressionUnit extends UnitPlugin {
  
  
  protected static final long serialVersionUID = -2661863308344239118L;
  
  public @PortDoc(doc = "Expression")@StringPortParam(isInput = true, name = "Expression", uid = "expr") StringPort inputExpression;
  
  public @PortDoc(doc = "Result value")@DoublePortParam(isOutput = true, name = "Result", uid = "rslt") DoublePort outputResult;
  
  /**
   * Keeps variable values between calls; rebuildInputs clears it and execute overwrites each entry
   * before evaluating.
   */
  final MathEval mathEval = new MathEval();
  
  /**
   * Positional: port i carries variable i of the latest variable list, and its name is the key set
   * into mathEval.
   */
  ArrayList<DoublePort> inputVariables = new ArrayList<DoublePort>();
  
  @Override
  public void setupPorts() {
  
    outputResult.setNoReset(true);
    outputResult.setForceBroadcast(true);
    
    // Ports are rebuilt only when the expression value changes, not on each execution, so execute
    // relies on inputVariables already matching the current text.
    setValueChangeListener(inputExpression, (_port) -> rebuildInputs());
    
  }

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.MATH };
  }
  
  @Override
  public void execute(Workflow _workflow) {
    
    // Because values are keyed by port name, a port renamed by rebuildInputs feeds its new
    // variable.
    for (DoublePort p : inputVariables) {
      mathEval.setVariable(p.getName(), p.get());
    }
    
    
    try {
      final double result = mathEval.evaluate(inputExpression.get());
      outputResult.set(result);
      setDefaultOutputTrigger();
    } catch (Exception e) {
      error(getName() + " failed: " + e.getMessage());
      outputResult.set(0.0);
    }
    
  }
  
  
  // Creates, renames or removes one input port per variable found in the expression
  private void rebuildInputs() {
  
    if (inputExpression == null || inputVariables == null) {
      return;
    }
    
    ArrayList<String> vars = mathEval.getVariablesWithin(inputExpression.get());
    
    // Clearing after the names are collected drops values of variables the new expression no
    // longer uses; every remaining name is reset to 0.0 below.
    mathEval.clear();

    int num_vars = vars.size();
    
    // Surplus ports are removed from the end: going from variables a, b, c to just x drops the
    // ports for b and c.
    if (inputVariables.size() > num_vars) {
      for (int i = inputVariables.size(); i > num_vars; i--) {
        DoublePort port = inputVariables.remove(inputVariables.size() - 1);
        removeInput(port);
      }
    }
    
    // Remaining ports are renamed in place by position, so in that example the existing first port
    // becomes x instead of a new port being made.
    for (int i = 0; i < inputVariables.size(); i++) {
      inputVariables.get(i).setName(vars.get(i));
    }
    
    // Missing ports are appended for the remaining names; going from one variable to a, b, c adds
    // ports for b and c.
    for (int i = inputVariables.size(); i < num_vars; i++) {
      DoublePort port = new DoublePort(this, vars.get(i), i);
      inputVariables.add(port);
      addDynamicInput(port);
    }
    
    for (String v : vars) {
      mathEval.setVariable(v, 0.0);
    }
    
    // Sent once after all removals, renames and additions, so observers see the final port set in
    // a single notification.
    broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
    
  }
  

}
