/*
 * Emits the elements of an incoming array one at a time. With Sync off, a single execute call runs
 * through the array and triggers the iterator body once per element; with Sync on, each execute
 * call emits one element. Port listeners set up in setupPorts reset or re-arm the shared cursor
 * nextElement and the iterateNow flag whenever the array, Loop or Sync changes, and execute reads
 * both. Break and interrupt() only raise volatile flags, which the async loop checks around each
 * body trigger; startUp clears those flags before each run.
 */
package plugins.units.data.array;

import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.builtin.IteratorUnitPlugin;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Unit to iterate through an array list and output the elements one by one.
 * 
 */
@UnitDoc(doc = "Iterates through an incoming Array and outputs the Array elements as Strings.")
@UnitPluginImpl(name = "Array Iterator", version = "1.0", uid = -5900494182353556220L, defaultInputTriggerName = "", defaultOutputTriggerName = "Completed")
public class ArrayIteratorUnit extends IteratorUnitPlugin implements Interruptible {
	protected static final long serialVersionUID = -5900494182353556220L;
	@PortDoc(doc = "Input Array")
	@ArrayPortParam(isInput = true, name = "Input Array", uid = "iarr")
	public ArrayPort inputArray;
	@PortDoc(doc = "Enable for looped iteration")
	@BooleanPortParam(isInput = true, name = "Loop", uid = "loop")
	public BooleanPort inputLoop;
	@PortDoc(doc = "Iterates with incoming Trigger (instead of iterating over the whole Array)")
	@BooleanPortParam(isInput = true, name = "Sync", uid = "sync")
	public BooleanPort inputSync;
	@PortDoc(doc = "Element Count")
	@IntegerPortParam(isOutput = true, name = "Element Count", uid = "ecnt")
	public IntegerPort outputNumberOfElements;
	@PortDoc(doc = "Element Index")
	@IntegerPortParam(isOutput = true, name = "Element Index", uid = "eidx")
	public IntegerPort outputElementIndex;
	@PortDoc(doc = "Current Element(s)")
	@AnyPortParam(isOutput = true, name = "Element", uid = "elem")
	public AnyPort outputCurrentElement;
	@PortDoc(doc = "True when iteration is done")
	@BooleanPortParam(isOutput = true, name = "Complete", uid = "comp")
	public BooleanPort outputComplete;

	/**
	 * Set once a non-empty array arrives or Loop or Sync changes; while false, execute only
	 * reports completion. It is cleared when a non-looping sync run reaches the end.
	 */
	private boolean iterateNow = false;

	/**
	 * Holds the Loop setting saved when Sync is switched off, because async mode forces Loop to
	 * false; it is restored when Sync comes back on.
	 */
	private boolean wasLooped;

	/**
	 * Index of the next element to emit, shared by the listeners and both execute modes. It equals
	 * the array size once a run has gone through every element.
	 */
	private int nextElement;

