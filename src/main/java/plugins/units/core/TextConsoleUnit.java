/*
 * Keeps a scrolling text buffer: each value on the text-line port is appended to the Content port,
 * with a line break put in front of it when the previous piece did not end in one, and the result
 * is mirrored to the output Content port. unitUpdate marks the unit's own writes so that the
 * content listener and triggerTextUpdate do not act on them. startUp can clear the buffer,
 * postLoadHook copies loaded content to the output, and the visual node comes from
 * TextConsoleUnitNode; execute itself does nothing.
 */
package plugins.units.core;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.IWorkflowVisualizer;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.ui.workflow.VisualWorkflow;

@UnitPluginImpl(name = "Text Console", uid = 4298975154461860525L, version = "1.0")
@UnitDoc(doc = "Scrolling Text Console.")
public class TextConsoleUnit extends UnitPlugin {

  static final long serialVersionUID = 4298975154461860525L;
  /**
   * The length at which the buffer is emptied before an append rather than trimmed.
   */
  private static final int DEFAULT_MAX_CHARS = 32000;
  private static final int DEFAULT_WIDTH = 600;
  private static final int DEFAULT_HEIGHT = 244;

  @PortDoc(doc = "All content of the Text Console")
  @StringPortParam(name = "Content", uid = "cont", isInput = true)
  public StringPort inputContent;

  @PortDoc(doc = "Line of text to append")
  @StringPortParam(name = "Line of text to append", uid = "text", isInput = true)
  public StringPort inputTextLine;

  @PortDoc(doc = "Maximum number of characters before content gets cleared")
  @IntegerPortParam(name = "Maximum characters", uid = "maxc", isInput = true, value = DEFAULT_MAX_CHARS)
  public IntegerPort inputMaxChars;

  @PortDoc(doc = "Autoscroll text display")
  @BooleanPortParam(name = "Autoscroll", uid = "ascr", isInput = true, value = true)
  public BooleanPort inputAutoscroll;

  @PortDoc(doc = "Clear content on run")
  @BooleanPortParam(name = "Clear On Run", uid = "crun", isInput = true, value = true)
  public BooleanPort inputClearOnRun;

  @PortDoc(doc = "Width (px)")
  @IntegerPortParam(name = "Width", uid = "widt", isInput = true, value = DEFAULT_WIDTH)
  public IntegerPort inputWidth;

  @PortDoc(doc = "Height (px)")
  @IntegerPortParam(name = "Height", uid = "heig", isInput = true, value = DEFAULT_HEIGHT)
  public IntegerPort inputHeight;

  @PortDoc(doc = "All content of the Text Console")
  @StringPortParam(name = "Content", uid = "cout", isOutput = true)
  public StringPort outputContent;

  /**
   * True only while textUpdated is running.
   */
  boolean unitUpdate;
  /**
   * The line break is put off until the next append, so the content never ends in a break the text
   * did not bring.
   */
  private boolean needsLineFeed = false;

  public TextConsoleUnit() {
    super(256);
  }

  /**
   * Returns the BBG unit categories which this unit belongs to
   *
   * @return BBG unit categories which this unit belongs to
   */
  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.CORE};
  }

  @Override
  public void setupPorts() {
    inputMaxChars.setIsWorkflowVisible(false);
    inputAutoscroll.setIsWorkflowVisible(false);
    inputClearOnRun.setIsWorkflowVisible(false);
    inputWidth.setIsWorkflowVisible(false);
    inputHeight.setIsWorkflowVisible(false);
    // Content is still wired in the workflow but hidden from the inspector.
    inputContent.setIsInspectorVisible(false);
    setValueChangeListener(inputTextLine, this::textUpdated);
    setValueChangeListener(inputContent, _var -> inputContentChanged());
  }

  @Override
  public void postLoadHook() {
    // Copies loaded content to the output, since loading does not go through textUpdated.
    inputContentChanged();
    super.postLoadHook();
  }

  @Override
  public boolean startUp(Workflow _workflow, long _delay) {
    // needsLineFeed is reset too, so the first line after a clear has no break in front of it.
    if (inputClearOnRun.get()) {
      needsLineFeed = false;
      triggerTextUpdate("");
    }
    return super.startUp(_workflow, _delay);
  }

  private void inputContentChanged() {
    // Skips the unit's own writes from textUpdated, which set the output themselves.
    if (!unitUpdate) {
      outputContent.set(inputContent.get());
    }
  }

  @Override
  public void execute(Workflow _workflow) { // Nothing to do on execution
  }

  public IUnitVisualizer getUnitNode(IWorkflowVisualizer _workflow, Unit _unit) {
    return new TextConsoleUnitNode((VisualWorkflow) _workflow, _unit);
  }

  // appends the incoming line, clearing the content once the maximum length is reached
  private void textUpdated(Variable<?> _variable) {
    unitUpdate = true;
    String text = inputTextLine.getStringValue();

    String content = inputContent.get();
    if (needsLineFeed) {
      needsLineFeed = false;
      content += FileUtils.NEWLINE;
    }
    // The break added above counts too: with the limit at 32000, 31990 chars of content plus a 10
    // char line reach 32000, so the content is emptied and only the new line is kept.
    if ((content.length() + text.length()) >= inputMaxChars.get()) {
      content = "";
    }

    content += text;
    // A line ending in FileUtils.NEWLINE needs no break before the next one.
    needsLineFeed = !text.endsWith(FileUtils.NEWLINE);
    // This set fires the content listener, which does nothing while unitUpdate is true; the output
    // is set on the next line instead.
    inputContent.set(content);
    outputContent.set(content);
    unitUpdate = false;
  }

  public void triggerTextUpdate(String _text) {
    // Ignored while textUpdated is running, so a clear cannot interleave with an append.
    if (!unitUpdate) {
      inputContent.setValue(_text);
      outputContent.setValue(_text);
    }
  }
}
