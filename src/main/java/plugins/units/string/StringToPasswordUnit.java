/*
 * Copies an ordinary string input into a password-flagged output port, so plain text can feed
 * units whose inputs expect a password port. It is the reverse of PasswordToStringUnit and shares
 * its port uids with the roles swapped.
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
    doc = "Converts a regular string into a password-string. Allows feeding Password Ports with regular strings.")
@UnitPluginImpl(name = "String to Password", uid = 64691039934939892L, version = "1.0")
public class StringToPasswordUnit extends UnitPlugin {
  protected static final long serialVersionUID = 64691039934939892L;

  @StringPortParam(name = "Input", uid = "_inp", isInput = true)
  public StringPort intputString;

  @StringPortParam(name = "Password", uid = "_pwd", isOutput = true, isPassword = true)
  public StringPort outputPassword;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  public void execute(Workflow _workflow) {
    // setValueFrom moves the value between ports directly, and the trigger is set only after the
    // password port holds it.
    outputPassword.setValueFrom(intputString);
    setDefaultOutputTrigger();
  }

}
