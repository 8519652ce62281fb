// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

public interface IWorkflowObserver {
	void worklfowUpdated(UpdateData _data);

	class UpdateData {
		public enum Type { NAME_CHANGED }

		private final Type type;

		public UpdateData(Type _type) {
			type = _type;
		}

		public Type getType() {
			return type;
		}
	}
}
