// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

import java.awt.Color;

public class ColorPort extends Port<Color> {
	private static final long serialVersionUID = 1L;

	public ColorPort(Unit _unit, String _name, Color _value, long _uid) {
		super(_unit, _name, _uid);
		setDefaultValue(_value);
	}

	public Color getColorValue() {
		return getValue();
	}
}
