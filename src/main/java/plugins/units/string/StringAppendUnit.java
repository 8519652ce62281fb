/*
 * Joins the elements of an input array into one string, puts a separator between neighbours and
 * publishes the result. A flag, set by any input change and at start-up, decides whether execute
 * rebuilds the string. Otherwise execute leaves the last result in place and only sets the
 * trigger.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitPluginImpl(name = "Array to String", uid = 8570332050224458895L, version = "1.0")
@UnitDoc(
    doc = "Appends Strings of an incoming Array and outputs them as one String.")
public class StringAppendUnit extends UnitPlugin {
  protected static final long serialVersionUID = 8570332050224458895L;

  @PortDoc(doc = "Input Array")
  @ArrayPortParam(name = "Input Array", uid = "iarr", isInput = true)
  public ArrayPort inputArray;

  @PortDoc(doc = "Seperator")
  @StringPortParam(name = "Seperator", uid = "isep", isInput = true)
  public StringPort inputSeperator;

  @PortDoc(doc = "Result")
  @StringPortParam(name = "Result", uid = "ores", isOutput = true)
  public StringPort outputResult;

  /**
   * True when inputs have changed since the last build. The listener and startUp set it; execute
   * clears it.
   */
  private boolean shouldUpdate;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  public void setupPorts() {
    outputResult.setNoReset(true);
    setInputValueChangeListener(_var -> shouldUpdate = true);
  }

  @Override
  public boolean startUp(Workflow _workflow, long _delay) {
    // Forces a build on the first execute, even if no input change was reported before it.
    shouldUpdate = true;
    return super.startUp(_workflow, _delay);
  }

  @Override
  public void execute(Workflow _workflow) {
    if (shouldUpdate) {

      StringBuilder result = new StringBuilder();
      for (int i = 0; i < inputArray.getElementCount(); i++) {
        result.append(inputArray.getElement(i));

        // The separator goes only between elements: [a, b, c] with "," gives a,b,c, and an empty
        // array gives an empty string.
        if (i < inputArray.getElementCount() - 1) {
          result.append(inputSeperator.get());
        }
      }

      outputResult.set(result.toString());
      shouldUpdate = false;
    }
    setDefaultOutputTrigger();

  }

}
