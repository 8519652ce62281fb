// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class DoublePort extends Port<Double> {
	private static final long serialVersionUID = 1L;

	public DoublePort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	public DoublePort(Unit _unit, String _name, double _value, long _uid) {
		super(_unit, _name, _uid);
		setDefaultValue(_value);
	}

	@Override
	protected Double initialValue() {
		return 0.0;
	}

	@Override
	protected Double coerce(Object _o) {
		return toDouble(_o);
	}

	public double get() {
		return value == null ? 0 : value;
	}

	public void set(double _value) {
		setValue(_value);
	}

	public void increment(double _step) {
		set(get() + _step);
	}

	public void decrement(double _step) {
		set(get() - _step);
	}
}
