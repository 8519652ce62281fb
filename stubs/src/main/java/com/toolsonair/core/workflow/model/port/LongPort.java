// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

public class LongPort extends Port<Long> {
	private static final long serialVersionUID = 1L;
	private long minimum = Long.MIN_VALUE;

	public LongPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	@Override
	protected Long initialValue() {
		return 0L;
	}

	@Override
	protected Long coerce(Object _o) {
		return Math.max(minimum, _o instanceof Number ? ((Number) _o).longValue() : (long) toDouble(_o));
	}

	public long get() {
		return value == null ? 0 : value;
	}

	public void set(long _value) {
		setValue(_value);
	}

	public long getLongValue() {
		return get();
	}

	/** Values set through the port (setLongValue, setObjectValue) are kept at this bound or above. */
	public void setMinimum(long _minimum) {
		minimum = _minimum;
	}
}
