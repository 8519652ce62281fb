/*
 * Checks the NTP client and server units end to end over loopback UDP, and the NtpMessage packet
 * codec on its own. One test runs the server unit on a port found by briefly binding port 0.
 * Another answers a single client request from a thread with a hand-built reply to check how root
 * delay is reported. The last round-trips header fields through toByteArray and the byte-array
 * constructor.
 */
package plugins.units.network;

import host.Harness;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NTP Server on a free high port queried by NTP Client, and the packet codec. */
class NtpUnitsTest {
	@Test
	void clientQueriesServer() throws Throwable {
		int port;
		// Binding port 0 lets the OS pick a free UDP port; the socket is closed at the end of the
		// block so the server unit can bind it.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		Harness server = Harness.start(NtpServerUnit.class, "port=" + port).execute();
		Harness client = Harness.start(NtpClientUnit.class, "sadr=127.0.0.1", "port=" + port, "mtio=2000");
		try (DatagramSocket s = new DatagramSocket()) {
			assertEquals(true, server.value("star"));
			// A datagram shorter than an NTP header is dropped and the server keeps answering.
			s.send(new DatagramPacket(new byte[2], 2, InetAddress.getLoopbackAddress(), port));
			client.execute().execute(); // the second query runs on warm code paths
			assertTrue(client.printed().contains("trigger trgo"));
			// Client and server share one host, so offset and round-trip delay should be near
			// zero; 50 is a loose bound that leaves room for scheduling jitter.
			assertTrue(Math.abs((Double) client.value("lclo")) < 50, "offset " + client.value("lclo"));
			assertTrue((Double) client.value("rtde") < 50, "delay " + client.value("rtde"));
			// sinf exposes the server's reply fields: stratum 1, reference id LCL and mode 4, the
			// server mode.
			client.call("sinf");
			assertEquals(1, client.result("stra"));
			assertEquals("LCL", client.result("refi"));
			assertEquals(4, client.result("mode"));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void rootDelayIsInMilliseconds() throws Throwable {
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[48], 48);
					peer.receive(p);
					NtpMessage m = new NtpMessage();
					m.mode = 4;
					// rootDelay is given in seconds; the client must report it in rdel as 1500.0,
					// that is 1.5 times 1000.
					m.rootDelay = 1.5;
					peer.send(new DatagramPacket(m.toByteArray(), 48, p.getSocketAddress()));
				} catch (IOException _e) {
					// the client then gets no answer, which the assertion shows
				}
			}).start();
			Harness client = Harness.start(NtpClientUnit.class, "sadr=127.0.0.1", "port=" + peer.getLocalPort(), "mtio=2000").execute();
			assertEquals(1500.0, client.call("sinf").result("rdel"));
		}
	}

	@Test
	void packetSurvivesEncodeAndDecode() {
		NtpMessage m = new NtpMessage();
		m.stratum = 2;
		m.precision = -20;
		m.rootDelay = 0.5;
		// 0.5 and 0.015625 (1/64) are exact binary fractions, so they decode without rounding and
		// are compared without a tolerance.
		m.rootDispersion = 0.015625;
		m.referenceIdentifier = new byte[] {127, 0, 0, 1};
		m.receiveTimestamp = 3913056000.25;
		byte[] b = m.toByteArray();
		assertEquals(48, b.length);
		assertEquals(0x1b, b[0]); // LI 0, version 3, mode 3 (client)
		NtpMessage d = new NtpMessage(b);
		assertEquals(3, d.version);
		assertEquals(3, d.mode);
		assertEquals(2, d.stratum);
		assertEquals(-20, d.precision);
		assertEquals(0.5, d.rootDelay);
		assertEquals(0.015625, d.rootDispersion);
		assertArrayEquals(m.referenceIdentifier, d.referenceIdentifier);
		// transmitTimestamp is not set here, so whatever the encoder wrote must decode to the same
		// value within 1e-6.
		assertEquals(m.transmitTimestamp, d.transmitTimestamp, 1e-6);
		// The .25 fractional second is printed with six digits as .250000.
		assertEquals("01-Jan-2024 00:00:00.250000", NtpMessage.timestampToString(d.receiveTimestamp));
		// With stratum 2 the four reference-id bytes are rendered as an IPv4 address rather than
		// as text.
		assertEquals("127.0.0.1", NtpMessage.referenceIdentifierToString(d.referenceIdentifier, d.stratum, d.version));
	}
}
