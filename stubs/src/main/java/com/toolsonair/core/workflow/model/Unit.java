// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

/** What the units and nodes call on a unit: a plug-in, or the function unit of an exposed call. */
public interface Unit {
	Port<?> getPortWithId(String _uid);

	Port<?> getPortByName(String _name);

	Port<?> findPortByUID(long _uid);

	void setValueChangeListener(Variable<?> _var, ValueChangeListener _listener);

	void setDefaultOutputTrigger();

	void setDefaultTrigger(boolean _success);

	void setDefaultFailTrigger();

	String getUnitName();

	Workflow getWorkflow();
}
