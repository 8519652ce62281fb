// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A text port; a new port holds the empty string. */
public class StringPort extends Port<String> {
	private static final long serialVersionUID = 1L;

	public StringPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	public StringPort(Unit _unit, String _name, String _value, long _uid) {
		super(_unit, _name, _uid);
		setDefaultValue(_value);
	}

	@Override
	protected String initialValue() {
		return "";
	}

	@Override
	protected String coerce(Object _o) {
		if (_o instanceof byte[] || _o instanceof ByteBuffer) return new String(toBytes(_o), StandardCharsets.UTF_8);
		return _o == null ? null : _o.toString();
	}

	public String get() {
		return getValue();
	}

	public void set(String _value) {
		setValue(_value);
	}

	public boolean isEmpty() {
		return value == null || value.isEmpty();
	}

	/** Marks the text as script code for the editor (language code as given). */
	public void setIsScriptCode(boolean _script, int _language) {
	}
}
