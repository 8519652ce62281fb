// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

public enum UnitCategory {
	AUDIO, CORE, DATA, DEPRECATED, EVENT, FILE, FLOW_CONTROL, IMAGE, MATH, NETWORK, NONE, STRING, SYSTEM, TIME
}
