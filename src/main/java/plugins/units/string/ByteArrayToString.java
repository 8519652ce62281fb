/*
 * Decodes the bytes on the input port into text using a charset picked by index, and writes that
 * text to the output port. setupPorts fills the encoding selector from encodingList and preselects
 * one entry. execute looks up the selected name in that same array, so the selector's index and
 * the array position must stay aligned.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.nio.charset.Charset;

@UnitPluginImpl(name = "Bytes to String", uid = -2959569639678140872L, version = "1.0")
@UnitDoc(doc = "Converts Bytes to a String using a specific encoding")
public class ByteArrayToString extends UnitPlugin {
  protected static final long serialVersionUID = -2959569639678140872L;

  @ByteBufferPortParam(name = "Input", uid = "iarr", isInput = true)
  @PortDoc(doc = "Bytes to be transformed into a String")
  public ByteBufferPort inputBytes;

  @IndexPortParam(name = "Encoding", uid = "ienc", isInput = true)
  @PortDoc(doc = "The encoding to use")
  public IndexPort inputEncoding;

  @StringPortParam(name = "Output", uid = "ostr", isOutput = true)
  @PortDoc(doc = "The converted Bytes as String")
  public StringPort outputString;

  /**
   * Charset names in selector order. Every entry is a charset the Java platform must support, so
   * Charset.forName finds each one. Plain UTF-16 honours a byte-order mark and reads big-endian
   * when there is none.
   */
  String[] encodingList = new String[] {"US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16BE", "UTF-16LE",
      "UTF-16"};

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] { UnitCategory.STRING, UnitCategory.DATA };
  }

  @Override
  protected void setupPorts() {
    inputEncoding.setItems(encodingList);
    // Index 2 preselects UTF-8.
    inputEncoding.set(2);
  }

  @Override
  public void execute(Workflow _workflow) {
    // The String constructor that takes a Charset replaces malformed byte sequences rather than
    // throwing, so bad input still yields text.
    outputString.set(new String(inputBytes.getByteArray(), Charset.forName(encodingList[inputEncoding.get()])));
    setDefaultOutputTrigger();

  }

}
