// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class BooleanPort extends Port<Boolean> {
	private static final long serialVersionUID = 1L;

	public BooleanPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	public BooleanPort(Unit _unit, String _name, boolean _value, long _uid) {
		super(_unit, _name, _uid);
		setDefaultValue(_value);
	}

	@Override
	protected Boolean initialValue() {
		return false;
	}

	@Override
	protected Boolean coerce(Object _o) {
		if (_o instanceof Boolean) return (Boolean) _o;
		if (_o instanceof Number) return ((Number) _o).doubleValue() != 0;
		return _o != null && Boolean.parseBoolean(_o.toString().trim());
	}

	public boolean get() {
		return getBooleanValue();
	}

	public void set(boolean _value) {
		setValue(_value);
	}
}
