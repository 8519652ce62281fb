/*
 * Holds the fields of one feed item and converts them into a workflow Structure with one member
 * per field. The reader unit calls toStructure once per item to build its article list.
 */
package plugins.units.network.rssfeed;

import com.toolsonair.core.workflow.model.Structure;

/**
 * The KEY_ constants name the same member keys that toStructure writes as literal strings, so the
 * two must be changed together.
 */
public class RSSFeedMessage {
  public static final String KEY_TITLE = "Title";
  public static final String KEY_DESCRIPTION = "Description";
  public static final String KEY_LINK = "Link";
  public static final String KEY_AUTHOR = "Author";
  public static final String KEY_GUID = "GUID";
  String title;
  String description;
  String link;
  String author;
  String guid;

  public String getTitle() {
    return title;
  }

  public void setTitle(String _title) {
    title = _title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String _description) {
    description = _description;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String _link) {
    link = _link;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String _author) {
    author = _author;
  }

  public String getGuid() {
    return guid;
  }

  public void setGuid(String _guid) {
    guid = _guid;
  }

  /**
   * All five members are added even when a field was never set, so an unset field is stored as a
   * null value under its key.
   */
  public Structure toStructure() {
    Structure s = new Structure();
    s.addMember("Title", getTitle());
    s.addMember("Description", getDescription());
    s.addMember("Link", getLink());
    s.addMember("Author", getAuthor());
    s.addMember("GUID", getGuid());
    return s;
  }

  @Override
  public String toString() {
    return "RSSFeedMessage [title = " + title + ", description = " + description + ", link = " + link + ", author = " + author + ", guid = " + guid + "]";
  }
}
