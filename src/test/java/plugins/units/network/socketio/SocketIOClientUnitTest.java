/*
 * Drives the Socket.IO client unit against a Node socket.io server script run as a child process,
 * and checks some paths that need no server. The server's console output is how tests learn what
 * happened. It prints a listening line with its port, connected lines for clients, and a got line
 * for a received event. Tests read these lines through a queue fed by a reader thread or from a
 * file.
 */
package plugins.units.network.socketio;

import host.Harness;
import org.junit.jupiter.api.Test;
import plugins.units.network.Peers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SocketIO Client against the npm socket.io server in src/test/peers/socketio, on a free loopback port. */
class SocketIOClientUnitTest {
	@Test
	void connectsEmitsAndReceives() throws Throwable {
		File dir = new File("src/test/peers/socketio");
		// Dependencies are installed with npm ci only when node_modules is missing, so later runs
		// skip the install.
		if (!new File(dir, "node_modules").isDirectory()) {
			assertEquals(0, new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor());
		}
		// Port 0 lets the server pick its own port, which it reports on its first output line.
		Process node = new ProcessBuilder("node", "server.js", "0").directory(dir).redirectErrorStream(true).start();
		BlockingQueue<String> said = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(node.getInputStream())).lines().forEach(said::add));
		// As a daemon, the reader blocked on the pipe does not keep the JVM alive after the test.
		reader.setDaemon(true);
		reader.start();
		try {
			String first = said.poll(20, TimeUnit.SECONDS);
			assertTrue(first != null && first.startsWith("listening "), "server said " + first);
			// substring(10) drops the ten characters of "listening " to leave the port number.
			Harness h = Harness.start(SocketIOClientUnit.class, "ipad=127.0.0.1", "port=" + first.substring(10));
			try {
				h.call("conn");
				await(() -> Boolean.TRUE.equals(h.value("isco")));
				assertEquals("connect", h.value("oevt"));
				// adde registers pong2 as an event to listen for before ping2 is emitted with abc;
				// the assertions expect pong2 back carrying the same message.
				h.call("adde", "evnt=pong2").call("emit", "evnt=ping2", "_msg=abc");
				await(() -> "abc".equals(h.value("omsg")));
				assertEquals("pong2", h.value("oevt"));
				assertTrue(h.printed().contains("trigger trgo"));
				String line;
				// Lines are skipped until one starts with got, so log lines printed before it do
				// not break the check; a 5 s gap with no line ends the loop with null.
				while ((line = said.poll(5, TimeUnit.SECONDS)) != null && !line.startsWith("got ")) { }
				assertEquals("got ping2 [\"abc\"]", line);
			} finally {
				h.stop();
			}
		} finally {
			node.destroy();
		}
	}

	@Test
	void removeAllEventsFiresTheOutputTrigger() throws Throwable {
		Harness h = Harness.start(SocketIOClientUnit.class, "ipad=127.0.0.1");
		h.call("rmal");
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void connectToAnAddressThatMakesNoUrlFiresNoTrigger() throws Throwable {
		// A space in the host name yields no valid URL, so conn must fire no trigger.
		Harness h = Harness.start(SocketIOClientUnit.class, "ipad=bad host");
		h.call("conn");
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void connectAgainDropsTheSocketThatIsStillReconnecting() throws Throwable {
		int port = Peers.freePort();
		Harness h = Harness.start(SocketIOClientUnit.class, "ipad=127.0.0.1", "port=" + port);
		// Both connects happen before any server listens, so the first socket is still retrying
		// when the second replaces it.
		h.call("conn").call("conn");
		File said = File.createTempFile("socketio", ".out");
		said.deleteOnExit();
		Process node = new ProcessBuilder("node", "server.js", String.valueOf(port)).directory(new File("src/test/peers/socketio")).redirectOutput(said).start();
		try {
			await(() -> Boolean.TRUE.equals(h.value("isco")));
			Thread.sleep(5000); // the other socket's next attempt comes within its back-off
		} finally {
			h.stop();
			node.destroy();
		}
		// Exactly one connected line is allowed: the socket replaced by the second conn must not
		// connect once the server is up.
		assertEquals(1, Files.readAllLines(said.toPath()).stream().filter(_l -> _l.startsWith("connected ")).count());
	}

	private static void await(BooleanSupplier _condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s.
		for (int i = 0; i < 500 && !_condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(_condition.getAsBoolean());
	}
}
