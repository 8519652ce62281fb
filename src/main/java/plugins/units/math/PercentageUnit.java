/*
 * Maps a value onto a 0 to 100 scale between a lower and an upper bound, clamping at both ends,
 * then writes it to the Percentage port and fires the default output trigger.
 */
package plugins.units.math;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;

@UnitDoc(doc = "Calculates the percentage on a given lower, upper and value input.")
@UnitPluginImpl(name = "Percentage", uid=4527097548489073788L, version = "1.0")
public class PercentageUnit extends UnitPlugin {
  
  
  protected static final long serialVersionUID = 4527097548489073788L;

  public @PortDoc(doc = "Lower value") @DoublePortParam(isInput = true, name = "Lower", uid = "lowr") DoublePort inputLower;
  
  public @PortDoc(doc = "Upper value") @DoublePortParam(isInput = true, name = "Upper", uid = "uppr") DoublePort inputUpper;
  
  public @PortDoc(doc = "Value") @DoublePortParam(isInput = true, name = "Value", uid = "valu") DoublePort inputValue;
  
  public @PortDoc(doc = "Percentage") @DoublePortParam(isOutput = true, name = "Percentage", uid = "perc") DoublePort outputPercentage;
  
  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.MATH };
  }
  
  @Override
  public void execute(Workflow _workflow) {
    
    final double l = inputLower.get();
    final double u = inputUpper.get();
    final double v = inputValue.get();
    
    final double r;
    
    // Double.compare orders NaN above every number, so a NaN value with numeric bounds fails this
    // test, passes the next one and yields 100.
    if (Double.compare(v, l) <= 0) {
      r = 0;
    } else if (Double.compare(v, u) >= 0) {
      r = 100;
    } else {
      // Linear scaling: l = 20, u = 70, v = 45 gives 25 / (50 * 0.01) = 50. Reached only when l <
      // v < u, so when lower is not below upper the two clamps cover every value.
      r = (v - l) / ((u - l) * 0.01d);
    }
    
    outputPercentage.set(r);
    
    setDefaultOutputTrigger();
    
  }
  
}
