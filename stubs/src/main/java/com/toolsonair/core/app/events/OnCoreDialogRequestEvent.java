// Stand-in for the workflow engine's dialog request event: written from what the units call.
package com.toolsonair.core.app.events;

public class OnCoreDialogRequestEvent {

	public enum DialogResult { YES, NO, CANCEL }
}
