/*
 * Tests the HTTP request unit and the Netty-based HTTP server unit against each other and against
 * loopback peers built from the JDK HttpServer, HttpsServer and plain sockets. Server tests use
 * Peers.wire so the server's response function sres runs after each request it receives; this lets
 * the client see the status, body and headers that function sets. Other cases check that the
 * request URI goes out without re-encoding. They also check that a peer closing without an answer
 * ends the request with no trigger and no leftover event loop threads, and that TLS host names are
 * checked.
 */
package plugins.units.network.http;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.toolsonair.core.workflow.model.Structure;
import host.Harness;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static plugins.units.network.Peers.await;
import static plugins.units.network.Peers.freePort;
import static plugins.units.network.Peers.text;
import static plugins.units.network.Peers.wire;

class HttpUnitsTest {
	@Test
	void requestIsAnsweredByTheServersResponseFunction() throws Exception {
		int port = freePort();
		Harness server = Harness.start(HttpNettyUnit.class, "port=" + port);
		// wire hooks sres to each run of the server unit, so every incoming request is answered
		// with status 201, body pong and an X-Reply header given as JSON.
		wire(server, "sres", "stat=201", "cont=pong", "head={\"X-Reply\":\"yes\"}");
		Harness client = Harness.start(HttpRequestUnit.class, "_srv=http://127.0.0.1:" + port + "/api?k=v&k=w", "meth=POST", "cntn=ping");
		try {
			client.execute();
			assertEquals(201, client.value("stat"));
			assertEquals("pong", text(client.value("cont")));
			assertEquals("yes", ((Structure) client.value("hedr")).getMemberWithKey("X-Reply"));
			assertEquals("POST", server.value("meth"));
			assertEquals("/api?k=v&k=w", server.value("uri_"));
			// The query k=v&k=w repeats a key, so the para structure holds both values as a list
			// under k.
			assertEquals(java.util.List.of("v", "w"), ((Structure) server.value("para")).getMemberWithKey("k"));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void requestSendsPathAndQueryAsGiven() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		List<String> seen = new ArrayList<>();
		peer.createContext("/", _x -> {
			seen.add(_x.getRequestURI().toString());
			// A length of -1 sends the 200 status with no body.
			_x.sendResponseHeaders(200, -1);
			_x.close();
		});
		peer.start();
		try {
			Harness client = Harness.start(HttpRequestUnit.class, "_srv=http://127.0.0.1:" + peer.getAddress().getPort() + "/a%2Fb%20c?q=rock%26roll").execute();
			assertEquals(200, client.value("stat"));
			// The escapes %2F, %20 and %26 must reach the peer as written; decoding them would
			// turn %2F into a path separator and split the query at %26.
			assertEquals(List.of("/a%2Fb%20c?q=rock%26roll"), seen);
			client.stop();
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void requestEndsWhenThePeerClosesWithoutAnswer() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread closer = new Thread(() -> {
				try (Socket s = peer.accept()) {
					// The peer waits for one byte of the request, then closes the connection
					// without writing any response.
					s.getInputStream().read();
				} catch (IOException e) {
					// the test fails on its own assertions
				}
			});
			closer.start();
			// Threads alive before the request are recorded so that only event loop threads
			// started by the request are awaited afterwards.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			Harness client = Harness.start(HttpRequestUnit.class, "_srv=http://127.0.0.1:" + peer.getLocalPort() + "/", "timo=0");
			// The preemptive 10 s timeout makes a request that never returns fail the test instead
			// of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> client.execute());
			assertFalse(client.printed().contains("trigger"));
			// The request's event loop threads end once it is done.
			await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(_t -> !before.contains(_t) && _t.getName().startsWith("nioEventLoopGroup")));
			client.stop();
		}
	}

	@Test
	void httpsRequestChecksThatTheCertificateNamesTheHost() throws Exception {
		// A certificate for 127.0.0.1 only, trusted for this test: the same peer reached as localhost is refused.
		String store = Files.createTempDirectory("tls").resolve("peer.p12").toString();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store, "-storepass", "secret",
				"-alias", "peer", "-keyalg", "RSA", "-dname", "CN=peer", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(store), "secret".toCharArray()), "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer peer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.setHttpsConfigurator(new HttpsConfigurator(tls));
		peer.createContext("/", _x -> {
			_x.sendResponseHeaders(200, -1);
			_x.close();
		});
		peer.start();
		// The JVM default trust store is set to the same file so the certificate itself is
		// trusted, which leaves host-name mismatch as the only reason to refuse; both properties
		// are cleared in finally.
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		try {
			String at = ":" + peer.getAddress().getPort() + "/";
			assertEquals(200, Harness.start(HttpRequestUnit.class, "_srv=https://127.0.0.1" + at).execute().value("stat"));
			Harness named = Harness.start(HttpRequestUnit.class, "_srv=https://localhost" + at);
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> named.execute());
			// Reached as localhost, the name is absent from the certificate, so the request must
			// end without firing any trigger.
			assertFalse(named.printed().contains("trigger"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			peer.stop(0);
		}
	}

	@Test
	void sslServerAnswersOverTls() throws Exception {
		int port = freePort();
		Harness server = Harness.start(HttpNettyUnit.class, "port=" + port, "bssl=true");
		wire(server, "sres", "cont=secure");
		try {
			// The server's certificate is self-signed: the test client accepts any, as curl -k does.
			SSLContext tls = SSLContext.getInstance("TLS");
			// Empty check methods accept every certificate chain without validating it.
			tls.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] _c, String _a) {
				}

				public void checkServerTrusted(X509Certificate[] _c, String _a) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/s").openConnection();
			c.setSSLSocketFactory(tls.getSocketFactory());
			// The host-name verifier is replaced too, because accepting the chain does not by
			// itself skip the name check.
			c.setHostnameVerifier((_h, _s) -> true);
			assertEquals(200, c.getResponseCode());
			// The body is the cont value that wire passed to sres.
			assertEquals("secure", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop();
		}
	}
}