	/**
	 * Written by Break and interrupt(), possibly from other threads, and read between elements of
	 * the async loop, hence volatile.
	 */
	private volatile boolean breakRequested;
	private volatile boolean isInterrupted;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void setupPorts() {
		setValueChangeListener(inputArray, _port -> {
			nextElement = 0;
			// An empty array completes at once with a null element and leaves iterateNow
			// unchanged.
			if (inputArray.getElementCount() == 0) {
				outputCurrentElement.set(null);
				outputComplete.set(false);
				outputComplete.set(true);
			} else {
				iterateNow = inputArray.getElementCount() > 0;
				outputNumberOfElements.set(inputArray.getElementCount());
				outputComplete.set(false);
			}
		});

		setValueChangeListener(inputLoop, _port -> {
			// Loop has no effect in async mode, so it is forced back to false there. In sync mode,
			// changing it re-arms iteration and rewinds an exhausted cursor.
			if (!inputSync.get()) {
				inputLoop.set(false);
			} else {
				iterateNow = true;
				if (nextElement >= inputArray.getElementCount()) {
					nextElement = 0;
				}
				wasLooped = inputLoop.get();
			}
		});

		setValueChangeListener(inputSync, _port -> {
			// Leaving sync saves the loop setting before clearing it, because async iteration
			// always runs the whole array once; a Break given in sync mode is dropped.
			if (!inputSync.get()) {
				breakRequested = false;
				wasLooped = inputLoop.get();
				inputLoop.set(false);
				if (nextElement >= inputArray.getElementCount()) {
					nextElement = 0;
				}
				iterateNow = true;
			} else {
				inputLoop.set(wasLooped);
			}
		});
	}

	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		// Clears flags left by a Break or interrupt of an earlier run so they cannot stop this
		// one.
		breakRequested = false;
		isInterrupted = false;
		return super.startUp(_workflow, _delay);
	}

	@Override
	public void execute(Workflow _workflow) {
		if (iterateNow) {
			outputComplete.safeReset();
			if (!inputSync.get()) {
				// Asynchronous Iteration: Trigger all Elements immediately
				armIteratorBody();
				long cur_time = System.currentTimeMillis();
				nextElement = 0;
				// Iterates the list itself rather than by index; nextElement only counts elements
				// whose body trigger finished without a stop.
				for (Object obj : (ArrayList<Object>) inputArray.getValue()) {
					if (breakRequested || isInterrupted) {
						break;
					}
					outputElementIndex.set(nextElement);
					outputCurrentElement.set(obj);
					triggerIteratorBody(_workflow);
					// if workflow was interrupted...
					if (breakRequested || isInterrupted || !_workflow.isExecuting()) {
						break;
					}
					nextElement++;
					// After more than 100 ms of work, blocks until the Swing event thread has run
					// a small task, giving it a turn before the loop continues, then restarts the
					// timer.
					if (System.currentTimeMillis() - cur_time > 100) {
						try {
							SwingUtilities.invokeAndWait(() -> {
								Thread.yield();
							});
						} catch (Exception e) {
							// An interrupted wait ends the loop like interrupt(); the interrupt is
							// raised again below.
							isInterrupted |= e instanceof InterruptedException;
						}
						cur_time = System.currentTimeMillis();
					}
				} // for: Array
				// Complete is raised only when no stop cut the loop short. With three elements and
				// a Break during the second, nextElement stays 1 and Complete is not raised.
				if (nextElement == inputArray.get().size()) {
					outputComplete.set(true);
				}
				// A Break counts only for the run it stopped, and a recorded interrupt is raised
				// again on this thread after the loop.
				breakRequested = false;
				if (isInterrupted) {
					isInterrupted = false;
					Thread.currentThread().interrupt();
				}
				clearIteratorBody();
				if (_workflow.isExecuting())
					setDefaultOutputTrigger();
			} else {
				// Synchronous output triggers one Element to be processed by the next nodes in
				// the workflow / in the loop
				if (nextElement < inputArray.getElementCount()) {
					// Each call emits one element. With [a, b], the first call emits a at index 0,
					// the second emits b at index 1, and the third finds the cursor at 2 and
					// signals completion.
					outputElementIndex.set(nextElement);
					outputCurrentElement.set(inputArray.getElement(nextElement));
					nextElement++;
					setIteratorBody();
				} else {
					// With Loop on, the cursor wraps so the next call starts at a again; otherwise
					// iterateNow is cleared and later calls only report completion.
					if (inputLoop.get()) {
						nextElement = 0;
					} else {
						iterateNow = false;
					}
					outputComplete.set(true);
					setDefaultOutputTrigger();
				}
			} // inputSync
		} else {
			// No Iteration will occur when there are no input elements; success
			outputComplete.set(true);
			setDefaultOutputTrigger();
		}
	}

	@Override
	public void interrupt() {
		// Only records the request; the async loop stops at its next check and re-raises the
		// interrupt on its own thread.
		isInterrupted = true;
	}

	@ExposedUnitFunction(name = "Break", uid = "brea")
	public void breakForLoop(Unit _unit) {
		// Checked before and after each body trigger in async mode. The default output trigger
		// that fires belongs to the calling unit.
		breakRequested = true;
		_unit.setDefaultOutputTrigger();
	}

}
