// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.lib.Timecode;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class TimecodePort extends Port<Timecode> {
	private static final long serialVersionUID = 1L;

	public TimecodePort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	public Timecode get() {
		return getValue();
	}

	public void set(Timecode _value) {
		setValue(_value);
	}

	@Override
	public String getStringValue() {
		return value == null ? "" : value.toString(true);
	}
}
