// The runner: does the workflow engine's part for one unit (create it, set its inputs, run it or
// call its exposed functions, print its outputs). It is not part of the engine.
package host;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.toolsonair.core.app.fileio.serializer.ColorStringSerializer;
import com.toolsonair.core.lib.FourCC;
import com.toolsonair.core.lib.Timecode;
import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.SyntheticUnit;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitBase;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.ColorPort;
import com.toolsonair.core.workflow.model.port.ImagePort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TimecodePort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.ui.workflow.UnitNode;
import com.toolsonair.ui.workflow.VisualWorkflow;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RunUnit {
	static final String USAGE = "usage: ./run-unit <unit class> [uid=value ...] [--call <function uid> [uid=value ...] | --execute [uid=value ...] | --wait <seconds>]... [--var name=value]... [--show]";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final ObjectMapper PRINT = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.registerModule(new SimpleModule().addSerializer(Color.class, new ColorStringSerializer())
					.addSerializer(Structure.class, new JsonSerializer<Structure>() {
						@Override
						public void serialize(Structure _s, JsonGenerator _gen, SerializerProvider _p) throws IOException {
							_gen.writeObject(_s.toMap());
						}
					}));

	public final Workflow workflow;
	public final UnitPlugin unit;
	private final PrintStream out;
	private final Map<String, SyntheticUnit> functions = new HashMap<>();
	private volatile boolean live;

	/** Creates the unit the way the engine does: ports with their defaults, then setupPorts. */
	public RunUnit(String _className, PrintStream _out) throws ReflectiveOperationException {
		out = _out;
		workflow = new Workflow("Workflow", new File(".").getAbsoluteFile());
		workflow.setExecutionListener(this::step);
		unit = UnitPlugin.create(Class.forName(_className).asSubclass(UnitPlugin.class), workflow);
		unit.setHostObserver(_var -> changed(unit, (Port<?>) _var));
	}

	/** Sets an input port of the unit from its text. */
	public void set(String _uid, String _text) throws IOException {
		setPort(unit, _uid, _text);
	}

	/** Loads (postLoadHook) and starts the unit. */
	public boolean start() {
		unit.postLoadHook();
		boolean ok = unit.start(workflow, 0);
		if (!ok) out.println("startUp failed");
		return ok;
	}

	/** Runs execute once and prints the outputs and fired triggers. */
	public void execute() {
		workflow.doExecute(unit, true);
	}

	/** Runs an exposed function through its function unit, with its inputs set from text. */
	public SyntheticUnit call(String _uid, List<String[]> _args) throws Throwable {
		SyntheticUnit fu = functions.get(_uid);
		if (fu == null) {
			fu = SyntheticUnit.forFunction(unit, _uid);
			if (fu == null) throw new IllegalArgumentException("no exposed function " + _uid);
			SyntheticUnit f = fu;
			fu.setHostObserver(_var -> changed(f, (Port<?>) _var));
			functions.put(_uid, fu);
		}
		for (String[] a : _args) setPort(fu, a[0], a[1]);
		fu.takeFiredTriggers();
		fu.invoke();
		if (!live) {
			out.println("-- call " + _uid + " --");
			printOutputs(fu);
			printOutputs(unit);
		}
		return fu;
	}

	/** Keeps the unit running, printing each change and trigger as it happens. */
	public void waitLive(double _seconds) throws InterruptedException {
		live = true;
		out.println("-- waiting " + _seconds + " s --");
		Thread.sleep((long) (_seconds * 1000));
		live = false;
	}

	/** Stops the workflow and shuts the unit down. */
	public void stop() {
		live = false;
		workflow.setExecuting(false);
		unit.shutDown(workflow);
		unit.freeInstance();
	}

	private void step(Unit _unit, String _event) {
		synchronized (out) {
			out.println("-- " + _event + " --");
			if (!live && _unit instanceof UnitBase) printOutputs((UnitBase) _unit);
		}
	}

	private void changed(UnitBase _owner, Port<?> _port) {
		if (!live) return;
		synchronized (out) {
			if (_port instanceof TriggerPort) {
				if (_owner.getOutputTriggers().contains(_port) && ((TriggerPort) _port).get()) {
					out.println("trigger " + uid(_port) + " (" + _port.getName() + ")");
					_owner.takeFiredTriggers();
				}
			} else if (_owner.getOutputPorts().contains(_port)) {
				out.println(line(_port));
			}
		}
	}

	public void printOutputs(UnitBase _unit) {
		for (Port<?> p : _unit.getOutputPorts()) out.println(line(p));
		for (TriggerPort t : _unit.takeFiredTriggers()) out.println("trigger " + uid(t) + " (" + t.getName() + ")");
	}

	public static String uid(Port<?> _port) {
		return FourCC.fourCCToString(_port.getUID());
	}

	String line(Port<?> _port) {
		return uid(_port) + " (" + _port.getName() + ") = " + format(_port);
	}

	private String format(Port<?> _port) {
		Object v = _port.getValue();
		if (_port instanceof IndexPort) return _port.getValue() + " (" + _port.getStringValue() + ")";
		if (_port instanceof ByteBufferPort && v != null) v = ((ByteBufferPort) _port).getByteArray();
		if (v instanceof BufferedImage) {
			BufferedImage img = (BufferedImage) v;
			File f = new File(uid(_port) + ".png");
			try {
				ImageIO.write(img, "png", f);
			} catch (IOException e) {
				return img.getWidth() + "x" + img.getHeight() + " image (not written: " + e.getMessage() + ")";
			}
			return img.getWidth() + "x" + img.getHeight() + " image, written to " + f.getName();
		}
		return format(v);
	}

	public static String format(Object _v) {
		if (_v == null) return "null";
		if (_v instanceof String || _v instanceof Number || _v instanceof Boolean) return _v.toString();
		if (_v instanceof byte[]) {
			byte[] b = (byte[]) _v;
			StringBuilder s = new StringBuilder();
			for (byte x : b) s.append(String.format("%02x ", x));
			return s + "(" + b.length + " bytes)";
		}
		if (_v instanceof ByteBuffer) return format(ByteBufferPort.getBytes((ByteBuffer) _v));
		if (_v instanceof Timecode) return ((Timecode) _v).toString(true);
		try {
			return PRINT.writeValueAsString(_v);
		} catch (Exception e) {
			return String.valueOf(_v);
		}
	}

	private void setPort(UnitBase _unit, String _uid, String _text) throws IOException {
		Port<?> p = _unit.getPortWithId(_uid);
		if (p == null) throw new IllegalArgumentException("no port " + _uid + " on " + _unit.getUnitName());
		if (p instanceof TriggerPort && Boolean.parseBoolean(_text)) workflow.setCurrentTrigger(p);
		p.setObjectValue(parse(p, _text));
	}

	/** The value that a port's text stands for. */
	static Object parse(Port<?> _port, String _text) throws IOException {
		if (_port instanceof StringPort) return _text;
		if (_port instanceof ByteBufferPort) return _text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (_port instanceof ImagePort) {
			BufferedImage img = ImageIO.read(new File(_text));
			if (img == null) throw new IOException("not an image: " + _text);
			return img;
		}
		if (_port instanceof ColorPort) return Color.decode(_text);
		if (_port instanceof TimecodePort) return _text;
		if (_port instanceof IndexPort && !_text.matches("-?\\d+")) {
			int i = Arrays.asList(((IndexPort) _port).getItems()).indexOf(_text);
			if (i < 0) throw new IllegalArgumentException("no item '" + _text + "' in " + Arrays.toString(((IndexPort) _port).getItems()));
			return i;
		}
		try {
			return toPortValue(JSON.readValue(_text, Object.class));
		} catch (IOException e) {
			return _text;
		}
	}

	/** JSON objects become Structures, arrays ArrayLists. */
	static Object toPortValue(Object _json) {
		if (_json instanceof Map) {
			Structure s = new Structure();
			((Map<?, ?>) _json).forEach((k, v) -> s.addMember(String.valueOf(k), toPortValue(v)));
			return s;
		}
		if (_json instanceof List) {
			ArrayList<Object> l = new ArrayList<>();
			for (Object o : (List<?>) _json) l.add(toPortValue(o));
			return l;
		}
		return _json;
	}

	private void show(CountDownLatch _closed) throws Exception {
		// The editor's dark look: light text on the dark panes that the nodes make.
		javax.swing.UIManager.put("TextPane.foreground", Color.WHITE);
		javax.swing.UIManager.put("TextPane.caretForeground", Color.WHITE);
		IUnitVisualizer node = unit.getUnitNode(new VisualWorkflow(), unit);
		if (!(node instanceof UnitNode)) {
			out.println("this unit has no node to show");
			_closed.countDown();
			return;
		}
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame(unit.getUnitName());
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add(((UnitNode) node).getComponent());
			frame.pack();
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosed(java.awt.event.WindowEvent _e) {
					_closed.countDown();
				}
			});
			frame.setVisible(true);
		});
	}

	public static void main(String[] _args) throws Throwable {
		if (_args.length == 0 || _args[0].startsWith("--")) {
			System.err.println(USAGE);
			System.exit(2);
		}
		RunUnit run = new RunUnit(_args[0], System.out);
		List<Object[]> calls = new ArrayList<>();
		List<String[]> current = null, inputs = new ArrayList<>();
		double wait = 0;
		boolean show = false;
		for (int i = 1; i < _args.length; i++) {
			String a = _args[i];
			if (a.equals("--call") && i + 1 < _args.length) {
				current = new ArrayList<>();
				calls.add(new Object[] {_args[++i], current});
			} else if (a.equals("--execute")) {
				current = new ArrayList<>();
				calls.add(new Object[] {null, current});
			} else if (a.equals("--var") && i + 1 < _args.length) {
				String[] kv = _args[++i].split("=", 2);
				run.workflow.getProject().getVariables().put(kv[0], kv.length > 1 ? toPortValue(parseVar(kv[1])) : "");
			} else if (a.equals("--wait") && i + 1 < _args.length) {
				calls.add(new Object[] {"--wait", Double.parseDouble(_args[++i])});
				wait += (Double) calls.get(calls.size() - 1)[1];
			} else if (a.equals("--show")) {
				show = true;
			} else if (a.contains("=") && !a.startsWith("--")) {
				String[] kv = a.split("=", 2);
				if (current != null) current.add(kv);
				else inputs.add(kv);
			} else {
				System.err.println(USAGE);
				System.exit(2);
			}
		}
		CountDownLatch closed = new CountDownLatch(1);
		if (show) run.show(closed);
		// Set after the node exists, so that its listeners see the values arrive.
		for (String[] kv : inputs) run.set(kv[0], kv[1]);
		if (run.start()) {
			if (calls.stream().allMatch(c -> c[0] == "--wait")) {
				run.execute();
			}
			for (Object[] c : calls) {
				if (c[0] == "--wait") {
					run.waitLive((Double) c[1]);
				} else {
					@SuppressWarnings("unchecked")
					List<String[]> args = (List<String[]>) c[1];
					if (c[0] != null) run.call((String) c[0], args);
					else {
						for (String[] kv : args) run.set(kv[0], kv[1]);
						run.execute();
					}
				}
			}
		}
		if (show && wait <= 0) closed.await(1, TimeUnit.DAYS);
		run.stop();
		System.out.flush();
		System.exit(0);
	}

	private static Object parseVar(String _text) {
		try {
			return JSON.readValue(_text, Object.class);
		} catch (IOException e) {
			return _text;
		}
	}
}
