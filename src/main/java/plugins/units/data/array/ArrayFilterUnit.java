package plugins.units.data.array;

import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.ArrayList;

/**
 * The Class ArrayFilterUnit.
 */
@UnitDoc(doc = "Compares an incoming array with the last array, outputting the elements added and removed.")
@UnitPluginImpl(name="Array Filter", uid = 7611807447852533457L, version = "1.0")
public class ArrayFilterUnit extends UnitPlugin 
{
	/** The Constant serialVersionUID. */
	protected static final long serialVersionUID = 7611807447852533457L;

	/** The input array. */
	@PortDoc(doc = "Input Array")
	@ArrayPortParam(isInput = true, name = "Input Array", uid = "iarr")
	public ArrayPort inputArray;

	/** The output array added. */
	@PortDoc(doc = "Array with added values")
	@ArrayPortParam(isOutput = true, name = "Added", uid = "oara")
	public ArrayPort outputArrayAdded;

	/** The output array removed. */
	@PortDoc(doc = "Array with removed values")
	@ArrayPortParam(isOutput = true, name = "Removed", uid = "oarr")
	public ArrayPort outputArrayRemoved;

	/** The current state. */
	private final ArrayList<Object> currentState = new ArrayList<>(); 
		


	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#getCategories()
	 */
	public UnitCategory[] getCategories() { return new UnitCategory[]{UnitCategory.DATA};}
	
	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#setupPorts()
	 */
	@Override
	public void setupPorts()
	{
		outputArrayAdded.setNoReset(true);
		outputArrayRemoved.setNoReset(true);
	}
	
	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#execute(com.toolsonair.core.workflow.model.Workflow)
	 */
	@SuppressWarnings("unchecked")
	public void execute(Workflow _workflow) 
	{
		filterArray((ArrayList<Object>) inputArray.getValue());
		setDefaultOutputTrigger();
	}

	/**
	 * Filter array.
	 *
	 * @param _arr the _arr
	 */
	void filterArray(ArrayList<Object> _arr)
	{		
		ArrayList<Object> added = new ArrayList<>();
		ArrayList<Object> removed = new ArrayList<>();
				
		// Contains uses equals, so an equal element already held counts as present and is not
		// reported as added.
		for(Object obj : _arr)
		{
			if(!currentState.contains(obj))
				added.add(obj);
		}
		
		// Compares against the state before this run; added and removed are worked out before
		// currentState changes.
		for(Object obj : currentState)
		{
			if(!_arr.contains(obj))
				removed.add(obj);
		}
		
		// removeAll drops every equal entry, so duplicates within currentState all go at once.
		currentState.addAll(added);
		currentState.removeAll(removed);
		
		// Both outputs are set every run; an unchanged array gives two empty lists.
		outputArrayAdded.setArrayValue(added);
		outputArrayRemoved.setArrayValue(removed);
	}
	
	/**
	 * Clear func.
	 *
	 * @param _unit the _unit
	 */
	@ExposedUnitFunction(name = "Clear", uid = "cler")
	public void clearFunc(Unit _unit)
	{
		// After clearing, the next input reports all its elements as added.
		currentState.clear();
		_unit.setDefaultOutputTrigger();
	}
	
	/**
	 * Sets the initial array func.
	 *
	 * @param _unit the _unit
	 * @param _array the _array
	 */
	@ExposedUnitFunction(name = "Set initial Array", uid ="init")
	public void setInitialArrayFunc(Unit _unit, @ArrayPortParam(name = "Array", uid = "iarr") ArrayList<Object> _array)
	{
		currentState.clear();
		// Seeds the state without output, so the next run only reports differences from this
		// array.
		currentState.addAll(_array);
		_unit.setDefaultOutputTrigger();
	}
	
	/**
	 * Adds the to initial array func.
	 *
	 * @param _unit the _unit
	 * @param _array the _array
	 */
	@ExposedUnitFunction(name = "Add to internal Array", uid ="aini")
	public void addToInitialArrayFunc(Unit _unit, @ArrayPortParam(name = "Array", uid = "iarr") ArrayList<Object> _array)
	{
		// Entries added this way may duplicate existing ones; removeAll later clears them
		// together.
		currentState.addAll(_array);
		_unit.setDefaultOutputTrigger();
	}
	/**
	 * Removes the from initial array func.
	 *
	 * @param _unit the _unit
	 * @param _array the _array
	 */
	@ExposedUnitFunction(name = "Remove from internal Array", uid ="rini")
	public void removeFromInitialArrayFunc(Unit _unit, @ArrayPortParam(name = "Array", uid = "iarr") ArrayList<Object> _array)
	{
		currentState.removeAll(_array);
		_unit.setDefaultOutputTrigger();
	}
}
