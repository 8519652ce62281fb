/*
 * Selects one element of the input array by the Index port and sends it on the Member output. The
 * output is marked no-reset in setupPorts and is reset by execute at the start of every run. An
 * index past the end therefore leaves the output reset and reports an error instead of firing the
 * output trigger.
 */
package plugins.units.data.array;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.ArrayList;

/**
 * A Unit for returning values from an array based on an index input.
 * 
 */
@UnitPluginImpl(name = "Array Index", uid = 3992944664732861532L, version = "1.0")
@UnitDoc(doc = "Gets an array value depending on the specified index.")
public class ArrayIndexUnit extends UnitPlugin
{
  /** The Constant serialVersionUID. */
  public static final long serialVersionUID = 3992944664732861532L;

  /** The input array. */
  @PortDoc(doc = "Input Array")
  @ArrayPortParam(isInput = true, name = "Input Array", uid = "iarr")
  public ArrayPort inputArray;

  /** The input index. */
  @PortDoc(doc = "Array Index")
  @IntegerPortParam(isInput = true, name = "Index", minimum = 0, uid = "iidx")
  public IntegerPort inputIndex;

  /** The output member. */
  @PortDoc(doc = "Member selected by Index")
  @AnyPortParam(isOutput = true, name = "Member", uid = "omem")
  public AnyPort outputMember;

  /**
   * Gets the categories.
   *
   * @return the categories
   */
  @Override
  public UnitCategory[] getCategories()
  {
    return new UnitCategory[]
    { UnitCategory.DATA };
  }

  /**
   * Setup ports.
   */
  @Override
  public void setupPorts()
  {
    outputMember.setNoReset(true);
  }

  /**
   * Execute.
   *
   * @param _workflow the _workflow
   */
  public void execute(Workflow _workflow)
  {
    outputMember.safeReset();
    // The Index port has a minimum of 0, so only the upper bound is checked. With a 3-element
    // array, indices 0 to 2 pass and 3 goes to the error branch.
    if(inputIndex.get() < ((ArrayList<?>) inputArray.getValue()).size())
    {
      outputMember.set(inputArray.getElement(inputIndex.get()));
      // The trigger fires only after a member has been set.
      setDefaultOutputTrigger();
    }
    else
    {
      // The message gives both values, for example "index out of bounds: 3 array size: 3", and no
      // output trigger fires on this path.
      this.error("index out of bounds: " + inputIndex.get() + " array size: " + ((ArrayList<?>) inputArray.getValue()).size());
    }
  }
}
