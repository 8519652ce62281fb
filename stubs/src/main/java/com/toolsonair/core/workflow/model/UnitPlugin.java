// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import com.toolsonair.core.app.events.IDialogCallback;
import com.toolsonair.core.app.events.OnCoreDialogRequestEvent;
import com.toolsonair.core.lib.FourCC;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.port.TriggerPort;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;

/** Base of every unit: the engine creates its ports from the annotated fields, then runs it. */
public abstract class UnitPlugin extends UnitBase implements IWorkflowObserver {
	private static final long serialVersionUID = 1L;
	private final int flags;
	private TriggerPort defaultInputTrigger;
	private Workflow workflow;
	private volatile boolean startedUp;
	private String name;

	public UnitPlugin() {
		this(0);
	}

	protected UnitPlugin(int _flags) {
		flags = _flags;
	}

	/** The engine's way to make a unit: ports from the annotations with their defaults, then setupPorts. */
	public static <U extends UnitPlugin> U create(Class<U> _class, Workflow _workflow) throws ReflectiveOperationException {
		U unit = _class.getDeclaredConstructor().newInstance();
		UnitPlugin base = unit;
		base.workflow = _workflow;
		base.createPorts();
		base.setupPorts();
		return unit;
	}

	private void createPorts() throws IllegalAccessException {
		UnitPluginImpl impl = getClass().getAnnotation(UnitPluginImpl.class);
		name = impl.name();
		createTriggers(impl.defaultOutputTriggerUid(), impl.defaultOutputTriggerName(), impl.defaultFailTriggerUid(), impl.defaultFailTriggerName());
		defaultInputTrigger = new TriggerPort(this, impl.defaultInputTriggerName(), FourCC.stringToFourCC(impl.defaultInputTriggerUid()));
		inputTriggers.add(defaultInputTrigger);
		for (Field f : getClass().getFields()) {
			if (!Port.class.isAssignableFrom(f.getType())) continue;
			for (Annotation a : f.getAnnotations()) {
				if (!a.annotationType().getSimpleName().endsWith("PortParam")) continue;
				Port<?> port = createPort(a, this);
				f.set(this, port);
				addPort(port, Boolean.TRUE.equals(attr(a, "isInput")));
			}
		}
	}


	public static long PORT_UID(String _uid) {
		return FourCC.stringToFourCC(_uid);
	}

	public abstract UnitCategory[] getCategories();

	public abstract void execute(Workflow _workflow);

	protected void setupPorts() {
	}

	public boolean startUp(Workflow _workflow, long _delay) {
		workflow = _workflow;
		startedUp = true;
		return true;
	}

	/** The engine's call of startUp: the unit counts as started when its startUp returned true. */
	public final boolean start(Workflow _workflow, long _delay) {
		startedUp = startUp(_workflow, _delay);
		return startedUp;
	}

	public boolean shutDown(Workflow _workflow) {
		startedUp = false;
		return true;
	}

	public boolean isStartedUp() {
		return startedUp;
	}

	public void freeInstance() {
	}

	public void postLoadHook() {
	}

	public IUnitVisualizer getUnitNode(IWorkflowVisualizer _workflow, Unit _unit) {
		return null;
	}

	@Override
	public void worklfowUpdated(UpdateData _data) {
	}

	@Override
	public Workflow getWorkflow() {
		return workflow;
	}

	@Override
	public String getUnitName() {
		return getClass().getAnnotation(UnitPluginImpl.class).name();
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
	}

	public TriggerPort getDefaultInputTrigger() {
		return defaultInputTrigger;
	}

	public void setDefaultOutputTriggerName(String _name) {
		defaultOutputTrigger.setName(_name);
	}

	public void setDefaultFailTrigger(int _code, Exception _cause) {
		error("failed with code " + _code + (_cause == null ? "" : ": " + _cause));
		setDefaultFailTrigger();
	}

	public void requestDefaultInputWarning(IDialogCallback _callback) {
		// The stand-in has no dialog: the user is taken to have answered YES.
		_callback.dialogCallback(OnCoreDialogRequestEvent.DialogResult.YES);
	}

	public void addInput(Port<?> _port) {
		addPort(_port, true);
	}

	public void addDynamicInput(Port<?> _port) {
		addPort(_port, true);
	}

	public void addDynamicInput(List<Port<?>> _ports) {
		_ports.forEach(p -> addPort(p, true));
	}

	public void addDynamicOutput(Port<?> _port) {
		addPort(_port, false);
	}

	public void removeInput(Port<?> _port) {
		removePort(_port);
	}

	public void removeInput(List<Port<?>> _ports) {
		_ports.forEach(this::removePort);
	}

	public void removeOutput(Port<?> _port) {
		removePort(_port);
	}

	public void broadcastChange(UnitObserver.ChangeType _type, int _arg) {
	}

	private String prefix(String _msg) {
		return name + ": " + _msg;
	}

	public void error(String _msg) {
		Logging.error(prefix(_msg));
	}

	public void warn(String _msg) {
		Logging.warn(prefix(_msg));
	}

	public void info(String _msg) {
		Logging.info(prefix(_msg));
	}

	public void debug(String _msg) {
		Logging.debug(prefix(_msg));
	}

	public void trace(String _msg) {
		Logging.trace(prefix(_msg));
	}

	public void fatal(String _msg) {
		Logging.fatal(prefix(_msg));
	}
}
