// Stand-in for the workflow engine's dialog callback: written from what the units call.
package com.toolsonair.core.app.events;

public interface IDialogCallback {
	void dialogCallback(OnCoreDialogRequestEvent.DialogResult result);
}
