package plugins.units.network.rssfeed;

import java.util.ArrayList;
import java.util.List;

/** The channel fields of an RSS feed and its items in feed order. */
public class RSSFeed {
	String title;
	String link;
	String description;
	String language;
	String copyright;
	String pubDate;
	/**
	 * getMessages returns this same list. The parser fills it, and callers can change it.
	 */
	private final List<RSSFeedMessage> messages = new ArrayList<>();

	public List<RSSFeedMessage> getMessages() {
		return messages;
	}
}
