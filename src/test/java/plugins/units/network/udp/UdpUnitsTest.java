/*
 * Starts UDP server and client units on loopback through the test harness and checks three paths:
 * a client datagram arriving in the server's rmsg port, host addresses that cannot be valid being
 * refused as soon as the units start, and a send with such an address ending on the f41l trigger.
 */
package plugins.units.network.udp;

import host.Harness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugins.units.network.Peers.await;
import static plugins.units.network.Peers.freePort;

class UdpUnitsTest {
	@Test
	void clientDatagramReachesTheServer() throws Exception {
		// Client and server share this one port, so the client's datagram targets the server.
		int port = freePort();
		Harness server = Harness.start(UdpServerUnit.class, "ipad=127.0.0.1", "port=" + port);
		Harness client = Harness.start(UdpClientUnit.class, "ipad=127.0.0.1", "port=" + port, "mess=hello");
		try {
			client.execute();
			assertEquals("", client.value("erro"));
			assertTrue(client.printed().contains("trigger trgo"));
			// The server receives on its own, so await polls rmsg instead of asserting once.
			await(() -> "hello".equals(server.value("rmsg")));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void malformedHostAddressIsRefusedBeforeAnyLookup() throws Exception {
		// 300 is above the 255 an IPv4 octet allows, and the server's address ends in a dot; both
		// units report the error right after start, with no execute.
		Harness client = Harness.start(UdpClientUnit.class, "ipad=300.1.1.1", "port=9");
		Harness server = Harness.start(UdpServerUnit.class, "ipad=127.0.0.1.", "port=" + freePort());
		try {
			assertEquals("bad host address", client.value("erro"));
			assertEquals("bad host address", server.value("erro"));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void sendWithoutAValidDestinationReportsAFailedSend() throws Exception {
		Harness client = Harness.start(UdpClientUnit.class, "ipad=300.1.1.1", "port=9", "mess=hello");
		try {
			// With the refused address, execute still runs the send, which sets erro and fires the
			// failure trigger.
			client.execute();
			assertEquals("Address not set", client.value("erro"));
			assertTrue(client.printed().contains("trigger f41l (Fail)"));
		} finally {
			client.stop();
		}
	}
}
