/*
 * Logs every element of the input array through the logging method chosen by the Level port, then
 * fires the default output trigger. The Level choices come from Logging.levelNames, and execute
 * maps the selected index to a method with a switch.
 */
package plugins.units.core;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;

@UnitDoc(doc = "Prints the content of an array.")
@UnitPluginImpl(name = "Print Array", uid = 5033987307270283931L, version = "1.0")
public class ArrayPrinterUnit extends UnitPlugin {

  protected static final long serialVersionUID = 5033987307270283931L;

  @PortDoc(doc = "Input Array, each element will be logged.")
  @ArrayPortParam(name = "Array", uid = "_arr", isInput = true)
  public ArrayPort inputArray;

  @PortDoc(doc = "Log level")
  @IndexPortParam(name = "Level", uid = "levl", isInput = true)
  public IndexPort inputLevel;

  @Override
  protected void setupPorts() {
    // The selected item's index is what execute switches on.
    inputLevel.setItems(Logging.levelNames);
  }

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.DATA};
  }

  @Override
  public void execute(Workflow _workflow) {
    // Each element is logged through its toString; an element that is null makes that call throw
    // NullPointerException.
    switch (inputLevel.get()) {
      case 0:
        inputArray.get().forEach(_o -> info(_o.toString()));
        break;
      case 1:
        inputArray.get().forEach(_o -> debug(_o.toString()));
        break;
      case 2:
        inputArray.get().forEach(_o -> warn(_o.toString()));
        break;
      case 3:
        inputArray.get().forEach(_o -> error(_o.toString()));
        break;
      case 4:
        inputArray.get().forEach(_o -> fatal(_o.toString()));
        break;
      case 5:
        inputArray.get().forEach(_o -> trace(_o.toString()));
        break;
      // An index outside 0 to 5 logs one fatal message instead of the elements.
      default:
        fatal("bad level: " + inputLevel.get());
        break;
    }
    // Reached after every case, so the trigger fires even for an unknown level.
    setDefaultOutputTrigger();
  }
}
