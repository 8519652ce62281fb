// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** The project of a workflow: it holds the variables, saved and loaded as a JSON object. */
public class Project {
	private final Map<String, Object> variables = new LinkedHashMap<>();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public Map<String, Object> getVariables() {
		return variables;
	}

	public String serializeVariablesToString() {
		try {
			return MAPPER.writeValueAsString(variables);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A variable of the same name and type gets the new value; a name taken by a value of another
	 * type gets a numbered variable instead.
	 */
	public void setVariablesFromString(String _json) throws JsonProcessingException {
		Map<String, Object> loaded = MAPPER.readValue(_json, new TypeReference<LinkedHashMap<String, Object>>() {});
		for (Map.Entry<String, Object> e : loaded.entrySet()) {
			String name = e.getKey();
			for (int n = 1; variables.containsKey(name) && !sameType(variables.get(name), e.getValue()); n++) {
				name = e.getKey() + "_" + n;
			}
			variables.put(name, e.getValue());
		}
	}

	private static boolean sameType(Object _a, Object _b) {
		if (_a == null || _b == null) return true;
		if (_a instanceof Number && _b instanceof Number) return true;
		return Objects.equals(_a.getClass(), _b.getClass());
	}
}
