// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.lib.Timecode;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.SyntheticUnit;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.port.index.IndexPort;

public class TimecodePort extends Port<Timecode> {
	private static final long serialVersionUID = 1L;

	public TimecodePort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	/** Text is read in the timebase chosen on the unit's Timebase drop-down ("base"), else 25 fps. */
	@Override
	protected Timecode coerce(Object _o) {
		if (!(_o instanceof String)) return (Timecode) _o;
		Unit u = owner instanceof SyntheticUnit ? ((SyntheticUnit) owner).getPlugin() : owner;
		Port<?> base = u == null ? null : u.getPortWithId("base");
		return new Timecode(base instanceof IndexPort ? ((IndexPort) base).get() : 2, (String) _o);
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
