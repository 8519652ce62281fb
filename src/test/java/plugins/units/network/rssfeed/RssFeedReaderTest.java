/*
 * Serves a fixed two-item RSS 2.0 document from a loopback JDK HttpServer. It checks that the feed
 * reader unit maps channel fields to its outputs and each item to its own Article_N structure.
 */
package plugins.units.network.rssfeed;

import com.sun.net.httpserver.HttpServer;
import com.toolsonair.core.workflow.model.Structure;
import host.Harness;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RssFeedReaderTest {
	private static final String FEED = "<rss version=\"2.0\"><channel><title>News</title><link>http://news.test/</link>"
			+ "<description>D</description><language>en</language><image><title>Logo</title></image>"
			+ "<item><title>First</title><link>http://news.test/1</link><author>me@news.test</author><guid>g1</guid></item>"
			+ "<item><title>Second</title><description>S</description></item></channel></rss>";

	@Test
	void channelFieldsAndOneArticlePerItem() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/feed.xml", _x -> {
			byte[] b = FEED.getBytes(StandardCharsets.UTF_8);
			// The byte length is passed up front so the response is sent with a fixed
			// Content-Length.
			_x.sendResponseHeaders(200, b.length);
			_x.getResponseBody().write(b);
			_x.close();
		});
		peer.start();
		try {
			Harness h = Harness.start(RSSFeedReaderUnit.class, "url_=http://127.0.0.1:" + peer.getAddress().getPort() + "/feed.xml").execute();
			assertEquals("News", h.value("tite"));
			assertEquals("en", h.value("lang"));
			assertNull(h.value("copy"));
			Structure articles = (Structure) h.value("arti");
			// Two items give exactly two members, numbered from Article_0.
			assertEquals(2, articles.keySet().size());
			Structure first = (Structure) articles.getMemberWithKey("Article_0");
			assertEquals("First", first.getMemberWithKey("Title"));
			assertEquals("g1", first.getMemberWithKey("GUID"));
			assertNull(first.getMemberWithKey("Description"));
			assertEquals("S", ((Structure) articles.getMemberWithKey("Article_1")).getMemberWithKey("Description"));
			assertEquals(true, h.value("done"));
			h.stop();
		} finally {
			peer.stop(0);
		}
	}
}
