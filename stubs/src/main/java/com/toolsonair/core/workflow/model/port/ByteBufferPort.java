// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A port holding its own copy of bytes. Text set on it becomes its UTF-8 bytes; an unset port reads as empty. */
public class ByteBufferPort extends Port<ByteBuffer> {
	private static final long serialVersionUID = 1L;

	public ByteBufferPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	@Override
	protected ByteBuffer coerce(Object _o) {
		if (_o == null || _o instanceof ByteBuffer) return (ByteBuffer) _o;
		return ByteBuffer.wrap(toBytes(_o));
	}

	/** Keeps a copy of the bytes, from the start of the buffer to its limit. */
	@Override
	public void setValue(ByteBuffer _value) {
		super.setValue(_value == null ? null : ByteBuffer.wrap(toBytes(_value)));
	}

	public ByteBuffer get() {
		return value == null ? ByteBuffer.allocate(0) : value;
	}

	public void set(ByteBuffer _value) {
		setValue(_value);
	}

	public void set(byte[] _value) {
		setValue(coerce(_value));
	}

	public void setValue(byte[] _value) {
		setValue(coerce(_value));
	}

	/** The bytes from the start of the buffer to its limit. */
	public byte[] getByteArray() {
		return toBytes(get());
	}

	public static byte[] getBytes(ByteBuffer _buffer) {
		return toBytes(_buffer);
	}

	@Override
	public String getStringValue() {
		return new String(getByteArray(), StandardCharsets.UTF_8);
	}
}
