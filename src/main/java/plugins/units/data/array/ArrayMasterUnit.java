/*
 * Keeps one list in the field array for the life of the unit and reads or changes it only through
 * exposed functions; execute does nothing. Clear, Add, Remove, Add All, Remove All, Insert, Swap
 * and Rotate write the list to the Array output after changing it. Functions that can succeed or
 * fail report the outcome both on a Boolean port of the calling unit and by choosing its success
 * or fail trigger. Port lookups use the uids declared in each function's annotations, and a
 * missing port ends the call before the list is touched.
 */
package plugins.units.data.array;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An unit for creating a dummy array, which can be interacted with via exposed unit calls.
 *
 */
@UnitDoc(doc = "Array Unit which provides several Exposed Functions to work with Arrays.")
@UnitPluginImpl(name = "Array", uid = 3278401160950431419L, version = "1.0")
public class ArrayMasterUnit extends UnitPlugin {
	protected static final long serialVersionUID = 3278401160950431419L;
	@PortDoc(doc = "Resulting Array.")
	@ArrayPortParam(isOutput = true, name = "Array", uid = "_arr")
	public ArrayPort outputArray;

	/**
	 * The single list that every exposed function reads or changes; outputArray.set is handed this
	 * same instance each time.
	 */
	ArrayList<Object> array = new ArrayList<Object>();

