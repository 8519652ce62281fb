package plugins.units.network;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import host.Harness;
import org.junit.jupiter.api.Test;

import javax.mail.internet.MimeMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkUnitsTest {
	@Test
	void pingReachesLoopback() throws Exception {
		Harness h = Harness.start(PingUnit.class, "ipad=127.0.0.1").execute();
		assertEquals(true, h.value("reac"));
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void openUrlWithoutDesktopFiresNothing() throws Exception {
		// The test checks only that no trigger line was printed after the run.
		Harness h = Harness.start(OpenUrlUnit.class, "_url=http://127.0.0.1/x").execute();
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void sendEmailDeliversSubjectAndBody() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(Peers.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			Harness h = Harness.start(SendEmailUnit.class, "host=127.0.0.1", "port=" + smtp.getSmtp().getPort(),
					"from=alice@example.test", "recp=bob@example.test", "subj=Hello", "text=Body text").execute();
			assertEquals("ok", h.value("fmsg"));
			// Delivery can lag the unit's run, so waitForIncomingEmail waits up to 5000 ms for one
			// message before the subject and body of the first received message are read.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage m = smtp.getReceivedMessages()[0];
			assertEquals("Hello", m.getSubject());
			assertEquals("Body text", GreenMailUtil.getBody(m).trim());
		} finally {
			smtp.stop();
		}
	}

	@Test
	void sendEmailReportsARefusedConnection() throws Exception {
		// freePort closes its probe socket before returning, so nothing listens on that port and
		// the connection is refused; the unit is expected to report false on trgs and the
		// exception text in fmsg.
		Harness h = Harness.start(SendEmailUnit.class, "host=127.0.0.1", "port=" + Peers.freePort(),
				"from=alice@example.test", "recp=bob@example.test").execute();
		assertEquals(false, h.value("trgs"));
		assertTrue(((String) h.value("fmsg")).endsWith("Connection refused"));
		assertFalse(h.printed().contains("trigger"));
	}
}
