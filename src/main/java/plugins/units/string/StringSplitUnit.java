/*
 * Splits the input string on a regular-expression separator and publishes the pieces as an array.
 * execute handles three cases: an empty input clears the output array, an empty separator yields a
 * one-element array holding the whole string, and any other separator lets String.split produce
 * the elements. Each path ends by setting the default output trigger.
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

import java.util.ArrayList;
import java.util.Arrays;

@UnitPluginImpl(name = "String Split", uid = 8570332150224458895L, version = "1.0")
@UnitDoc(
    doc = "Splits an incoming String based on a regular expression. Outputs the result as an Array.")
public class StringSplitUnit extends UnitPlugin {
  protected static final long serialVersionUID = 8570332150224458895L;

  @PortDoc(doc = "String to split")
  @StringPortParam(name = "String", uid = "istr", isInput = true)
  public StringPort inputString;

  @PortDoc(doc = "Separator (regex)")
  @StringPortParam(name = "Seperator", uid = "isep", isInput = true)
  public StringPort inputSeperator;

  @PortDoc(doc = "Splitted String as Array")
  @ArrayPortParam(name = "Result", uid = "oarr", isOutput = true)
  public ArrayPort outputArray;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  public void setupPorts() {
    outputArray.setNoReset(true);
  }

  @Override
  public void execute(Workflow _workflow) {
    if (inputString.get().isEmpty()) {
      // Resets only when there is something to clear, and the trigger is still set afterwards so
      // downstream units run.
      if (!outputArray.get().isEmpty())
        outputArray.reset();

      setDefaultOutputTrigger();
      return;
    }

    ArrayList<Object> arr = new ArrayList<>();
    if (!inputSeperator.get().isEmpty()) {
      // The separator is a pattern: "a|b" split on "|" gives [a, |, b]. Trailing empty pieces are
      // dropped, so "a,b,," split on "," gives [a, b].
      arr.addAll(Arrays.asList(inputString.get().split(inputSeperator.get())));
    } else
      arr.add(inputString.get());

    outputArray.setArrayValue(arr);

    setDefaultOutputTrigger();
  }
}
