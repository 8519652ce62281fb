// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.builtin;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Workflow;

/**
 * Base of the iterator units. The loop body is what is wired behind the iterator; nothing is
 * wired in the stand-in, so each pass of the body is reported to the host as a step.
 */
public abstract class IteratorUnitPlugin extends UnitPlugin {
	private static final long serialVersionUID = 1L;
	private boolean armed;

	protected void armIteratorBody() {
		armed = true;
	}

	protected void triggerIteratorBody(Workflow _workflow) {
		_workflow.step(this, armed ? "iterator body" : "iterator body (not armed)");
	}

	protected void clearIteratorBody() {
		armed = false;
	}

	protected void setIteratorBody() {
		if (getWorkflow() != null) getWorkflow().step(this, "iterator body");
	}
}
