/*
 * Reports the length of the input string on an integer output port, then sets the default output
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
    name = "String Length",
    uid = 118717707641745693L,
    version = "1.0")
@UnitDoc(
    doc = "Outputs the length of a string.")
public class StringLengthUnit extends UnitPlugin {
  public static final long serialVersionUID = 118717707641745693L;

  @PortDoc(doc = "Input String")
  @StringPortParam(name = "String", uid = "istr", isInput = true)
  public StringPort inputString;

  @PortDoc(doc = "Length of String")
  @IntegerPortParam(name = "Length", uid = "olen", isOutput = true)
  public IntegerPort outputLength;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  public void setupPorts() {
    // The output is flagged no-reset, as in the other string units that publish computed results.
    outputLength.setNoReset(true);
  }

  @Override
  public void execute(Workflow _workflow) {
    // String.length counts UTF-16 code units, not visible characters. An empty string gives 0 and
    // "héllo" gives 5, but a character outside the Basic Multilingual Plane, such as many emoji,
    // adds 2.
    outputLength.set(inputString.get().length());
    setDefaultOutputTrigger();
  }

}
