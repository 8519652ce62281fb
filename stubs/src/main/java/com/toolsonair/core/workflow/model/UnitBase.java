// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import com.toolsonair.core.lib.FourCC;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.CustomPortParam;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The port set, triggers and listeners shared by plug-in units and function units. */
public abstract class UnitBase implements Unit, Serializable {
	private static final long serialVersionUID = 1L;
	protected final List<Port<?>> inputPorts = new CopyOnWriteArrayList<>();
	protected final List<Port<?>> outputPorts = new CopyOnWriteArrayList<>();
	protected final List<TriggerPort> inputTriggers = new CopyOnWriteArrayList<>();
	protected final List<TriggerPort> outputTriggers = new CopyOnWriteArrayList<>();
	protected TriggerPort defaultOutputTrigger;
	protected TriggerPort defaultFailTrigger;
	private final List<TriggerPort> firedTriggers = new CopyOnWriteArrayList<>();
	private ValueChangeListener inputListener;
	private ValueChangeListener hostObserver;

	protected void createTriggers(String _outUid, String _outName, String _failUid, String _failName) {
		defaultOutputTrigger = new TriggerPort(this, _outName, FourCC.stringToFourCC(_outUid));
		defaultFailTrigger = new TriggerPort(this, _failName, FourCC.stringToFourCC(_failUid));
		outputTriggers.add(defaultOutputTrigger);
		outputTriggers.add(defaultFailTrigger);
	}

	public List<Port<?>> getInputPorts() {
		return inputPorts;
	}

	public List<Port<?>> getOutputPorts() {
		return outputPorts;
	}


	public List<TriggerPort> getOutputTriggers() {
		return outputTriggers;
	}

	protected void addPort(Port<?> _port, boolean _input) {
		if (_port instanceof TriggerPort) {
			(_input ? inputTriggers : outputTriggers).add((TriggerPort) _port);
		} else {
			(_input ? inputPorts : outputPorts).add(_port);
		}
	}

	protected void removePort(Port<?> _port) {
		inputPorts.remove(_port);
		outputPorts.remove(_port);
		inputTriggers.remove(_port);
		outputTriggers.remove(_port);
	}

	@Override
	public Port<?> getPortWithId(String _uid) {
		return findPortByUID(FourCC.stringToFourCC(_uid));
	}

	@Override
	public Port<?> findPortByUID(long _uid) {
		for (List<? extends Port<?>> list : List.of(inputPorts, outputPorts, inputTriggers, outputTriggers)) {
			for (Port<?> p : list) {
				if (p.getUID() == _uid) return p;
			}
		}
		return null;
	}

	@Override
	public Port<?> getPortByName(String _name) {
		for (List<? extends Port<?>> list : List.of(inputPorts, outputPorts, inputTriggers, outputTriggers)) {
			for (Port<?> p : list) {
				if (_name.equals(p.getName())) return p;
			}
		}
		return null;
	}

	@Override
	public void setValueChangeListener(Variable<?> _var, ValueChangeListener _listener) {
		((Port<?>) _var).addValueChangeListener(_listener);
	}

	/** One listener for every input, including inputs added later. */
	public void setInputValueChangeListener(ValueChangeListener _listener) {
		inputListener = _listener;
	}

	/** The host's own observer of every port change (the runner prints through it). */
	public void setHostObserver(ValueChangeListener _observer) {
		hostObserver = _observer;
	}

	void portChanged(Port<?> _port) {
		if (inputListener != null && inputPorts.contains(_port)) inputListener.valueChanged(_port);
		if (hostObserver != null) hostObserver.valueChanged(_port);
	}

	/** Called by a trigger port of this unit when it is set. */
	public void triggerFired(TriggerPort _trigger) {
		firedTriggers.add(_trigger);
	}

	/** The triggers fired since the last call, which clears the record. */
	public List<TriggerPort> takeFiredTriggers() {
		List<TriggerPort> fired = new ArrayList<>(firedTriggers);
		firedTriggers.clear();
		return fired;
	}

	@Override
	public void setDefaultOutputTrigger() {
		defaultOutputTrigger.set(true);
	}

	@Override
	public void setDefaultFailTrigger() {
		defaultFailTrigger.set(true);
	}

	@Override
	public void setDefaultTrigger(boolean _success) {
		if (_success) setDefaultOutputTrigger();
		else setDefaultFailTrigger();
	}

	/** Makes the port that a port-param annotation describes, with its limits and default value. */
	public static Port<?> createPort(Annotation _param, Unit _owner) {
		try {
			Class<?> type = _param.annotationType();
			String name = (String) attr(_param, "name");
			long uid = FourCC.stringToFourCC((String) attr(_param, "uid"));
			if (_param instanceof CustomPortParam) {
				for (Constructor<?> c : ((CustomPortParam) _param).customPortClass().getConstructors()) {
					if (c.getParameterCount() == 4) return (Port<?>) c.newInstance(_owner, null, name, uid);
				}
				return null;
			}
			String simple = type.getSimpleName().replace("Param", "");
			String pkg = simple.equals("IndexPort") ? "port.index." : "port.";
			Class<?> portClass = Class.forName("com.toolsonair.core.workflow.model." + pkg + simple);
			Port<?> port = (Port<?>) portClass.getConstructor(Unit.class, String.class, long.class).newInstance(_owner, name, uid);
			if (port instanceof IntegerPort) {
				((IntegerPort) port).setMinimum((Integer) attr(_param, "minimum"));
				((IntegerPort) port).setMaximum((Integer) attr(_param, "maximum"));
			}
			if (port instanceof LongPort) ((LongPort) port).setMinimum((Long) attr(_param, "minimum"));
			Object value = attr(_param, "value");
			if (value != null) setDefault(port, value);
			if (port instanceof IndexPort) ((IndexPort) port).setItems((String[]) attr(_param, "items"));
			return port;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create port for " + _param, e);
		}
	}

	private static <T> void setDefault(Port<T> _port, Object _value) {
		_port.setDefaultValue(_port.coerce(_value));
	}

	public static Object attr(Annotation _a, String _name) {
		try {
			Method m = _a.annotationType().getMethod(_name);
			return m.invoke(_a);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
