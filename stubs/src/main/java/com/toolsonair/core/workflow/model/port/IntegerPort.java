// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class IntegerPort extends Port<Integer> {
	private static final long serialVersionUID = 1L;
	private int minimum = Integer.MIN_VALUE;
	private int maximum = Integer.MAX_VALUE;
	private boolean disabled;

	public IntegerPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	public IntegerPort(Unit _unit, String _name, int _value, long _uid) {
		super(_unit, _name, _uid);
		setDefaultValue(_value);
	}

	@Override
	protected Integer initialValue() {
		return 0;
	}

	@Override
	protected Integer coerce(Object _o) {
		return (int) Math.max(minimum, Math.min(maximum, toDouble(_o)));
	}

	public int get() {
		return value == null ? 0 : value;
	}

	public void set(int _value) {
		setValue(_value);
	}

	public void increment(int _step) {
		set(get() + _step);
	}

	public void decrement(int _step) {
		set(get() - _step);
	}

	/** Values set through the port (setIntValue, setObjectValue) are kept within these bounds. */
	public void setMinimum(int _minimum) {
		minimum = _minimum;
	}

	public void setMaximum(int _maximum) {
		maximum = _maximum;
	}



	/** Greys the port out in the editor. */
	public void setDisabled(boolean _disabled) {
		disabled = _disabled;
	}
}
