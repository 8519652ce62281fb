// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.Unit;

/** A port holding a Structure; a new or reset port holds an empty one. */
public class StructurePort extends Port<Structure> {
	private static final long serialVersionUID = 1L;

	public StructurePort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	@Override
	protected Structure initialValue() {
		return new Structure();
	}

	public Structure get() {
		return getValue();
	}

	public void set(Structure _value) {
		setValue(_value);
	}

	public void set(Object _value) {
		setObjectValue(_value);
	}

	public int size() {
		return value == null ? 0 : value.size();
	}

	public int deepFlatSize() {
		return value == null ? 0 : value.deepFlatSize();
	}

	/** Copies _length members from _index on into _out; positions outside the structure are skipped. */
	public void range(Structure _out, int _index, int _length) {
		for (int i = Math.max(_index, 0); i < _index + _length && i < size(); i++) {
			_out.addMember(value.getKeyAtIndex(i), value.getMemberAtIndex(i));
		}
	}

	public Object addMember(String _key, Object _value) {
		return get().addMember(_key, _value);
	}
}
