/*
 * Lowercases the input string, publishes it on the output port, then sets the default output
 * trigger.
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

import java.io.Serializable;

@UnitDoc(doc = "Outputs the input String in lowercase.")
@UnitPluginImpl(name = "String To lowercase", uid = -2066303583621456866L, version = "1.0")
public class StringToLowerCase extends UnitPlugin implements Serializable {

  /**
   * Uses the same number as the uid in the plugin annotation, as the other units here do.
   */
  protected static final long serialVersionUID = -2066303583621456866L;

  @PortDoc(doc = "Input String.")
  @StringPortParam(name = "Input", uid = "stri", isInput = true)
  public StringPort inputString;

  @PortDoc(doc = "String in lowercase.")
  @StringPortParam(name = "output", uid = "stro", isOutput = true)
  public StringPort outputString;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING };
  }

  @Override
  public void execute(Workflow _workflow) {

    outputString.set(inputString.get().toLowerCase());
    setDefaultOutputTrigger();
  }

}
