// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port.index;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

/** A drop-down: its value is the index of the chosen item, its string value the item's label. */
public class IndexPort extends Port<Integer> {
	private static final long serialVersionUID = 1L;
	private String[] items = new String[0];

	public IndexPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	@Override
	protected Integer initialValue() {
		return 0;
	}

	@Override
	protected Integer coerce(Object _o) {
		return (int) toDouble(_o);
	}

	public void setItems(String[] _items) {
		items = _items;
	}

	public String[] getItems() {
		return items;
	}

	public int get() {
		return value == null ? 0 : value;
	}

	public void set(int _value) {
		setValue(_value);
	}

	@Override
	public String getStringValue() {
		int i = get();
		return i >= 0 && i < items.length ? items[i] : "";
	}
}
