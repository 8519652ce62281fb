// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port.factory;

import com.toolsonair.core.lib.Timecode;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.ColorPort;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.ImagePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.TimecodePort;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.List;

public class PortFactory {
	/** A port of the type that fits the value, holding it; null for a value no port type holds. */
	public static Port<?> createPortWithObject(Object _value, Unit _owner, String _name, long _uid) {
		Port<?> p;
		if (_value instanceof String) p = new StringPort(_owner, _name, _uid);
		else if (_value instanceof Integer || _value instanceof Short || _value instanceof Byte) p = new IntegerPort(_owner, _name, _uid);
		else if (_value instanceof Long) p = new LongPort(_owner, _name, _uid);
		else if (_value instanceof Number) p = new DoublePort(_owner, _name, _uid);
		else if (_value instanceof Boolean) p = new BooleanPort(_owner, _name, _uid);
		else if (_value instanceof Structure) p = new StructurePort(_owner, _name, _uid);
		else if (_value instanceof List) p = new ArrayPort(_owner, _name, _uid);
		else if (_value instanceof ByteBuffer || _value instanceof byte[]) p = new ByteBufferPort(_owner, _name, _uid);
		else if (_value instanceof BufferedImage) p = new ImagePort(_owner, _name, _uid);
		else if (_value instanceof Color) p = new ColorPort(_owner, _name, (Color) _value, _uid);
		else if (_value instanceof Timecode) p = new TimecodePort(_owner, _name, _uid);
		else return null;
		p.setObjectValue(_value);
		return p;
	}
}
