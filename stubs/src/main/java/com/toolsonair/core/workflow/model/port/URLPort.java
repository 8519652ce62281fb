// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

/** A URL port; a plain path is taken as a file URL with that path unescaped, empty text as no URL. */
public class URLPort extends Port<URL> {
	private static final long serialVersionUID = 1L;

	public URLPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid);
	}

	@Override
	protected URL coerce(Object _o) {
		if (_o == null || _o instanceof URL) return (URL) _o;
		String s = _o.toString().trim();
		if (s.isEmpty()) return null;
		try {
			return s.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URI(s).toURL() : new URL("file", "", new File(s).getAbsolutePath());
		} catch (Exception e) {
			return null;
		}
	}

	public URL get() {
		return getValue();
	}

	public void set(URL _value) {
		setValue(_value);
	}

	public boolean isValid() {
		return value != null;
	}

	public InputStream getInputStream() throws IOException {
		return value.openStream();
	}
}
