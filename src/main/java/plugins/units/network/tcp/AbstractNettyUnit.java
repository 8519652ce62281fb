/*
 * Base class for Netty-based network units that chooses an inbound frame decoder from the Decoder
 * selection. A change to the selection shows the Delimiter input only for Custom and then calls
 * decoderChanged(), as does any edit of the delimiter, so a subclass can rebuild its pipeline.
 * getHandler() returns the decoder for the current selection, and getDelimiterAsBuf() turns the
 * delimiter text into bytes, with backslash escapes resolved, for both directions.
 */
package plugins.units.network.tcp;

import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.xml.XmlFrameDecoder;

import java.nio.charset.StandardCharsets;

public abstract class AbstractNettyUnit extends UnitPlugin {

  /**
   * Returned as the delimiter for XML and JSON, which split frames by their own structure.
   */
  public static final byte[] EMPTY = new byte[] {};
  private static final char TAB = '\t';
  private static final char NEW_LINE = '\n';
  private static final char CARRIAGE_RETURN = '\r';

  /**
   * These values match the item order of the Decoder port, so the selected index maps directly to
   * a case below.
   */
  private static final int LINE_BASED = 0;
  private static final int CUSTOM = 1;
  private static final int XML = 2;
  private static final int JSON = 3;

  @IndexPortParam(uid = "deco", name = "Decoder", isInput = true, items = { 
      "LineBased (NL,CR)", "Custom", "XML", "JSON"
  })
  public IndexPort decoderSelection;

  @StringPortParam(uid = "rdel", name = "Delimiter", isInput = true)
  @PortDoc(doc = "The delimiter to used to split the message, \n and \r will be interpreted as newline character and carriage return character. " +
      "This value is used for incoming and outgoing messages.")
  public StringPort delimiter;

  /**
   * The index of the Delimiter port when it was last removed, so it comes back at the same place
   * in the input list.
   */
  private int delimiterPortPosition;

  protected AbstractNettyUnit(int _flags) {
    super(_flags);
  }

  @Override
  protected void setupPorts() {
    // A selection change may add or remove the Delimiter port before the subclass is told to
    // rebuild.
    setValueChangeListener(decoderSelection, _var -> decoderSelectionChanged());

    setValueChangeListener(delimiter, _var -> decoderChanged());

    // set as false now so delimiter is the delimiterPortPosition when it will be changed
    setDelimiterEnabled(false);
    super.setupPorts();
  }

  private void decoderSelectionChanged() {
    switch (decoderSelection.get()) {
      case CUSTOM:
        setDelimiterEnabled(true);
        break;
      default:
        setDelimiterEnabled(false);
        break;
    }
    decoderChanged();
  }

  protected abstract void decoderChanged();

  /**
   * Both branches return early when the port is already in the wanted state, so the ports-rebuilt
   * notice is broadcast only on a real change.
   */
  private void setDelimiterEnabled(boolean _delimiterEnabled) {
    if (_delimiterEnabled) {
      if (getInputPorts().contains(delimiter)) {
        return; // already there
      }

      getInputPorts().add(delimiterPortPosition, delimiter);

    } else {
      if (!getInputPorts().contains(delimiter)) {
        return; // not there
      }

      delimiterPortPosition = getInputPorts().indexOf(delimiter);

      getInputPorts().remove(delimiter);
    }
    broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
  }

  /** return a frame decoder based on the selection */
  protected ChannelHandler getHandler(int _maxFrameLength) {
    // Each decoder fails a frame longer than _maxFrameLength; an unknown index falls back to
    // line-based splitting.
    switch (decoderSelection.get()) {
      case LINE_BASED:
        return new LineBasedFrameDecoder(_maxFrameLength);
      case CUSTOM:
        return new DelimiterBasedFrameDecoder(_maxFrameLength, getDelimiterAsBuf());
      case XML:
        return new XmlFrameDecoder(_maxFrameLength);
      case JSON:
        return new JsonObjectDecoder(_maxFrameLength);

      default:
        return new LineBasedFrameDecoder(_maxFrameLength);
    }
  }

  protected ByteBuf getDelimiterAsBuf() {
    if (decoderSelection.get() == LINE_BASED) {
      // This string already holds real CR and LF characters, so the conversion leaves them as the
      // two bytes CR LF.
      return getAsByteBuf("\r\n");
    } else if (decoderSelection.get() == CUSTOM) {
      return getAsByteBuf(delimiter.get());
    } else {
      return Unpooled.wrappedBuffer(EMPTY);
    }
  }

  /**
   * For example, the typed text a\\n\tb splits on the double backslash into a and n\tb, the second
   * part becomes n, tab, b, and the join puts back one backslash, giving a, backslash, n, tab, b.
   */
  private static ByteBuf getAsByteBuf(final String _toConvert) {
    // an escaped backslash stays a single backslash, \n, \r and \t become control characters

    final String[] split = _toConvert.split("\\\\\\\\", -1);
    final StringBuilder builder = new StringBuilder();
    for (int i = 0; i < split.length; i++) {
      String part = split[i];
      part = part.replaceAll("\\\\n", NEW_LINE + "");
      part = part.replaceAll("\\\\r", CARRIAGE_RETURN + "");
      part = part.replaceAll("\\\\t", TAB + "");

      builder.append(part);

      // A backslash is added only between parts, and the -1 limit keeps empty parts, so a double
      // backslash at either end still yields one backslash.
      if (i != split.length - 1) {
        builder.append("\\");
      }
    }

    return Unpooled.wrappedBuffer(builder.toString().getBytes(StandardCharsets.UTF_8));
  }

}
