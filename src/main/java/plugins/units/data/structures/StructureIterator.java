/*
 * Steps through the members of a structure, writing each member, its key and its index to the
 * output ports and running the iterator body once per member. With Sync off, one execution walks
 * the whole structure and stops early on Break, on interrupt or when the workflow stops executing.
 * With Sync on, each incoming trigger emits the next member and, past the end, either wraps to the
 * first member (Loop) or stops. The Structure, Loop and Sync listeners reset the shared position
 * nextElement and the iterateNow flag that execute reads.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.builtin.IteratorUnitPlugin;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import javax.swing.SwingUtilities;

@UnitDoc(doc="Iterates through a structure. Can be looped.")
@UnitPluginImpl(name="Structure Iterator",
                version="1.0",
                uid=-6350276067713781770L,
                defaultInputTriggerName= "",
                defaultOutputTriggerName="Finished")
public class StructureIterator extends IteratorUnitPlugin implements Interruptible
{
	protected static final long serialVersionUID = -6350276067713781770L;
	@PortDoc(doc="Input Structure")
	@StructurePortParam(isInput=true, name="Structure", uid="stru")
	public StructurePort inputStructure;
	
	@PortDoc(doc="Enable for looped iteration")
	@BooleanPortParam(isInput = true, name="Loop", uid="loop")
	public BooleanPort inputLoop;
	
	@PortDoc(doc="Iterates with incoming Trigger (instead of iterating over the whole Structure)")
	@BooleanPortParam(isInput = true, name="Sync", uid="sync")
	public BooleanPort inputSync;
	
	@PortDoc(doc="Current Key")
	@StringPortParam(isOutput=true, name="Key", uid="ckey")
	public StringPort outputKey;
	
	@PortDoc(doc="Current Element")
	@AnyPortParam(isOutput=true, name="Element", uid="elem")
	public AnyPort outputCurrentElement;
	
	@PortDoc(doc="Current Element Index")
	@IntegerPortParam(isOutput=true, name="Element Index", uid="eidx")
	public IntegerPort outputElementIndex;
	
	@PortDoc(doc="Element Count")
	@IntegerPortParam(isOutput=true, name="Element Count", uid="ecnt")	
	public IntegerPort outputNumberOfElements;
	
	@PortDoc(doc="True when complete")
	@BooleanPortParam(isOutput=true, name="Complete", uid="comp")
	public BooleanPort outputComplete;
	
	private boolean iterateNow = false; // Init (iteration start)
	private boolean wasLooped = false; // Loop state remembered while Sync is disabled
	/**
	 * Index of the member the next step emits; in a full pass it moves in step with the loop
	 * counter, in Sync mode it moves once per trigger.
	 */
	private int nextElement = 0;
	
	/**
	 * Both flags are volatile, so a value set by Break or interrupt() on another thread is seen by
	 * the running loop; both are cleared at startUp and after each full pass.
	 */
	private volatile boolean breakRequested;
	private volatile boolean isInterrupted;
	
	@Override
	public UnitCategory[] getCategories() 
	{
		return new UnitCategory[] {UnitCategory.DATA};
	}

	
	public void setupPorts()
	{
		setValueChangeListener(inputStructure, _port -> structureChanged());
		setValueChangeListener(inputLoop, _port -> loopChanged());
		setValueChangeListener(inputSync, _port -> syncChanged());
	}
	

	@Override
	public boolean startUp(Workflow _workflow, long _delay) 
	{
		// Clears flags left from a previous run so the first pass is not cut short.
		breakRequested = false;
		isInterrupted = false;
		return super.startUp(_workflow, _delay);
	}

	
	@Override
	public void execute(Workflow _workflow)
	{
		// iterateNow is false before any non-empty structure has arrived and after a non-looped
		// Sync walk has passed its end; in that state each trigger only reports Complete.
		if (iterateNow)
		{
			outputComplete.safeReset();
			
			// Sync is read on every execution, so toggling it changes the mode of the next
			// trigger.
			if (inputSync.get() == false) // Iterate over the whole Structure
			{
				armIteratorBody();

				
				long cur_time = System.currentTimeMillis();
				// A full pass always starts at the first member, whatever position Sync mode left
				// behind.
				nextElement = 0;
				
				for (int i = 0; i < inputStructure.get().size() && !breakRequested && !isInterrupted; i++) 
				{
					// nextElement equals i here: both start at zero and rise together, because the
					// loop breaks instead of skipping an increment.
					outputElementIndex.set(nextElement);
					outputCurrentElement.set(inputStructure.get().getMemberAtIndex(i));
					outputKey.set(inputStructure.get().getKeyAtIndex(nextElement));

					triggerIteratorBody(_workflow);
					
					// The flags are checked again after the body, since the body may call Break or
					// the workflow may stop while it runs; the position then stays on the member
					// that was running.
					if (breakRequested || isInterrupted || ! _workflow.isExecuting())
						break;
					else
						nextElement++;
					
					// About every 100 ms the loop waits on the Swing event thread; a failed wait
					// is ignored and the loop goes on, unless the wait was interrupted.
					if (System.currentTimeMillis() - cur_time > 100)
					{
						try
						{
							SwingUtilities.invokeAndWait( () -> {Thread.yield();});
						}
						catch (Exception e)
						{
							// an interrupted wait ends the loop like interrupt(); the interrupt is raised again below
							isInterrupted |= e instanceof InterruptedException;
						}
						cur_time = System.currentTimeMillis();
					}
				}
				
				// Complete is set only when no early exit happened; e.g. a 5-member structure
				// broken during member 2 leaves nextElement at 2 and Complete unset.
				if (nextElement == inputStructure.get().size())
					outputComplete.set(true);
				
				// A Break only ends the pass it was given in.
				breakRequested = false;
				
				if (isInterrupted)
				{
					isInterrupted = false;
					Thread.currentThread().interrupt();
				}
				
				// The body is cleared before the default trigger, and that trigger fires only
				// while the workflow is still executing.
				clearIteratorBody();
				
				if (_workflow.isExecuting())
				{
					setDefaultOutputTrigger();
				}
			}
			else // Iterate with trigger
			{	
				// One member per trigger: e.g. with 3 members, triggers 1 to 3 emit indices 0 to 2
				// and trigger 4 takes the else branch.
				if (nextElement < inputStructure.size())
				{
					outputElementIndex.set(nextElement);
					outputCurrentElement.set(inputStructure.get().getMemberAtIndex(nextElement));					
					outputKey.set(inputStructure.get().getKeyAtIndex(nextElement));
					nextElement++;
					
					// Control goes to the iterator body for this member; the default output fires
					// only once the end is reached.
					setIteratorBody();						
				}
				else
				{
					// With Loop, the next trigger emits member 0 again; without it, iterateNow
					// turns off and later triggers only report Complete until an input change sets
					// it again.
					if (inputLoop.get()) // restart from beginning
						nextElement = 0;						
					else
						iterateNow = false;
					
					outputComplete.set(true);
					setDefaultOutputTrigger();
				}
			}
		}
		else
		{
			outputComplete.set(true);
			setDefaultOutputTrigger();
		}
	}
	
	
	@Override
	public void interrupt() 
	{
		isInterrupted = true;
	}
	
	
	private void structureChanged()
	{
		// Changes made before startUp are ignored.
		if (!isStartedUp())
			return;
		
		// An empty structure clears the element and sets Complete false, then true, so it ends
		// true; the position, the count and iterateNow are left as they were.
		if (inputStructure.get().size() == 0)
		{
			outputCurrentElement.set(null);
			outputComplete.set(false);
			outputComplete.set(true);				
		}
		else
		{
			// Any new non-empty structure restarts iteration from the first member on the next
			// trigger.
			iterateNow = inputStructure.get().size() > 0;			
			outputNumberOfElements.set(inputStructure.get().size());
			nextElement = 0;	
			outputComplete.set(false);					
		}
	}

	
	private void loopChanged()
	{
		if (!isStartedUp())
			return;
		
		// Loop is only kept while Sync is on; with Sync off it is forced back to false.
		if (inputSync.get() == false)
			inputLoop.set(false);
		else
		{
			// Changing Loop in Sync mode re-arms iteration and wraps a position past the end, so a
			// walk that had stopped resumes; the value is saved for the next Sync switch.
			iterateNow = true;		
			if (nextElement >= inputStructure.size())
				nextElement = 0;
		
			wasLooped = inputLoop.get();
		}
	}

	
	private void syncChanged()
	{
		if (!isStartedUp())
			return;
		
		// Switching Sync off saves Loop and clears it, and drops a Break given in Sync mode;
		// switching Sync on restores the saved value.
		if (inputSync.get() == false)
		{
			breakRequested = false;
			wasLooped = inputLoop.get();
			inputLoop.set(false);
			// As in loopChanged, a finished position wraps to zero and iteration is re-armed, so
			// the next trigger runs a full pass.
			if (nextElement >= inputStructure.size())
				nextElement = 0;
			iterateNow = true;
		}
		else
			inputLoop.set(wasLooped);
	}

	
	@ExposedUnitFunction(name="Break", uid="brea")
	public void breakForLoop(Unit _unit)
	{
		// Only the full-pass loop reads this flag; the default output of the unit that called
		// Break fires at once.
		breakRequested = true;		
		_unit.setDefaultOutputTrigger();
	}

}
