/*
 * Runs the ZeroMQ units against each other and against plain jzmq sockets on free loopback ports,
 * checking publish/subscribe, request/reply with timeouts and stop, failed connects and binds, and
 * the load balancer's worker and job handling. Blocking requests run on a CompletableFuture, so
 * this thread can play the other side in step. serve repeats the balancer's execute until it has
 * answered a given peer, and ByteBuffer outputs are turned into strings with text.
 */
package plugins.units.network.zmq;

import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import host.Harness;
import org.junit.jupiter.api.Test;
import org.zeromq.ZMQ;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ZeroMQ units against each other (and a plain jzmq worker) on free loopback ports. */
class ZmqUnitsTest {
	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed before returning, so the
	 * port is only free until something else takes it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String text(Object _buffer) {
		// Null stays null, so a missing message can be asserted with assertNull; otherwise the
		// buffer's bytes are decoded as UTF-8.
		return _buffer == null ? null : new String(ByteBufferPort.getBytes((ByteBuffer) _buffer), StandardCharsets.UTF_8);
	}

	@Test
	void pubSendsToSub() throws Exception {
		int port = freePort();
		Harness pub = Harness.start(ZMQPubUnit.class, "addr=127.0.0.1", "port=" + port, "data=hello");
		Harness sub = Harness.start(ZMQSubUnit.class, "port=" + port, "tout=200");
		try {
			// A subscriber misses what was sent before it joined, so PUB sends until SUB has one.
			for (int i = 0; i < 20 && sub.value("data") == null; i++) {
				pub.execute();
				sub.execute();
			}
			// The loop is capped at 20 rounds, so these assertions fail instead of hanging if SUB
			// never receives.
			assertEquals(true, pub.value("open"));
			assertEquals("hello", text(sub.value("data")));
			assertTrue(sub.printed().contains("trigger trgo (Success)"));
		} finally {
			sub.stop();
			pub.stop();
		}
	}

	@Test
	void reqGetsTheReplyOfRep() throws Throwable {
		int port = freePort();
		Harness rep = Harness.start(ZMQRepUnit.class, "addr=127.0.0.1", "port=" + port);
		Harness req = Harness.start(ZMQReqUnit.class, "port=" + port);
		try {
			// A REQ call blocks until its reply or its timeout, so it runs on another thread while
			// this thread drives REP's recv and sndr.
			CompletableFuture<Harness> asked = CompletableFuture.supplyAsync(() -> call(req, "ex01", "tout=3000", "resp=ping"));
			rep.call("recv", "tout=3000");
			assertEquals("ping", text(rep.result("req_")));
			rep.call("sndr", "tout=1000", "rsp0=pong");
			assertEquals(true, rep.result("succ"));
			// Waiting for the request to finish before reading req's results, which are set only
			// at its end.
			asked.get();
			assertEquals("pong", text(req.result("re01")));
			assertEquals(true, req.result("succ"));
			assertTrue(req.printed().contains("trigger trgo (Out)"));
		} finally {
			req.stop();
			rep.stop();
		}
	}

	@Test
	void reqTimesOutWhenNoRepAnswers() throws Throwable {
		Harness req = Harness.start(ZMQReqUnit.class, "port=" + freePort());
		try {
			// No REP is bound on the port, so after the 200 tout the call reports succ false, a
			// null re01, the timo trigger and conn false.
			req.call("ex01", "tout=200", "resp=ping");
			assertEquals(false, req.result("succ"));
			assertNull(req.result("re01"));
			assertTrue(req.printed().contains("trigger timo (Timeout)"));
			assertEquals(false, req.value("conn"));
		} finally {
			req.stop();
		}
	}

	@Test
	void aStoppedRequestLeavesTheNextOneFree() throws Throwable {
		int port = freePort();
		ZMQ.Context ctx = ZMQ.context(1);
		// A plain REP socket lets the test decide when each reply goes out; its 3000 ms receive
		// timeout bounds every recvStr.
		ZMQ.Socket rep = ctx.socket(ZMQ.REP);
		rep.bind("tcp://127.0.0.1:" + port);
		rep.setReceiveTimeOut(3000);
		Harness req = Harness.start(ZMQReqUnit.class, "port=" + port);
		try {
			CompletableFuture<Harness> stopped = CompletableFuture.supplyAsync(() -> call(req, "ex01", "tout=0", "resp=first"));
			assertEquals("first", rep.recvStr());
			// Setting stop ends the first request, which has tout=0; the get below allows it at
			// most 5 s.
			req.set("stop", "true");
			stopped.get(5, TimeUnit.SECONDS);
			CompletableFuture<Harness> asked = CompletableFuture.supplyAsync(() -> call(req, "ex01", "tout=3000", "resp=second"));
			// A REP socket must reply before it can receive again, so "late" answers the stopped
			// first request; the second request must not take it, and re01 ends up "pong".
			rep.send("late");
			assertEquals("second", rep.recvStr());
			rep.send("pong");
			asked.get();
			assertEquals("pong", text(req.result("re01")));
		} finally {
			req.stop();
			rep.close();
			ctx.term();
		}
	}

