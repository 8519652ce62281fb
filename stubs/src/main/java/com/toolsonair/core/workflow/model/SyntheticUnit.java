// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * The function unit of an exposed function: its inputs come from the method's parameter
 * annotations, its outputs from the method's own annotations.
 */
public class SyntheticUnit extends UnitBase {
	private static final long serialVersionUID = 1L;
	private final UnitPlugin plugin;
	private final Method method;
	private final List<Port<?>> parameterPorts = new ArrayList<>();

	public SyntheticUnit(UnitPlugin _plugin, Method _method) {
		plugin = _plugin;
		method = _method;
		ExposedUnitFunction f = _method.getAnnotation(ExposedUnitFunction.class);
		createTriggers(f.defaultOutputTriggerUid(), f.defaultOutputTriggerName(), f.defaultFailTriggerUid(), f.defaultFailTriggerName());
		Parameter[] params = _method.getParameters();
		for (int i = 1; i < params.length; i++) {
			Port<?> port = null;
			for (Annotation a : params[i].getAnnotations()) {
				if (a.annotationType().getSimpleName().endsWith("PortParam")) port = createPort(a, this);
			}
			parameterPorts.add(port);
			if (port != null) addPort(port, true);
		}
		for (Annotation a : _method.getAnnotations()) {
			String kind = a.annotationType().getSimpleName();
			if (kind.endsWith("PortParam")) {
				addPort(createPort(a, this), false);
			} else if (kind.endsWith("PortParams")) {
				for (Annotation each : (Annotation[]) attr(a, "value")) addPort(createPort(each, this), false);
			}
		}
	}

	/** The exposed function unit of the given uid, or null. */
	public static SyntheticUnit forFunction(UnitPlugin _plugin, String _uid) {
		for (Method m : _plugin.getClass().getMethods()) {
			ExposedUnitFunction f = m.getAnnotation(ExposedUnitFunction.class);
			if (f != null && f.uid().equals(_uid)) return new SyntheticUnit(_plugin, m);
		}
		return null;
	}

	/** Runs the function with the current values of its input ports. */
	public void invoke() throws Throwable {
		Object[] args = new Object[parameterPorts.size() + 1];
		args[0] = this;
		Class<?>[] types = method.getParameterTypes();
		for (int i = 1; i < args.length; i++) {
			Port<?> port = parameterPorts.get(i - 1);
			Object v = port == null ? null : port instanceof ByteBufferPort ? ((ByteBufferPort) port).get() : port.getValue();
			args[i] = convert(v, types[i]);
		}
		try {
			method.invoke(plugin, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static Object convert(Object _v, Class<?> _type) {
		if (_type == int.class) return _v == null ? 0 : ((Number) _v).intValue();
		if (_type == long.class) return _v == null ? 0L : ((Number) _v).longValue();
		if (_type == double.class) return _v == null ? 0.0 : ((Number) _v).doubleValue();
		if (_type == boolean.class) return _v != null && (Boolean) _v;
		return _v;
	}

	public UnitPlugin getPlugin() {
		return plugin;
	}

	@Override
	public String getUnitName() {
		return method.getAnnotation(ExposedUnitFunction.class).name();
	}

	@Override
	public Workflow getWorkflow() {
		return plugin.getWorkflow();
	}
}
