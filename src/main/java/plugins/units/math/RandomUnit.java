/*
 * Produces a pseudo-random double from a Random owned by the unit, either raw in [0, 1) or, when
 * Constrain is set, scaled into [Lower, Upper). The value goes to the Value port, then the default
 * output trigger fires.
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
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;

import java.util.Random;

@UnitPluginImpl(name = "Random", uid = -352084208749899937L, version = "1.0")
@UnitDoc(doc = "Outputs a random value based on a lower and upper limit.")
public class RandomUnit extends UnitPlugin {
  
  
  protected static final long serialVersionUID = -352084208749899937L;
  
  /**
   * When false, Lower and Upper are never read.
   */
  public @PortDoc(doc = "Use boundary flag")@BooleanPortParam(isInput = true, name = "Constrain", uid = "cons") BooleanPort inputConstrain;

  public @PortDoc(doc = "Lower range value")@DoublePortParam(isInput = true, name = "Lower", uid = "lowe", value=0) DoublePort inputLower;
  
  public @PortDoc(doc = "Upper range value")@DoublePortParam(isInput = true, name = "Upper", uid = "uppe", value=1) DoublePort inputUpper;
  
  public @PortDoc(doc = "Generated random value")@DoublePortParam(isOutput = true, name = "Value", uid = "valu") DoublePort outputValue;
  
  /**
   * Created once per unit instance, so successive executions continue one sequence instead of
   * starting a new generator each time.
   */
  private final Random random = new Random();
  
  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.MATH };
  }

  @Override
  public void execute(Workflow _workflow) {
    
    // Drawn before the Constrain check so both paths use the same draw from [0, 1).
    double v = random.nextDouble();
    
    if (inputConstrain.get()) {
      
      final double l = inputLower.get();
      
      double u = inputUpper.get();

      // Keep a valid range by moving the upper limit above the lower one
      if (l >= u) {
        // Equal or inverted limits become a span of one: Lower 5 with Upper 3 makes Upper 6.
        u = l + 1;
        // The corrected limit is written back to the Upper input port, not only used locally.
        inputUpper.set(u);
      }
      
      // Scales the draw into [l, u): with l = 2, u = 6 and a draw of 0.25, the value is 3.
      v = l + v * (u - l);
      
    } 
    
    outputValue.set(v);
    
    setDefaultOutputTrigger();
    
  }
  
}
