/*
 * Rewrites the input string by replacing every match of a regular expression with a replacement
 * text, then publishes the result. The find port is labelled RegEx and its text is passed to
 * String.replaceAll unchanged, so it is always read as a pattern.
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

@UnitPluginImpl(
    name = "String Replace",
    uid = 4045859443145349567L,
    version = "1.0")
@UnitDoc(
    doc = "Replaces a string inside of a string.")
public class StringReplaceUnit extends UnitPlugin {
  public static final long serialVersionUID = 4045859443145349567L;

  @PortDoc(doc = "String")
  @StringPortParam(name = "String", uid = "istr", isInput = true)
  public StringPort inputString;

  @PortDoc(doc = "Find String")
  @StringPortParam(name = "RegEx", uid = "ifin", isInput = true)
  public StringPort inputStringFind;

  @PortDoc(doc = "Replace String")
  @StringPortParam(name = "Replace", uid = "irpl", isInput = true)
  public StringPort inputStringReplace;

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
    // Regex rules apply on both sides. Find "." on "a.b" with replace "-" yields "---", because
    // "." matches any character. In the replacement, "$1" is read as a group reference and a
    // backslash as an escape. An invalid pattern throws PatternSyntaxException.
    outputString.set(inputString.get().replaceAll(inputStringFind.get(), inputStringReplace.get()));
    setDefaultOutputTrigger();
  }
}
