// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

/** Sets or resets a port of a unit, found by its uid. */
public class UnitUtils {
	public static void setPortDoubleValue(Unit _unit, String _uid, double _value) {
		_unit.getPortWithId(_uid).setDoubleValue(_value);
	}

	public static void setPortIntValue(Unit _unit, String _uid, int _value) {
		_unit.getPortWithId(_uid).setIntValue(_value);
	}

	public static void setPortStringValue(Unit _unit, String _uid, String _value) {
		_unit.getPortWithId(_uid).setStringValue(_value);
	}

	public static void resetPort(Unit _unit, String _uid) {
		_unit.getPortWithId(_uid).safeReset();
	}
}
