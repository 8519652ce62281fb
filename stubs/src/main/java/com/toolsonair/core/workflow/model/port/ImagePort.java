// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

import java.awt.image.BufferedImage;

public class ImagePort extends Port<BufferedImage> {
	private static final long serialVersionUID = 1L;

	public ImagePort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	public BufferedImage get() {
		return getValue();
	}

	public void set(BufferedImage _value) {
		setValue(_value);
	}

	public BufferedImage getImageValue() {
		return getValue();
	}
}
