// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

public interface Interruptible {
	void interrupt();
}
