// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** A port holding a list; a new or reset port holds an empty one. */
public class ArrayPort extends Port<ArrayList<Object>> {
	private static final long serialVersionUID = 1L;

	public ArrayPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	@Override
	protected ArrayList<Object> initialValue() {
		return new ArrayList<>();
	}

	@Override
	protected ArrayList<Object> coerce(Object _o) {
		if (_o == null) return null;
		if (_o instanceof ArrayList) return cast(_o);
		if (_o instanceof Collection) return new ArrayList<>((Collection<?>) _o);
		if (_o instanceof Object[]) return new ArrayList<>(Arrays.asList((Object[]) _o));
		ArrayList<Object> one = new ArrayList<>();
		one.add(_o);
		return one;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Object> cast(Object _o) {
		return (ArrayList<Object>) _o;
	}

	public ArrayList<Object> get() {
		return getValue();
	}

	public void set(ArrayList<Object> _value) {
		setValue(_value);
	}

	public int getElementCount() {
		return value == null ? 0 : value.size();
	}

	public Object getElement(int _index) {
		return value.get(_index);
	}
}
