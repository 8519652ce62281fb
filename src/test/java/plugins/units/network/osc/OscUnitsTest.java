/*
 * Checks the OSC send and receive units on free loopback UDP ports. One test sends from unit to
 * unit, and the other uses the external oscsend command as the sender. The receiver handles
 * packets in the background, so the tests poll its addr output until it shows the expected address
 * before they read its argument list.
 */
package plugins.units.network.osc;

import host.Harness;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OSC Send to OSC Receiver, and liblo's oscsend (Debian liblo-tools) to OSC Receiver, on free loopback ports. */
class OscUnitsTest {
	/**
	 * The OS picks the port; it is released when the socket closes so the receiver can bind it.
	 */
	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void awaitAddress(Harness _h, String _address) throws InterruptedException {
		// Polls up to 300 times at 10 ms, about 3 s, then asserts so that a missing message fails
		// showing expected and actual address.
		for (int i = 0; i < 300 && !_address.equals(_h.value("addr")); i++) Thread.sleep(10);
		assertEquals(_address, _h.value("addr"));
	}

	@Test
	void sendReachesReceiver() throws Exception {
		int port = freeUdpPort();
		Harness in = Harness.start(OSCReceiveUnit.class, "port=" + port);
		Harness out = Harness.start(OSCSendUnit.class, "addr=127.0.0.1", "port=" + port, "osca=/a/b", "args=[1,\"x\"]");
		try {
			out.execute();
			assertTrue(out.printed().contains("trigger trgo"));
			awaitAddress(in, "/a/b");
			assertEquals(List.of(1, "x"), in.value("args"));
			String seen = "";
			// The trigger can be printed after addr is set, so printed() output is gathered across
			// polls until it holds trgo or about 3 s have passed.
			for (int i = 0; i < 300 && !(seen += in.printed()).contains("trigger trgo"); i++) Thread.sleep(10);
			assertTrue(seen.contains("trigger trgo"));
		} finally {
			out.stop();
			in.stop();
		}
	}

	@Test
	void receiverTypesTheArgumentListAndClearsItForNone() throws Exception {
		int port = freeUdpPort();
		Harness in = Harness.start(OSCReceiveUnit.class, "port=" + port);
		try {
			// The type tags ifs make oscsend send an int 7, a float 1.5 and a string, which must
			// arrive as Integer, Float and String.
			oscsend(port, "/foo/bar", "ifs", "7", "1.5", "hello");
			awaitAddress(in, "/foo/bar");
			assertEquals(List.of(7, 1.5f, "hello"), in.value("args"));
			// A message without arguments must replace the earlier list with an empty one.
			oscsend(port, "/ping");
			awaitAddress(in, "/ping");
			assertEquals(List.of(), in.value("args"));
		} finally {
			in.stop();
		}
	}

	private static void oscsend(int _port, String... _message) throws Exception {
		List<String> cmd = new java.util.ArrayList<>(List.of("oscsend", "127.0.0.1", String.valueOf(_port)));
		cmd.addAll(List.of(_message));
		// A non-zero exit of oscsend fails the test.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}
}
