package plugins.units.network;

import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import host.Harness;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helpers for the network units: free loopback ports, waiting, wiring a function after a unit's run. */
public final class Peers {
	private Peers() {
	}

	/**
	 * Binds port 0 on loopback and closes the socket before returning, so the port is free but not
	 * reserved.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	public static void await(BooleanSupplier _done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s. The final assertion checks once more, so a condition
		// met at the deadline still passes.
		long end = System.currentTimeMillis() + 10000;
		while (!_done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(_done.getAsBoolean(), "timed out");
	}

	public static String text(Object _buffer) {
		// Null passes through as null; the buffer's bytes are decoded as UTF-8.
		return _buffer == null ? null : new String(ByteBufferPort.getBytes((ByteBuffer) _buffer), StandardCharsets.UTF_8);
	}

	/** Runs the unit's function each time the unit itself has run, as a wire from its output trigger would. */
	public static void wire(Harness _h, String _function, String... _inputs) {
		// Replaces any earlier listener and reacts only to this unit's execute events. Failures
		// are rethrown unchecked because the listener cannot throw checked exceptions.
		_h.run.workflow.setExecutionListener((_unit, _event) -> {
			if (_unit != _h.run.unit || !"execute".equals(_event)) return;
			try {
				_h.call(_function, _inputs);
			} catch (Throwable e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
