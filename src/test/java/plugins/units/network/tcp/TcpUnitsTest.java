/*
 * Tests the Netty TCP client and server units over loopback. It covers send and reply,
 * request-reply against a wired server, the server's four framing decoders and rebinding on
 * restart. It also covers reconnecting after the peer closes, and checks that failed connects and
 * binds leave no event loop threads. Message outputs are ByteBuffers read as UTF-8 through
 * Peers.text. The units work on their own threads, so the tests poll with Peers.await before
 * asserting.
 */
package plugins.units.network.tcp;

import host.Harness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugins.units.network.Peers.await;
import static plugins.units.network.Peers.freePort;
import static plugins.units.network.Peers.text;
import static plugins.units.network.Peers.wire;

class TcpUnitsTest {
	@Test
	void clientSendsAndServerAnswersTheSender() throws Throwable {
		int port = freePort();
		Harness server = Harness.start(TCPServerNettyUnit.class, "port=" + port);
		Harness client = Harness.start(TCPClientNettyUnit.class, "ipad=127.0.0.1", "port=" + port);
		try {
			client.call("conn");
			await(() -> Boolean.TRUE.equals(client.value("coed")));
			client.call("send", "imsg=hello");
			await(() -> "hello".equals(text(server.value("_msg"))));
			server.call("resp", "rmsg=world");
			await(() -> "world".equals(text(client.value("omsg"))));
			// Each message output keeps its own bytes when the next message arrives.
			Object hello = server.value("_msg"), world = client.value("omsg");
			// The next messages are longer than the first, so if outputs shared storage the held
			// buffers would read the new bytes; the asserts below check that they still read hello
			// and world.
			client.call("send", "imsg=0123456789A");
			await(() -> "0123456789A".equals(text(server.value("_msg"))));
			server.call("resp", "rmsg=9876543210Z");
			await(() -> "9876543210Z".equals(text(client.value("omsg"))));
			assertEquals("hello", text(hello));
			assertEquals("world", text(world));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void requestWaitsForTheReplyFrame() throws Throwable {
		int port = freePort();
		Harness server = Harness.start(TCPServerNettyUnit.class, "port=" + port);
		// With resp wired to the server's runs, each received message is answered with pong right
		// away.
		wire(server, "resp", "rmsg=pong");
		Harness client = Harness.start(TCPClientNettyUnit.class, "ipad=127.0.0.1", "port=" + port);
		try {
			// _req sends ping and waits, with timo 5000, for the reply frame, whose bytes come
			// back in the resp result.
			client.call("_req", "imsg=ping", "timo=5000");
			assertEquals("pong", text(client.result("resp")));
			assertEquals("ping", text(server.value("_msg")));
		} finally {
			client.stop();
			server.stop();
		}
	}

	/**
	 * Each row gives the decoder number, an optional delimiter, the raw stream and the two
	 * expected frames joined by a bar; decoder 0 splits at CRLF or LF, 1 at the given delimiter, 2
	 * at top-level XML elements and 3 at top-level JSON objects.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"0; ; 'one\r\ntwo\n'; one|two",
			"1; #; 'one#two#'; one|two",
			"2; ; '<a>1</a><b x=\"2\"/>'; <a>1</a>|<b x=\"2\"/>",
			"3; ; '{\"a\":1}{\"b\":[2]}'; {\"a\":1}|{\"b\":[2]}"})
	void framingSplitsTheStream(String _decoder, String _delimiter, String _stream, String _frames) throws Exception {
		int port = freePort();
		// An empty CSV cell arrives as null, so rdel is passed only when the row has a delimiter.
		Harness server = _delimiter == null ? Harness.start(TCPServerNettyUnit.class, "port=" + port, "deco=" + _decoder)
				: Harness.start(TCPServerNettyUnit.class, "port=" + port, "deco=" + _decoder, "rdel=" + _delimiter);
		List<String> got = new CopyOnWriteArrayList<>();
		// Each run of the server unit is one decoded frame, so the listener records _msg once per
		// run.
		server.run.workflow.setExecutionListener((_u, _e) -> got.add(text(server.value("_msg"))));
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = s.getOutputStream();
			out.write(_stream.getBytes(StandardCharsets.UTF_8));
			out.flush();
			await(() -> got.size() == 2);
			assertEquals(List.of(_frames.split("\\|")), got);
		} finally {
			server.stop();
		}
	}

	@Test
	void restartServerBindsTheNewPort() throws Throwable {
		int port = freePort(), next = freePort();
		Harness server = Harness.start(TCPServerNettyUnit.class, "port=" + port);
		try {
			// boot restarts the server with the new port; the old port must then refuse
			// connections, which shows its channel was closed.
			server.set("port", String.valueOf(next)).call("boot");
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), next)) {
				s.getOutputStream().write("line\n".getBytes(StandardCharsets.UTF_8));
				await(() -> "line".equals(text(server.value("_msg"))));
			}
			assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
		} finally {
			server.stop();
		}
	}

	@Test
	void connectAfterTheServerClosedConnectsAgain() throws Throwable {
		// A backlog of 2 lets the second connect complete from the queue even though accept is
		// called only once, to close the first connection.
		try (ServerSocket peer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			Harness client = Harness.start(TCPClientNettyUnit.class, "ipad=127.0.0.1", "port=" + peer.getLocalPort());
			try {
				client.call("conn");
				await(() -> Boolean.TRUE.equals(client.value("coed")));
				peer.accept().close();
				await(() -> Boolean.FALSE.equals(client.value("coed")));
				client.call("conn");
				await(() -> Boolean.TRUE.equals(client.value("coed")));
			} finally {
				client.stop();
			}
		}
	}

	@Test
	void failedConnectAndBindLeaveNoEventLoopRunning() throws Throwable {
		// The thread set is taken before either unit starts, so any new nioEventLoopGroup thread
		// still alive later belongs to them.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Harness server = Harness.start(TCPServerNettyUnit.class, "port=" + taken.getLocalPort());
			Harness client = Harness.start(TCPClientNettyUnit.class, "ipad=127.0.0.1", "port=" + freePort());
			client.call("conn");
			// The port is held by the taken socket, so the server's bind fails and it prints
			// startUp failed.
			assertTrue(server.printed().contains("startUp failed"));
			await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(_t -> !before.contains(_t) && _t.getName().startsWith("nioEventLoopGroup")));
			client.stop();
			server.stop();
		}
	}

	@Test
	void refusedConnectionLeavesTheClientDisconnected() throws Throwable {
		Harness client = Harness.start(TCPClientNettyUnit.class, "ipad=127.0.0.1", "port=" + freePort());
		try {
			// Nothing listens on the free port, so the connection is refused; coed must stay false
			// and no trigger may fire.
			client.call("send", "imsg=x");
			assertEquals(false, client.value("coed"));
			assertFalse(client.printed().contains("trigger"));
		} finally {
			client.stop();
		}
	}
}
