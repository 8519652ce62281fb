// Stand-in for the workflow engine's Color serializer: written from what the units call.
package com.toolsonair.core.app.fileio.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.awt.Color;
import java.io.IOException;

/** Writes a Color as "#RRGGBB", or "#RRGGBBAA" when it is not fully opaque. */
public class ColorStringSerializer extends StdSerializer<Color> {

	private static final long serialVersionUID = 1L;

	public ColorStringSerializer() {
		super(Color.class);
	}

	@Override
	public void serialize(Color c, JsonGenerator gen, SerializerProvider provider) throws IOException {
		String s = String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
		if (c.getAlpha() != 255)
			s += String.format("%02X", c.getAlpha());
		gen.writeString(s);
	}
}
