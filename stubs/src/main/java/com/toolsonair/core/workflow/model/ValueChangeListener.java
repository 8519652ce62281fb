// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

/** Called on the thread that changed the value. */
@FunctionalInterface
public interface ValueChangeListener {
	void valueChanged(Variable<?> _var);
}