	public ArrayMasterUnit() {
		super(256);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	/**
	 * Nothing happens on a normal trigger; the list is only read or changed through the exposed
	 * functions.
	 */
	@Override
	public void execute(Workflow _workflow) {
	}

	@ExposedUnitFunction(name = "Clear", uid = "_clr")
	public void clearFunc(Unit _unit) {
		array.clear();
		outputArray.set(array);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Get Array", uid = "gtar")
	@ArrayPortParam(name = "Array", uid = "arra")
	public void getArrayFunc(Unit _unit) {
		Port<?> arrP = _unit.getPortWithId("arra");
		if (arrP == null) {
			fatal("could not get Array output port");
			return;
		}
		// Hands the current list to the calling unit's Array port without changing the list or
		// this unit's own output.
		arrP.setArrayValue(array);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Get Size", uid = "size")
	@IntegerPortParam(name = "Size", uid = "arsz")
	public void arraySizeFunc(Unit _unit) {
		Port<?> outputSize = _unit.getPortWithId("arsz");
		if (outputSize == null) {
			fatal("could not get Size output port");
			return;
		}
		outputSize.setIntValue(array.size());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(
			name = "Contains",
			uid = "cont",
			defaultOutputTriggerName = "Contained",
			defaultFailTriggerName = "!Contained")
	@BooleanPortParam(name = "Result", uid = "resu")
	public void containsFunc(Unit _unit, @AnyPortParam(name = "Element", uid = "_elm") Object _elm) {
		Port<?> outputResult = _unit.getPortWithId("resu");
		if (outputResult == null) {
			fatal("could not get Result output port");
			return;
		}
		boolean contained;
		// Uses equals, so a different object with equal content counts as contained, and a null
		// element matches a stored null.
		contained = array.contains(_elm);
		outputResult.setBooleanValue(contained);
		_unit.setDefaultTrigger(contained);
	}

	@ExposedUnitFunction(
			name = "Add",
			uid = "_add",
			defaultOutputTriggerName = "Added",
			defaultFailTriggerName = "Skipped")
	@BooleanPortParam(name = "Added", uid = "addd")
	public void addFunc(
			Unit _unit,
			@AnyPortParam(name = "Element", uid = "_elm") Object _elm,
			@BooleanPortParam(name = "Add if not contained", uid = "nncn") boolean _onlyNon) {
		Port<?> outputAdded = _unit.getPortWithId("addd");
		if (outputAdded == null) {
			fatal("could not get Added output port");
			return;
		}
		boolean added = true;
		// With the flag set, duplicates are refused: adding x to [x, y] leaves the list unchanged,
		// writes false and fires Skipped. Without the flag, duplicates and nulls are appended.
		if (_onlyNon) {
			if (!array.contains(_elm)) {
				array.add(_elm);
			} else {
				added = false;
			}
		} else {
			array.add(_elm);
		}
		outputAdded.setBooleanValue(added);
		outputArray.set(array);
		_unit.setDefaultTrigger(added);
	}

	@ExposedUnitFunction(
			name = "Remove",
			uid = "_rem",
			defaultOutputTriggerName = "Removed")
	@BooleanPortParam(name = "Success", uid = "succ")
	public void removeFunc(Unit _unit, @AnyPortParam(name = "Element", uid = "_elm") Object _elm) {
		Port<?> succP = _unit.getPortWithId("succ");
		if (succP == null) {
			error("could not get Success output port");
			return;
		}

		// _elm is declared Object, so this calls remove(Object) and drops only the first equal
		// element. An Integer 2 removes the value 2, not the element at index 2.
		boolean result = array.remove(_elm);
		succP.setBooleanValue(result);
		outputArray.set(array);
		_unit.setDefaultTrigger(result);
	}

	@ExposedUnitFunction(name = "Add All", uid = "adda")
	public void addAllFunc(
			Unit _unit,
			@ArrayPortParam(name = "Array", uid = "elms") ArrayList<Object> _elms) {
		// The given elements are appended in their own order, and duplicates already in the list
		// are kept.
		array.addAll(_elms);
		outputArray.set(array);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(
			name = "Remove All",
			uid = "rema",
			defaultOutputTriggerName = "Array Changed",
			defaultFailTriggerName = "Not Changed")
	@BooleanPortParam(name = "Success", uid = "succ")
	public void removeAllFunc(
			Unit _unit,
			@ArrayPortParam(name = "Array", uid = "elms") ArrayList<Object> _elms) {
		Port<?> succP = _unit.getPortWithId("succ");
		if (succP == null) {
			fatal("could not get Success output port");
			return;
		}
		// Removes every occurrence of each given element: [a, b, a] minus [a] leaves [b] and
		// reports true. False means nothing matched.
		boolean result = array.removeAll(_elms);
		succP.setBooleanValue(result);
		outputArray.set(array);
		_unit.setDefaultTrigger(result);
	}

	@ExposedUnitFunction(name = "Get Index", uid = "gidx")
	@AnyPortParam(name = "Element", uid = "_elm")
	@BooleanPortParam(name = "Result", uid = "resu")
	public void getIndexFunc(Unit _unit, @IntegerPortParam(name = "Index", uid = "_idx") int _index) {
		Port<?> outputElement = _unit.getPortWithId("_elm");
		Port<?> outputResult = _unit.getPortWithId("resu");
		if (outputElement == null) {
			fatal("could not find Element output port");
			return;
		}
		if (outputResult == null) {
			fatal("could not find Result output port");
			return;
		}
		boolean succ = false;
		// Valid indices are 0 to size-1. Outside that range, the Element port is reset, Result is
		// false and the fail trigger fires instead of an exception being thrown.
		if (_index < 0 || _index >= array.size()) {
			error("index out of bounds: " + _index + " array size: " + array.size());
			outputElement.safeReset();
		} else {
			((Port) outputElement).setObjectValue(array.get(_index));
			succ = true;
		}
		outputResult.setBooleanValue(succ);
		_unit.setDefaultTrigger(succ);
	}

	@ExposedUnitFunction(name = "Remove Index", uid = "rmid")
	@AnyPortParam(name = "Element", uid = "_elm")
	@BooleanPortParam(name = "Result", uid = "resu")
	public void removeIndexFunc(Unit _unit,
			@IntegerPortParam(name = "Index", uid = "_idx") int _index) {
		Port<?> outputElement = _unit.getPortWithId("_elm");
		Port<?> outputResult = _unit.getPortWithId("resu");
		if (outputElement == null) {
			error("could not find Element output port");
			return;
		}
		if (outputResult == null) {
			error("could not find Result output port");
			return;
		}
		boolean succ = false;
		// Uses the same bounds rule as Get Index. On success, the removed element is placed on the
		// Element port and later elements shift down by one.
		if (_index < 0 || _index >= array.size()) {
			error("index out of bounds: " + _index + " (" + array.size() + ")");
			outputElement.safeReset();
		} else {
			((Port) outputElement).setObjectValue(array.remove(_index));
			succ = true;
		}
		outputResult.setBooleanValue(succ);
		_unit.setDefaultTrigger(succ);
	}

	@ExposedUnitFunction(name = "Insert", uid = "inst")
	public void insertFunction(
			Unit _unit,
			@AnyPortParam(name = "Element", uid = "_elm") Object _elm,
			@IntegerPortParam(name = "Index", uid = "_idx") int _index) {
		try {
			// The index may run from 0 to size inclusive, where size appends. On a bad index, only
			// an error is logged and no trigger fires.
			array.add(_index, _elm);
			outputArray.set(array);
			_unit.setDefaultOutputTrigger();
		} catch (IndexOutOfBoundsException e) {
			error("index out of bounds: " + _index + " array size: " + array.size());
		}
	}

	@ExposedUnitFunction(name = "Swap", uid = "swap")
	public void swapFunction(
			Unit _unit,
			@IntegerPortParam(name = "Index 1", uid = "idx1") int _index1,
			@IntegerPortParam(name = "Index 2", uid = "idx2") int _index2) {
		try {
			// Both indices must be in 0 to size-1, and swapping an index with itself leaves the
			// list as is. A bad index logs an error and fires no trigger.
			Collections.swap(array, _index1, _index2);
			outputArray.set(array);
			_unit.setDefaultOutputTrigger();
		} catch (IndexOutOfBoundsException e) {
			error("index out of bounds: " + _index1 + "/" + _index2 + " - array size: " + array.size());
		}
	}

	@ExposedUnitFunction(name = "Rotate", uid = "rota")
	public void rotateFunc(Unit _unit,
			@IntegerPortParam(name = "Index", uid = "_idx") int _distance) {
		try {
			// Moves each element forward by the distance, wrapping at the end: [a, b, c] rotated
			// by 1 becomes [c, a, b], and by -1 becomes [b, c, a]. Distances beyond the size wrap,
			// and an empty list is left unchanged.
			Collections.rotate(array, _distance);
			outputArray.set(array);
			_unit.setDefaultOutputTrigger();
		} catch (UnsupportedOperationException e) {
			error("can not rotate with this list");
		}
	}

}
