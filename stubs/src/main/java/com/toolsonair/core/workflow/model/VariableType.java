// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

public class VariableType {
	public static boolean isCompatible(long _type, long[] _compatibleTypes) {
		for (long t : _compatibleTypes) {
			if (t == _type) return true;
		}
		return false;
	}
}
