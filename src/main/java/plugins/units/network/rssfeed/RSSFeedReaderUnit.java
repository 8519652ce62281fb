/*
 * Reads an RSS feed from a URL or local file and spreads its channel fields and items over output
 * ports. execute first resets every output, then checks the URL, parses the feed, and fills the
 * outputs. The done flag is set to true and the trigger fires only when every step succeeds. The
 * same URL check also runs whenever the URL input changes, so a bad value is reported as soon as
 * it is entered. The check can rewrite the URL input itself, as described below.
 */
package plugins.units.network.rssfeed;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

import java.nio.file.Paths;

import org.apache.commons.validator.routines.UrlValidator;

@UnitDoc(doc = "Parses a RSS file and outputs its content.")
@UnitPluginImpl(name = "RSS Feed Reader", uid = 5491906789696543432L, version = "1.0")
public class RSSFeedReaderUnit extends UnitPlugin {

  /** Serial. **/
  protected static final long serialVersionUID = 5491906789696543432L;

  @PortDoc(doc = "URL of the RSS file.")
  @StringPortParam(isInput = true, name = "URL", uid = "url_")
  public StringPort inputURL;

  @PortDoc(doc = "Content of the RSS <title> node.")
  @StringPortParam(isOutput = true, name = "Title", uid = "tite")
  public StringPort outputTitle;

  @PortDoc(doc = "Content of the RSS <link> node.")
  @StringPortParam(isOutput = true, name = "Link", uid = "link")
  public StringPort outputLink;

  @PortDoc(doc = "Content of the RSS <description> node.")
  @StringPortParam(isOutput = true, name = "Description", uid = "desc")
  public StringPort outputDescription;

  @PortDoc(doc = "Content of the RSS <language> node.")
  @StringPortParam(isOutput = true, name = "Language", uid = "lang")
  public StringPort outputLanguage;

  @PortDoc(doc = "Content of the RSS <copyright> node.")
  @StringPortParam(isOutput = true, name = "Copyright", uid = "copy")
  public StringPort outputCopyright;

  @PortDoc(doc = "Content of the RSS <pubDate> node.")
  @StringPortParam(isOutput = true, name = "PubDate", uid = "pubd")
  public StringPort outputPubDate;

  @PortDoc(doc = "Article List.")
  @StructurePortParam(isOutput = true, name = "Article List", uid = "arti")
  public StructurePort outputArticleList;

  @PortDoc(doc = "True when the RSS has been read.")
  @BooleanPortParam(isOutput = true, name = "Done Signal", uid = "done")
  public BooleanPort outputDone;

  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.NETWORK};
  }

  /**
   * Accepts a well-formed URL of any scheme, or an existing local path, which it turns into a file
   * URL.
   */
  private boolean isInputURLValid() {
    if(inputURL.get().isEmpty()) {
      return false;
    }
    UrlValidator validator = new UrlValidator(UrlValidator.ALLOW_ALL_SCHEMES);
    // The path is first passed through the workflow-aware path check; the result of that check,
    // not the raw input, is what gets validated.
    String inputUrl = FileUtils.checkPath(inputURL.get(), getWorkflow());
    if (validator.isValid(inputUrl)) {
      return true;
    }
    if (Paths.get(inputUrl).toFile().exists()) {
      inputURL.set("file://" + inputUrl);
      return true;
    }
    // The error quotes the input as it stands, not the path produced by the check.
    error("invalid URL: " + inputURL.get());
    return false;
  }

  public void execute(Workflow _workflow) {
    // Resetting everything first means a failed run leaves empty outputs and a false done flag,
    // rather than values from the previous feed.
    outputDone.set(false);
    outputTitle.safeReset();
    outputLink.safeReset();
    outputDescription.safeReset();
    outputLanguage.safeReset();
    outputCopyright.safeReset();
    outputPubDate.safeReset();
    outputArticleList.safeReset();
    
    if(!isInputURLValid()) {
      return;
    }
    
    // parse feed
    RSSFeedParser parser = new RSSFeedParser(inputURL.get());
    RSSFeed feed = null;
    // Any exception during parsing is reported through error and leaves feed null, so the method
    // returns without firing the trigger.
    try {
      feed = parser.readFeed();
    } catch (Exception _e) {
      error(_e.getMessage());
    }
    if (feed == null) {
      return;
    }

    //output feed data
    outputTitle.set(feed.title);
    outputLink.set(feed.link);
    outputDescription.set(feed.description);
    outputLanguage.set(feed.language);
    outputCopyright.set(feed.copyright);
    outputPubDate.set(feed.pubDate);
    
    // output data for each message
    int index = 0;
    // Each item becomes a nested structure named by its position in the feed, such as Article_0
    // and Article_1 for the first two items.
    for (RSSFeedMessage message : feed.getMessages()) {
      outputArticleList.addMember("Article_" + index, message.toStructure());
      index++;
    }

    // Reached only after a full successful parse, so true always means that this run's outputs are
    // complete.
    outputDone.set(true);
    setDefaultOutputTrigger();
  }

  @Override
  protected void setupPorts() {
    // The validation result is ignored here; this listener is used only for the error it reports
    // and for the file URL rewrite.
    setValueChangeListener(inputURL, _port -> this.isInputURLValid());
  }

}
