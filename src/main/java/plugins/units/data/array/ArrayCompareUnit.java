/*
 * Compares two input arrays by element equality and publishes three arrays: both inputs joined
 * together, the elements found in both, and the elements found in only one. execute walks Array 1
 * first, then Array 2. When Entry Order is set, an element present in both arrays counts as
 * matching only if its first index is the same in each. Each run builds fresh result lists and
 * sets them on the outputs before the default output trigger fires.
 */
package plugins.units.data.array;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;

import java.util.ArrayList;

/**
 * The Class ArrayCompareUnit.
 */
@UnitDoc(doc = "Compares two arrays on a content basis")
@UnitPluginImpl(name="Array Compare", uid = 1316914230064936329L, version = "1.0")
public class ArrayCompareUnit extends UnitPlugin 
{
	/** The Constant serialVersionUID. */
	protected static final long serialVersionUID = 1316914230064936329L;
	
	/** The input entry oder. */
	@PortDoc(doc = "Also compare the order of the entries in the lists. For a match element A has to be present in Array1 and Array2 at the same index.")
	@BooleanPortParam(isInput = true, name = "Entry Order", uid = "orde")
	public BooleanPort inputEntryOder;
	
	/** The input array 1. */
	@PortDoc(doc = "1st array to compare")
	@ArrayPortParam(isInput = true, name = "Array 1", uid = "arr1")
	public ArrayPort inputArray1;

	/** The input array 2. */
	@PortDoc(doc = "2nd array to compare")
	@ArrayPortParam(isInput = true, name = "Array 2", uid = "arr2")
	public ArrayPort inputArray2;

	/** The output total. */
	@PortDoc(doc = "Outputs all elements of the incoming Arrays.")
	@ArrayPortParam(isOutput = true, name = "All", uid = "tota")
	public ArrayPort outputTotal;

	/** The output matching. */
	@PortDoc(doc = "Outputs elements which match.")
	@ArrayPortParam(isOutput = true, name = "Matching", uid = "matc")
	public ArrayPort outputMatching;
	
	/** The output different. */
	@PortDoc(doc = "Outputs elements which differ.")
	@ArrayPortParam(isOutput = true, name = "Different" , uid = "diff")
	public ArrayPort outputDifferent;

	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#getCategories()
	 */
	public UnitCategory[] getCategories() { return new UnitCategory[]{UnitCategory.DATA};}

	/* (non-Javadoc)
	 * @see com.toolsonair.core.workflow.model.UnitPlugin#execute(com.toolsonair.core.workflow.model.Workflow)
	 */
	public void execute(Workflow _workflow)
	{		
		ArrayList<Object> total = new ArrayList<Object>();
		ArrayList<Object> matching = new ArrayList<Object>();
		ArrayList<Object> different = new ArrayList<Object>();
		
		// The joined list keeps duplicates: [a,b] and [b,c] give [a,b,b,c].
		total.addAll(inputArray1.get());
		total.addAll(inputArray2.get());
		
		for(Object array1val : inputArray1.get())
		{			
			// contains compares with equals, so an equal but distinct object counts as present.
			if(inputArray2.get().contains(array1val))
			{
				if(inputEntryOder.get())
				{
					// indexOf returns the first occurrence. With [x,y] and [y,x], x sits at 0 and
					// 1 and goes to different.
					if(inputArray1.get().indexOf(array1val) == inputArray2.get().indexOf(array1val))
						matching.add(array1val);
					else
						different.add(array1val);					
				}
				else
				{
					matching.add(array1val);
				}
			}
			else
			{
				// The first pass does not check for earlier copies, so a value repeated in Array 1
				// is added once per occurrence.
				different.add(array1val);
			}
		}

		// second pass over array 2, skipping entries already recorded
		for(Object array2val : inputArray2.get())
		{			
			if(inputArray1.get().contains(array2val))
			{
				if(inputEntryOder.get())
				{
					if(inputArray1.get().indexOf(array2val) == inputArray2.get().indexOf(array2val))
					{
						// The contains check stops the second pass from re-adding a value the
						// first pass already put in this list.
						if(!matching.contains(array2val))
							matching.add(array2val);
					}
					else
						if(!different.contains(array2val))
							different.add(array2val);	
				}
				else
					if(!matching.contains(array2val))
						matching.add(array2val);
			}
			else
			{
				// Values found only in Array 2 are appended after the values found only in Array
				// 1.
				if(!different.contains(array2val))
					different.add(array2val);
			}
		}
		
		outputTotal.set(total);
		outputMatching.set(matching);
		outputDifferent.set(different);		
				
		setDefaultOutputTrigger();
	}

}
