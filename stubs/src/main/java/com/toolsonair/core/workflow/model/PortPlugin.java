// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

/** Base of a port type that a plug-in brings with it. */
public abstract class PortPlugin<T> extends Port<T> {
	private static final long serialVersionUID = 1L;
	protected Unit unitReference;

	public PortPlugin() {
	}

	public PortPlugin(Unit _unit, T _value, String _name, long _uid) {
		super(_unit, _name, _uid);
		unitReference = _unit;
		value = _value;
	}

	public T get() {
		return getValue();
	}
}
