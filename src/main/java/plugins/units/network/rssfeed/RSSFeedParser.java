/*
 * Streams the XML once and tracks element depth to tell channel fields from item fields. Elements
 * one level below channel are channel metadata, and elements two levels below are an item's
 * children. An item is built while it is open and added to the feed when its end tag arrives, so
 * items keep document order.
 */
package plugins.units.network.rssfeed;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Reads an RSS 2.0 feed from a URL with the JDK's XML stream reader. */
public class RSSFeedParser {
	private final String url;

	public RSSFeedParser(String _url) {
		url = _url;
	}

	public RSSFeed readFeed() {
		RSSFeed feed = new RSSFeed();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try (InputStream in = new URL(url).openStream()) {
			XMLStreamReader r = factory.createXMLStreamReader(in);
			RSSFeedMessage item = null;
			int depth = 0;
			int channelDepth = -1;
			while (r.hasNext()) {
				int event = r.next();
				if (event == XMLStreamConstants.END_ELEMENT) {
					depth--;
					if ("item".equals(r.getLocalName()) && item != null) {
						feed.getMessages().add(item);
						item = null;
					}
					continue;
				}
				if (event != XMLStreamConstants.START_ELEMENT) continue;
				depth++;
				String name = r.getLocalName();
				if ("channel".equals(name)) {
					channelDepth = depth;
				} else if ("item".equals(name)) {
					item = new RSSFeedMessage();
				} else if (item != null && depth == channelDepth + 2) {
					switch (name) {
						// text() reads up to the element's end tag, so the loop never sees that
						// END_ELEMENT and depth is lowered here instead. Other elements keep their
						// depth until their own end event.
						case "title": item.setTitle(text(r)); depth--; break;
						case "description": item.setDescription(text(r)); depth--; break;
						case "link": item.setLink(text(r)); depth--; break;
						case "author": item.setAuthor(text(r)); depth--; break;
						case "guid": item.setGuid(text(r)); depth--; break;
						default: break;
					}
				} else if (item == null && depth == channelDepth + 1) {
					switch (name) {
						case "title": feed.title = text(r); depth--; break;
						case "link": feed.link = text(r); depth--; break;
						case "description": feed.description = text(r); depth--; break;
						case "language": feed.language = text(r); depth--; break;
						case "copyright": feed.copyright = text(r); depth--; break;
						case "pubDate": feed.pubDate = text(r); depth--; break;
						default: break;
					}
				}
			}
			r.close();
		} catch (IOException | XMLStreamException e) {
			throw new RuntimeException("could not read feed " + url + ": " + e.getMessage(), e);
		}
		return feed;
	}

	private static String text(XMLStreamReader _r) throws XMLStreamException {
		// getElementText fails on an element that has child elements. readFeed rethrows the
		// resulting XMLStreamException as a RuntimeException that names the URL.
		return _r.getElementText().trim();
	}
}
