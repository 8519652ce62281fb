// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.workflow;

import com.toolsonair.core.workflow.model.IWorkflowVisualizer;

/** The canvas that holds unit nodes; the nodes only receive it. */
public class VisualWorkflow implements IWorkflowVisualizer {
}
