// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A unit's input or output. It holds a value, starting from its default, and tells its listeners
 * when the value changes (or on every set, with forced broadcast).
 */
public abstract class Port<T> extends Variable<T> {
	private static final long serialVersionUID = 1L;
	protected Unit owner;
	protected long uid;
	protected T defaultValue;
	private boolean noReset;
	private boolean forceBroadcast;
	private boolean broadcastChanges = true;
	private boolean workflowVisible = true;
	private boolean inspectorVisible = true;
	private final List<ValueChangeListener> listeners = new CopyOnWriteArrayList<>();

	protected Port() {
	}

	protected Port(Unit _owner, String _name, long _uid) {
		owner = _owner;
		name = _name;
		uid = _uid;
		value = initialValue();
	}

	/** The value a new port holds; containers get a fresh empty one. */
	protected T initialValue() {
		return null;
	}

	/** Turns a value of any type into this port's type. */
	@SuppressWarnings("unchecked")
	protected T coerce(Object _o) {
		return (T) _o;
	}

	public Unit getOwner() {
		return owner;
	}

	public long getUID() {
		return uid;
	}

	public void setName(String _name) {
		name = _name;
	}

	public void setDefaultValue(T _value) {
		defaultValue = _value;
		value = _value;
	}

	@Override
	public void setValue(T _value) {
		T old = value;
		value = _value;
		boolean plain = old == null || _value == null || old instanceof String || old instanceof Number || old instanceof Boolean;
		if (forceBroadcast || (plain ? !Objects.equals(old, _value) : old != _value)) {
			broadcastValueChange();
		}
	}

	/** Tells the listeners, the owner's input listener and the host that the value changed. */
	public void broadcastValueChange() {
		if (!broadcastChanges) return;
		for (ValueChangeListener l : listeners) {
			l.valueChanged(this);
		}
		if (owner instanceof UnitBase) ((UnitBase) owner).portChanged(this);
	}

	public void addValueChangeListener(ValueChangeListener _l) {
		listeners.add(_l);
	}

	public void safeReset() {
		reset();
	}

	/** Back to the annotation default, or to a fresh initial value (an empty container). */
	public void reset() {
		setValue(defaultValue == null ? initialValue() : defaultValue);
	}


	public void setNoReset(boolean _noReset) {
		noReset = _noReset;
	}

	public void setForceBroadcast(boolean _force) {
		forceBroadcast = _force;
	}

	public void setBroadcastValueChanges(boolean _broadcast) {
		broadcastChanges = _broadcast;
	}

	public void setIsWorkflowVisible(boolean _visible) {
		workflowVisible = _visible;
	}

	public void setIsInspectorVisible(boolean _visible) {
		inspectorVisible = _visible;
	}



	public void setObjectValue(Object _o) {
		setValue(coerce(_o));
	}

	public void setArrayValue(ArrayList<Object> _a) {
		setObjectValue(_a);
	}

	public void setIntValue(int _v) {
		setObjectValue(_v);
	}

	public void setLongValue(long _v) {
		setObjectValue(_v);
	}

	public void setDoubleValue(double _v) {
		setObjectValue(_v);
	}

	public void setBooleanValue(boolean _v) {
		setObjectValue(_v);
	}

	public void setStringValue(String _v) {
		setObjectValue(_v);
	}

	public void setStructureValue(Structure _v) {
		setObjectValue(_v);
	}

	public void setByteBufferValue(ByteBuffer _v) {
		setObjectValue(_v);
	}

	public int getIntValue() {
		return (int) toDouble(value);
	}

	@Override
	public void setValueFrom(Variable<?> _var) {
		setObjectValue(_var.getValue());
	}

	public Port<T> clone(long _newUid) {
		throw new UnsupportedOperationException("clone");
	}

	public boolean isEqual(T _value) {
		return Objects.equals(value, _value);
	}

	public boolean isCompatible(long _portType) {
		return true;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

	// Conversions shared by the concrete ports.

	protected static double toDouble(Object _o) {
		if (_o instanceof Number) return ((Number) _o).doubleValue();
		if (_o instanceof Boolean) return (Boolean) _o ? 1 : 0;
		if (_o == null) return 0;
		String s = _o instanceof ByteBuffer ? new String(toBytes(_o), StandardCharsets.UTF_8) : _o.toString();
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected static byte[] toBytes(Object _o) {
		if (_o instanceof byte[]) return (byte[]) _o;
		if (_o instanceof ByteBuffer) {
			ByteBuffer b = ((ByteBuffer) _o).duplicate();
			b.rewind();
			byte[] a = new byte[b.limit()];
			b.get(a);
			return a;
		}
		return _o == null ? new byte[0] : _o.toString().getBytes(StandardCharsets.UTF_8);
	}
}
