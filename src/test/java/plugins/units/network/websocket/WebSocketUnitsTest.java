/*
 * Runs the WebSocket server unit against the current client unit and an older client unit on free
 * loopback ports. In the first test, a synthetic copy of the server's "resp" function, run by an
 * execution listener, answers each message through the socket that sent it, while the client
 * opens, sends, receives a broadcast and closes. The other tests check that server functions fail
 * or report zero without a socket or a running server. They also check that the old client
 * connects on execute, retries after a failed connect, and reconnects after its server went away.
 */
package plugins.units.network.websocket;

import com.toolsonair.core.workflow.model.SyntheticUnit;
import com.toolsonair.core.workflow.model.port.StringPort;
import host.Harness;
import org.junit.jupiter.api.Test;
import plugins.units._deprecated.WebSocketClientUnitOld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugins.units.network.Peers.await;
import static plugins.units.network.Peers.freePort;

class WebSocketUnitsTest {
	@Test
	void clientMessageIsAnsweredThroughTheSendersSocket() throws Throwable {
		int port = freePort();
		Harness server = Harness.start(WebSocketServerUnit.class, "port=" + port);
		// Wired after the server's run: Send Response to the sender's socket.
		SyntheticUnit resp = SyntheticUnit.forFunction(server.run.unit, "resp");
		// The listener is called after units execute; only the server's own runs pass the check.
		// It copies the sender's socket from the server's sock port before invoking.
		server.run.workflow.setExecutionListener((_u, _e) -> {
			if (_u != server.run.unit) return;
			((WebSocketPort) resp.getPortWithId("sock")).set((WebSocketWrapper) server.value("sock"));
			((StringPort) resp.getPortWithId("_rsp")).set("pong");
			try {
				resp.invoke();
			} catch (Throwable e) {
				// The listener cannot throw checked exceptions, so a failed invoke is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
		Harness client = Harness.start(WebSocketClientUnit.class);
		try {
			client.call("open", "_url=ws://127.0.0.1:" + port);
			// Opening completes asynchronously; sending before conn is true could hit an unopened
			// socket.
			await(() -> Boolean.TRUE.equals(client.value("conn")));
			client.call("send", "_msg=hi");
			await(() -> "pong".equals(client.value("msgr")));
			assertEquals("hi", server.value("cmsg"));
			// Exactly one client is connected at this point.
			assertEquals(1, server.value("cnum"));
			// snda sends to every connected client, so the single client receives "all".
			server.call("snda", "_msg=all");
			await(() -> "all".equals(client.value("msgr")));
			client.call("clos");
			// conn is false at once after clos, but the server's count falls to 0 only when it
			// notices the close, hence the await.
			assertEquals(false, client.value("conn"));
			await(() -> Integer.valueOf(0).equals(server.value("cnum")));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void serverFunctionsWithoutASocketOrAServerFailCleanly() throws Throwable {
		Harness server = Harness.start(WebSocketServerUnit.class, "port=" + freePort());
		// A fresh empty wrapper does not equal the server's initial sock value.
		assertFalse(((WebSocketPort) server.run.unit.getPortWithId("sock")).isEqual(new WebSocketWrapper()));
		// No client has sent anything, so resp has no socket to answer on and fires f41l.
		server.call("resp", "_rsp=pong");
		assertTrue(server.printed().contains("trigger f41l (Fail)"));
		server.stop();
		// After stop there is no server, and clcn reports 0 in #cln.
		server.call("clcn");
		assertEquals(0, server.result("#cln"));
	}

	@Test
	void oldClientConnectsOnExecuteAndRetriesAfterAFailedConnect() throws Exception {
		int port = freePort();
		Harness client = Harness.start(WebSocketClientUnitOld.class, "url_=ws://127.0.0.1:" + port, "mess=old");
		// Nothing listens on the port yet, so this execute fails with "could not open".
		client.execute();
		assertEquals("could not open", client.value("erro"));
		Harness server = Harness.start(WebSocketServerUnit.class, "port=" + port);
		try {
			// The same client instance executes again once a server is up; the message arriving
			// shows that it retries on execute.
			client.execute();
			await(() -> "old".equals(server.value("cmsg")));
			await(() -> Boolean.TRUE.equals(client.value("conn")));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void oldClientConnectsAgainAfterTheServerClosedTheConnection() throws Exception {
		int port = freePort();
		Harness first = Harness.start(WebSocketServerUnit.class, "port=" + port);
		Harness client = Harness.start(WebSocketClientUnitOld.class, "url_=ws://127.0.0.1:" + port, "mess=old");
		client.execute();
		await(() -> "old".equals(first.value("cmsg")));
		// Stopping the first server closes the connection; the client must see conn false before a
		// second server takes the same port.
		first.stop();
		await(() -> Boolean.FALSE.equals(client.value("conn")));
		Harness second = Harness.start(WebSocketServerUnit.class, "port=" + port);
		try {
			client.execute();
			await(() -> "old".equals(second.value("cmsg")));
		} finally {
			client.stop();
			second.stop();
		}
	}
}
