// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

/** A port of any value type. */
public class AnyPort extends Port<Object> {
	private static final long serialVersionUID = 1L;

	public AnyPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	public Object get() {
		return getValue();
	}

	public void set(Object _value) {
		setValue(_value);
	}
}
