// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitBase;

/** A trigger. Setting it true fires it (every time) and the owner records that it fired. */
public class TriggerPort extends Port<Boolean> {
	private static final long serialVersionUID = 1L;

	public TriggerPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
		setForceBroadcast(true);
	}

	@Override
	protected Boolean initialValue() {
		return false;
	}

	@Override
	protected Boolean coerce(Object _o) {
		return _o instanceof Boolean ? (Boolean) _o : Boolean.parseBoolean(String.valueOf(_o));
	}

	@Override
	public void setValue(Boolean _value) {
		if (Boolean.TRUE.equals(_value) && owner instanceof UnitBase) ((UnitBase) owner).triggerFired(this);
		super.setValue(_value);
	}

	public boolean get() {
		return getBooleanValue();
	}

	public void set(boolean _value) {
		setValue(_value);
	}

	/** The ports wired to this trigger; nothing is wired in the stand-in. */
	public Object[] getObservers() {
		return new Object[0];
	}
}
