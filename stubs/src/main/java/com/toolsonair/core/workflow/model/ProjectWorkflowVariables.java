// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces $$name$$ and $name$ tags with variable values. The stand-in keeps one set of variables
 * in the project, so both tags read it; unknown tags stay as they are. The flag is not used here.
 */
public class ProjectWorkflowVariables {
	private static final Pattern TAG = Pattern.compile("\\$\\$([A-Za-z0-9_.-]+)\\$\\$|\\$([A-Za-z0-9_.-]+)\\$");

	public static String replaceVariables(Workflow _workflow, String _text, boolean _flag) {
		if (_text == null || _workflow == null) return _text;
		Map<String, Object> vars = _workflow.getProject().getVariables();
		Matcher m = TAG.matcher(_text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String key = m.group(1) != null ? m.group(1) : m.group(2);
			Object v = vars.get(key);
			m.appendReplacement(out, Matcher.quoteReplacement(v == null && !vars.containsKey(key) ? m.group() : String.valueOf(v)));
		}
		m.appendTail(out);
		return out.toString();
	}
}