	@Test
	void socketsThatFailedToConnectAreClosedSoStopReturns() throws Throwable {
		Harness req = Harness.start(ZMQReqUnit.class, "addr=bad host", "port=9");
		// "bad host" cannot be resolved, so both units fail to connect.
		Harness sub = Harness.start(ZMQSubUnit.class, "addr=bad host", "port=9", "tout=10");
		req.call("ex01", "tout=10", "resp=ping");
		sub.execute();
		assertEquals(false, sub.value("conn"));
		// Both stops must finish within 5 s; if either blocks, the test fails at that limit.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			req.stop();
			sub.stop();
		});
	}

	@Test
	void bindOnAPortInUseLeavesTheSocketClosed() throws Throwable {
		int port = freePort();
		ZMQ.Context ctx = ZMQ.context(1);
		// taken holds the port, so the unit's bind fails: open is false and recv fires no trigger.
		ZMQ.Socket taken = ctx.socket(ZMQ.REP);
		taken.bind("tcp://127.0.0.1:" + port);
		Harness rep = Harness.start(ZMQRepUnit.class, "addr=127.0.0.1", "port=" + port);
		try {
			assertEquals(false, rep.value("open"));
			rep.call("recv", "tout=10");
			assertFalse(rep.printed().contains("trigger"));
		} finally {
			rep.stop();
			taken.close();
			ctx.term();
		}
	}

	@Test
	void balancerRegistersAWorkerThenSendsItAJob() throws Throwable {
		int port = freePort();
		Harness lb = Harness.start(ZMQLoadBalancerUnit.class, "port=" + port, "rdym=READY", "dftr=OK");
		Harness client = Harness.start(ZMQReqUnit.class, "port=" + port);
		ZMQ.Context ctx = ZMQ.context(1);
		ZMQ.Socket worker = ctx.socket(ZMQ.REQ);
		try {
			// job1 is queued before any worker has registered.
			lb.call("adjb", "tc00=job1");
			// The identity is set before connect, so the balancer reports this worker as wkid
			// "w1".
			worker.setIdentity("w1".getBytes(StandardCharsets.UTF_8));
			worker.connect("tcp://127.0.0.1:" + port);
			worker.setReceiveTimeOut(3000);
			// Traced here: the first READY is answered with the dftr text "OK", the second with
			// the queued job1, after which jbwc counts 1.
			worker.send("READY");
			serve(lb, "w1");
			assertEquals("OK", worker.recvStr());
			worker.send("READY");
			serve(lb, "w1");
			assertEquals("job1", worker.recvStr());
			assertEquals(1, lb.value("jbwc"));
			CompletableFuture<Harness> asked = CompletableFuture.supplyAsync(() -> call(client, "ex01", "tout=3000", "resp=hello"));
			while (String.valueOf(client.value("inid")).isEmpty()) Thread.sleep(10);
			serve(lb, (String) client.value("inid"));
			asked.get();
			assertEquals("OK", text(client.result("re01")));
			// fini marks w1's job done; printed() drops earlier output, so the next execute's otrg
			// trigger is what gets checked.
			lb.call("fini", "clid=w1");
			lb.printed();
			lb.execute();
			assertTrue(lb.printed().contains("trigger otrg (Tasks Done)"));
			lb.call("wsta");
			// wsta reports one job per worker id, here {"w1":1}.
			assertEquals("{\"w1\":1}", host.RunUnit.format(lb.result("osta")));
		} finally {
			worker.close();
			ctx.term();
			client.stop();
			lb.stop();
		}
	}

	/** Runs the balancer's 10 ms poll until it has answered the given peer. */
	private static void serve(Harness _lb, String _peer) {
		// At most 300 executes, about 3 s of 10 ms polls, before the assert reports the last peer
		// answered.
		int i = 0;
		do {
			_lb.execute();
		} while (++i < 300 && !_peer.equals(_lb.value("wkid")));
		assertEquals(_peer, _lb.value("wkid"));
	}

	private static Harness call(Harness _h, String _uid, String... _args) {
		try {
			// Harness.call throws Throwable, which a supplyAsync lambda cannot; it is wrapped
			// unchecked, and the future's get rethrows it.
			return _h.call(_uid, _args);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
