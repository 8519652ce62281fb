package host;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.SyntheticUnit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Runs a unit through the runner's own path (RunUnit) and keeps what it printed. */
public final class Harness {
	public final RunUnit run;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private SyntheticUnit lastCall;

	private Harness(Class<?> _unit) throws ReflectiveOperationException {
		// Autoflush sends each println into the buffer at once, so printed() sees everything.
		run = new RunUnit(_unit.getName(), new PrintStream(printed, true, StandardCharsets.UTF_8));
	}

	/** Creates the unit, sets the given uid=value inputs in order and starts it. */
	public static Harness start(Class<?> _unit, String... _inputs) throws Exception {
		Harness h = new Harness(_unit);
		for (String kv : _inputs) {
			// Limit 2 keeps any '=' in the value, e.g. "prop=host=localhost\nport=8080" sets prop
			// to "host=localhost\nport=8080". An input with no '=' throws here.
			String[] p = kv.split("=", 2);
			h.run.set(p[0], p[1]);
		}
		h.run.start();
		return h;
	}

	public Harness set(String _uid, String _text) throws Exception {
		run.set(_uid, _text);
		return this;
	}

	public Harness execute() {
		run.execute();
		return this;
	}

	/** Calls an exposed function with uid=value inputs. */
	public Harness call(String _uid, String... _inputs) throws Throwable {
		List<String[]> args = new ArrayList<>();
		for (String kv : _inputs) args.add(kv.split("=", 2));
		lastCall = run.call(_uid, args);
		return this;
	}

	/** The value of a port of the unit. */
	public Object value(String _uid) {
		Port<?> p = run.unit.getPortWithId(_uid);
		if (p == null) throw new IllegalArgumentException("no port " + _uid);
		return p.getValue();
	}

	/** The value of an output of the last function call. */
	public Object result(String _uid) {
		// Needs a call first, since lastCall is null until then. Unlike value(), a missing port is
		// not checked.
		return lastCall.getPortWithId(_uid).getValue();
	}

	/** Everything the runner printed so far; clears the record. */
	public String printed() {
		// Reset after reading, so each check sees only what was printed since the previous one.
		String s = printed.toString(StandardCharsets.UTF_8);
		printed.reset();
		return s;
	}

	public void stop() {
		run.stop();
	}
}
