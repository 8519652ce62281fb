// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import java.io.Serializable;

/** A named value; every port is one. */
public abstract class Variable<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	protected T value;
	protected String name;

	public T getValue() {
		return value;
	}

	public void setValue(T _value) {
		value = _value;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return value == null ? "" : String.valueOf(value);
	}

	public boolean getBooleanValue() {
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	@SuppressWarnings("unchecked")
	public void setValueFrom(Variable<?> _var) {
		setValue((T) _var.getValue());
	}
}
