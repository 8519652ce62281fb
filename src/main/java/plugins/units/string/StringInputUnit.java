/*
 * Passes a string straight through: whenever the input value changes, a listener copies it to the
 * output port at once. execute does nothing, so running this unit neither sets a trigger nor
 * recomputes anything. The copy happens only on a value change.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitDoc(doc = "String pass-through.")
@UnitPluginImpl(name = "String Input", uid = 4864722601188615207L, version = "1.0")
public class StringInputUnit extends UnitPlugin {
  protected static final long serialVersionUID = 4864722601188615207L;

  @PortDoc(doc = "Input String.")
  @StringPortParam(name = "Input", uid = "stri", isInput = true)
  public StringPort inputString;

  @PortDoc(doc = "Output String.")
  @StringPortParam(name = "Out", uid = "stro", isOutput = true)
  public StringPort outputString;

  public StringInputUnit() {
    super(256);
  }

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  protected void setupPorts() {
    // Registered in setupPorts, so the copy is wired before any value arrives and the output
    // mirrors the input from the first change onward.
    setValueChangeListener(inputString, _var -> outputString.set(inputString.get()));
  }

  @Override
  public void execute(Workflow _workflow) {
  }

}
