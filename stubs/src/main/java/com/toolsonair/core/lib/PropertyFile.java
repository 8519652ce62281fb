// Stand-in for the workflow engine's property file reader: written from what the units call.
package com.toolsonair.core.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyFile {

	private final Properties properties = new Properties();

	/** Reads java.util.Properties syntax; the stream is taken as UTF-8 (data/PropertiesParserUnit encodes so). */
	public PropertyFile(InputStream in) throws IOException {
		properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public Enumeration<?> getKeys() {
		return properties.propertyNames();
	}

	public String get(String key) {
		return properties.getProperty(key);
	}
}
