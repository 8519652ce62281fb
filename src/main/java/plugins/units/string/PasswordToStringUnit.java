/*
 * Copies the value of a password-flagged input port into an ordinary string output port, so a
 * hidden value can be read by units that expect plain strings. It is the reverse of
 * StringToPasswordUnit and uses the same two port uids with their roles swapped.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitDoc(
    doc = "Converts a password string into a regular string. Allows reading Password Ports. Take care not to disclose your passwords!")
@UnitPluginImpl(name = "Password to String", uid = -8624697962165587094L, version = "1.0")
public class PasswordToStringUnit extends UnitPlugin {
  protected static final long serialVersionUID = -8624697962165587094L;

  @StringPortParam(name = "Password", uid = "_inp", isInput = true, isPassword = true)
  public StringPort inputPassword;

  @StringPortParam(name = "Output", uid = "_pwd", isOutput = true)
  public StringPort outputString;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  public void execute(Workflow _workflow) {
    // The value moves from port to port without a get call, and the default output trigger is set
    // only after the output holds it.
    outputString.setValueFrom(inputPassword);
    setDefaultOutputTrigger();
  }

}
