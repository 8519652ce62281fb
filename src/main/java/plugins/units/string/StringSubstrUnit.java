/*
 * Cuts a substring out of the input using a start and an end index, where negative values count
 * back from the end of the string. execute normalises both indexes and checks them against the
 * length and against each other. It then either publishes the substring and sets the trigger, or
 * reports an error and returns. An empty input string is skipped entirely, with no output and no
 * trigger.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitPluginImpl(
    name = "String Substring",
    uid = -3788613775229585883L,
    version = "1.0")
@UnitDoc(
    doc = "Creates a substring from a string.")
public class StringSubstrUnit extends UnitPlugin {
  public static final long serialVersionUID = -3788613775229585883L;

  @PortDoc(doc = "String")
  @StringPortParam(name = "String", uid = "istr", isInput = true)
  public StringPort inputString;

  @PortDoc(doc = "Start Index")
  @IntegerPortParam(name = "Start", uid = "ista", value = 0, isInput = true)
  public IntegerPort inputStart;

  @PortDoc(doc = "End Index")
  @IntegerPortParam(name = "End", uid = "iend", value = -1, isInput = true)
  public IntegerPort inputEnd;

  @PortDoc(doc = "Resulting String")
  @StringPortParam(name = "Result", uid = "ostr", isOutput = true)
  public StringPort outputString;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  public void setupPorts() {
    outputString.setNoReset(true);
  }

  @Override
  public void execute(Workflow _workflow) {

    if (!inputString.get().isEmpty()) {
      int stringLength = inputString.get().length();

      int start = inputStart.get();
      // Adds the length until the index is non-negative: for length 5, start -2 becomes 3, and -7
      // also becomes 3 after two passes.
      while (start < 0)
        start = stringLength + start;

      if (start >= stringLength) {
        error("start-index too big: " + start + " >= " + stringLength);
        return;
      }

      int end = inputEnd.get();
      // The extra 1 makes -1 mean the end of the string. For length 5, -1 becomes 5 and -2 becomes
      // 4, so the default of -1 keeps the text up to and including its last character.
      while (end < 0)
        end = stringLength + end + 1;

      if (end > stringLength) {
        error("end-index bigger than length of string: " + end + " > " + stringLength);
        return;
      } else if (start > end) {
        error("start-index bigger than end-index: " + start + " > " + end);
        return;
      }

      outputString.set(inputString.get().substring(start, end));
      setDefaultOutputTrigger();
    }

  }

}
