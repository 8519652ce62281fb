// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import com.toolsonair.core.workflow.model.port.TriggerPort;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The running workflow that holds a unit. Nothing is wired: a fired trigger runs nothing else. */
public class Workflow {
	/** The host's view of what runs: the runner prints through it. */
	public interface ExecutionListener {
		void step(Unit _unit, String _event);
	}

	private String name;
	private final String uuid = UUID.randomUUID().toString();
	private final File directory;
	private final Project project = new Project();
	private final List<IWorkflowObserver> observers = new CopyOnWriteArrayList<>();
	private volatile boolean executing = true;
	private volatile Port<?> currentTrigger;
	private ExecutionListener listener;

	public Workflow(String _name, File _directory) {
		name = _name;
		directory = _directory;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
		observers.forEach(o -> o.worklfowUpdated(new IWorkflowObserver.UpdateData(IWorkflowObserver.UpdateData.Type.NAME_CHANGED)));
	}

	public String getUuid() {
		return uuid;
	}

	/** Relative paths are resolved against this folder. */
	public File getDirectory() {
		return directory;
	}

	public Project getProject() {
		return project;
	}

	public void addObserver(IWorkflowObserver _observer) {
		observers.add(_observer);
	}

	public void deleteObserver(IWorkflowObserver _observer) {
		observers.remove(_observer);
	}

	public boolean isExecuting() {
		return executing;
	}

	public void setExecuting(boolean _executing) {
		executing = _executing;
	}

	public void setExecutionListener(ExecutionListener _listener) {
		listener = _listener;
	}

	/** The input trigger that starts the next execute; the default input trigger unless one was set. */
	public void setCurrentTrigger(Port<?> _trigger) {
		currentTrigger = _trigger;
	}

	public boolean isCurrentTrigger(Port<?> _port) {
		return _port == currentTrigger;
	}

	public void doExecute(Unit _unit) {
		doExecute(_unit, true);
	}

	/** Runs the unit now, on the calling thread. */
	public void doExecute(Unit _unit, boolean _fromTrigger) {
		if (!(_unit instanceof UnitPlugin)) return;
		UnitPlugin plugin = (UnitPlugin) _unit;
		if (currentTrigger == null || currentTrigger.getOwner() != plugin) currentTrigger = plugin.getDefaultInputTrigger();
		plugin.execute(this);
		currentTrigger = null;
		step(_unit, "execute");
	}

	/** Fires an output trigger now; whatever is wired to it would run before this returns. */
	public void executeNextUnit(TriggerPort _trigger) {
		_trigger.set(true);
		step(_trigger.getOwner(), "trigger " + _trigger.getName());
	}

	/** Executes the unit that owns the given input trigger. */
	public void executeUnit(TriggerPort _trigger) {
		currentTrigger = _trigger;
		doExecute(_trigger.getOwner(), true);
	}

	public void step(Unit _unit, String _event) {
		if (listener != null) listener.step(_unit, _event);
	}
}
