/*
 * Rounds one input three ways in a single execution, writing the nearest, floor and ceiling
 * results to separate output ports and then firing the default output trigger.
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

@UnitPluginImpl(name = "Round", uid=8015533061076297142L, version = "1.0")
@UnitDoc(doc = "Rounds a numerical value to the nearest, largest or smallest integer.")
public class RoundUnit extends UnitPlugin {
  
  
  protected static final long serialVersionUID = 8015533061076297142L;  
  
  public @PortDoc(doc = "Value to round")@DoublePortParam(isInput = true, name = "Value", uid = "ival") DoublePort inputValue;
  
  public @PortDoc(doc = "Rounded value (nearest)")@DoublePortParam(isOutput = true, name = "Rounded Value", uid = "oval") DoublePort outputValue;
  
  public @PortDoc(doc = "Rounded value (floor)")@DoublePortParam(isOutput = true, name = "Floor Value", uid = "floo") DoublePort outputFloor;
  
  public @PortDoc(doc = "Rounded value (ceil)")@DoublePortParam(isOutput = true, name = "Ceil Value", uid = "ceil") DoublePort outputCeil;
  
  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.MATH };
  }
  
  @Override
  public void execute(Workflow _workflow) {
    
    double value = inputValue.get();
    
    // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2. NaN gives 0, and
    // magnitudes beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
    outputValue.set(Math.round(value));
    // floor and ceil stay in double, so NaN and infinities pass through unchanged, unlike the
    // nearest value above. For -2.5 they give -3 and -2.
    outputFloor.set(Math.floor(value));
    outputCeil.set(Math.ceil(value));
    
    setDefaultOutputTrigger();
        
  }
  
  
}
