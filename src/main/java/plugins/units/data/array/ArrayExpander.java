package plugins.units.data.array;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.factory.PortFactory;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;

import java.util.ArrayList;

/**
 * A Unit that creates one output port per member of the incoming array.
 * The output ports are rebuilt whenever the input array changes.
 */
@UnitDoc(doc = "Dynamically generate output ports for all Array Members, optionally traversing down all hierarchies.")
@UnitPluginImpl(name = "Array Expander" , uid = 6167526637467976291L, version = "1.0")
public class ArrayExpander extends UnitPlugin
{
   protected static final long serialVersionUID = 6167526637467976291L;

   /** The port that receives the array whose members are expanded. */
   @PortDoc(doc = "Input Array")
   @ArrayPortParam(isInput = true, name = "Array", uid = "stru")
   public ArrayPort inputArray;

   /** The output members. */
   ArrayList<Port<?>> outputMembers = new ArrayList<>();

   /**
    * Instantiates a new array expander.
    */
   public ArrayExpander()
   {
      // The constructor argument is passed on to UnitPlugin unchanged.
      super(256);
   }

   /** (non-Javadoc).
    * @see com.toolsonair.core.workflow.model.UnitPlugin#getCategories()
    */
   @Override
   public UnitCategory[] getCategories()
   {
      return new UnitCategory[]
      { UnitCategory.DATA };
   }

   /** (non-Javadoc).
    * @see com.toolsonair.core.workflow.model.UnitPlugin#setupPorts()
    */
   @Override
   protected void setupPorts()
   {
      super.setupPorts();
      // Ports are rebuilt whenever the input array changes, not in execute, so the workflow shape
      // follows the array.
      setValueChangeListener(inputArray, (_port) ->
      {
         expand();
      });
   }

   /**
    * Expand.
    */
   private void expand()
   {
      Port<?> port;

      if(outputMembers == null)
         return;

      if(inputArray == null)
         return;

      int num_members = ((ArrayList<?>) inputArray.getValue()).size();

      // All existing outputs are removed first, so after this loop the size check below is always
      // true for a non-empty array.
      while(outputMembers.size() > 0)
      {
         port = outputMembers.remove(outputMembers.size() - 1);
         removeOutput(port);
      }

      if(outputMembers.size() < num_members)
      {
         // Each port is named by its index from 0; a three-element array gives ports 0, 1 and 2.
         for(int i = outputMembers.size(); i < num_members; i++)
         {
            Object element = ((ArrayList<?>) inputArray.getValue()).get(i);
            // A null element becomes an empty string, which still gives the port a type.
            if(element != null)
               port = PortFactory.createPortWithObject(element, this, "" + i, i);
            else
               port = PortFactory.createPortWithObject("", this, "" + i, i);

            // Output values persist, the same as the other array units here.
            port.setNoReset(true);

            outputMembers.add(port);
            addDynamicOutput(port);
         }
      }

      broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
   }

   /* (non-Javadoc)
    * @see com.toolsonair.core.workflow.model.UnitPlugin#execute(com.toolsonair.core.workflow.model.Workflow)
    */
   @Override
   public void execute(Workflow _workflow)
   {
      /*what is important about this unit happens in setup ports and expand - structural changes to the workflow*/
   }
}
