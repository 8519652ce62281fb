package plugins.units.data.array;

import com.toolsonair.core.app.events.IDialogCallback;
import com.toolsonair.core.app.events.OnCoreDialogRequestEvent;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.ArrayList;

/**
 * A Unit for creating arrays from any number of string input ports.
 * The resulting array will always have size inputNumValues - inputs are added and
 * removed according to the number of values input.
 */
@UnitPluginImpl(name = "String Array Create", version = "1.0", uid = 7610807447852533457L)
@UnitDoc(doc = "Dynamically creates two or more input ports and creates a composite array output.")
public class ArrayCreateStringUnit extends UnitPlugin implements IDialogCallback
{
   /** The Constant serialVersionUID. */
   protected static final long serialVersionUID = 7610807447852533457L;

   /** The Constant MIN_VALUES. */
   private static final int MIN_VALUES = 1;

   /** The input num values. */
   @PortDoc(doc = "Number of input Values")
   @IntegerPortParam(isInput = true, name = "# Values", uid = "nval", value = 2, minimum = MIN_VALUES)
   public IntegerPort inputNumValues;

   /** The output array. */
   @PortDoc(doc = "Resulting Array")
   @ArrayPortParam(isOutput = true, name = "Result", uid = "oarr")
   public ArrayPort outputArray;

   /** The input values. */
   private ArrayList<StringPort> inputValues;

   /** The should update num ports. */
   private boolean shouldUpdateNumPorts = true;

   /** The last num value. */
   private int lastNumValue = 0;

   /** The should update. */
   private boolean shouldUpdate;

   /* (non-Javadoc)
    * @see com.toolsonair.core.workflow.model.UnitPlugin#getCategories()
    */
   @Override
   public UnitCategory[] getCategories()
   {
      return new UnitCategory[]
      {
         UnitCategory.DATA };
   }

   /* (non-Javadoc)
    * @see com.toolsonair.core.workflow.model.UnitPlugin#setupPorts()
    */
   @Override
   public void setupPorts()
   {
      // The list is created here rather than at declaration, so rebuildInputs below must not run
      // before setupPorts.
      inputValues = new ArrayList<StringPort>();
      // program should interpret this as a constant
      outputArray.setNoReset(true);

      // Any input change marks the output stale, including changes to the count itself.
      setInputValueChangeListener(_var -> shouldUpdate = true);

      setValueChangeListener(inputNumValues, (_port) ->
      {
         // Reset before the warning so an earlier NO does not block this change; dialogCallback
         // may clear it again before the check below.
         shouldUpdateNumPorts = true;
         // The warning is skipped when the value equals lastNumValue, so restoring the old value
         // does not ask again.
         if(inputNumValues.get() > 100 && inputNumValues.get() != lastNumValue)
            this.requestDefaultInputWarning(this);

         if(shouldUpdateNumPorts)
         {
            rebuildInputs();
            lastNumValue = inputNumValues.get();
         }
         else
         {
            // Putting the old count back fires this listener again, which then finds no size
            // change and leaves the ports as they are.
            inputNumValues.set(lastNumValue);
         }
      });
      rebuildInputs();
      lastNumValue = inputNumValues.get();
   }

   /* (non-Javadoc)
    * @see com.toolsonair.core.workflow.model.UnitPlugin#startUp(com.toolsonair.core.workflow.model.Workflow, long)
    */
   @Override
   public boolean startUp(Workflow _workflow, long _delay)
   {
      // Forces the first execute after start to build the array, since shouldUpdate starts out
      // false.
      shouldUpdate = true;

      return super.startUp(_workflow, _delay);
   }

   /* (non-Javadoc)
    * @see com.toolsonair.core.workflow.model.UnitPlugin#execute(com.toolsonair.core.workflow.model.Workflow)
    */
   @Override
   public void execute(Workflow _workflow)
   {
      // shouldUpdate is never cleared here, so once set the array is rebuilt on every later
      // execute.
      if(shouldUpdate)
      {
         ArrayList<Object> result = new ArrayList<Object>();
         inputValues.forEach(_stringPort -> result.add(_stringPort.get()));
         outputArray.setArrayValue(result);
      }
      setDefaultOutputTrigger();
   }

   /**
    * Dialog callback.
    *
    * @param _status the _status
    */
   @Override
   public void dialogCallback(OnCoreDialogRequestEvent.DialogResult _status)
   {
      if(_status != OnCoreDialogRequestEvent.DialogResult.YES)
         shouldUpdateNumPorts = false;
   }

   /**
    * Builds/destroys inputs if the desired number of inputs is different from
    * the current number of inputs.
    *
    * @return true, if inputs were changed in this method
    */
   private boolean rebuildInputs()
   {
      int num_vals = inputNumValues.get();

      if(num_vals == inputValues.size())
         return false;

      if(num_vals > inputValues.size())
      {
         int ns = inputNumValues.get();
         ArrayList<Port<?>> portsToAdd = new ArrayList<Port<?>>();
         // Ports are numbered from 1 after the existing ones; going from 2 to 4 adds Value #3 and
         // #4.
         for(int i = inputValues.size() + 1; i <= ns; i++)
         {
            StringPort port = new StringPort(this, "Value #" + i, i);
            inputValues.add(port);
            setValueChangeListener(port, _port -> shouldUpdate = true);
            portsToAdd.add(port);
         }
         addDynamicInput(portsToAdd);
      }
      else
      {
         int ns = inputNumValues.get();
         ArrayList<Port<?>> portsToRemove = new ArrayList<Port<?>>();
         // Removes from the end so the remaining ports keep their numbers and positions in the
         // array.
         for(int i = inputValues.size(); i > ns; i--)
         {
            StringPort port = inputValues.remove(inputValues.size() - 1);
            portsToRemove.add(port);
         }
         removeInput(portsToRemove);
      }

      // Unlike the Any variant this does not set shouldUpdate itself; it relies on the listener
      // set in setupPorts.
      broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
      return true;
   }
}
