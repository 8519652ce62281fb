/*
 * Holds the text and the two colors of a workflow annotation; execute does nothing, and the unit
 * serves as the model behind the AnnotationUnitNode it returns as its visual node. The text port
 * is declared by annotation, while the two color ports are built by hand in setupPorts with the
 * uids bcol and tcol, which the node looks up by id to listen for changes.
 */
package plugins.units.core;

import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.IWorkflowVisualizer;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ColorPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.Color;

@UnitPluginImpl(name = "Annotation", uid = 4654086841239914757L, version = "1.0")
@UnitDoc(doc = "Annotate and document your Workflows with this Unit.")
public class AnnotationUnit extends UnitPlugin {

	protected static final long serialVersionUID = 4654086841239914757L;

	/**
	 * The alpha of 145 out of 255 makes the default canvas partly transparent.
	 */
	public static final Color defaultBackgroundColor = new Color(250, 216, 75, 145);
	public static final Color defaultTextColor = new Color(32, 32, 32);
	ColorPort inputBackgroundColor;
	ColorPort inputTextColor;

	@PortDoc(doc = "Content of the Annotation.")
	@StringPortParam(name = "Text", uid = "text", isInput = true, isText = true)
	public StringPort inputText;

	public AnnotationUnit() {
		super(256);
	}

	/**
	 * Returns the BBG unit categories which this unit belongs to
	 *
	 * @return BBG unit categories which this unit belongs to
	 */
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.CORE };
	}

	@Override
	public void setupPorts() {
		// All three ports are hidden from the workflow view, so they are edited outside the graph.
		addInput(
				inputBackgroundColor = new ColorPort(this, "Canvas", defaultBackgroundColor, UnitPlugin.PORT_UID("bcol")));
		inputBackgroundColor.setIsWorkflowVisible(false);
		addInput(inputTextColor = new ColorPort(this, "Ink", defaultTextColor, UnitPlugin.PORT_UID("tcol")));
		inputTextColor.setIsWorkflowVisible(false);
		inputText.setIsWorkflowVisible(false);
	}

	@Override
	public void execute(Workflow _workflow) {
	}

	/**
	 * The getters read the ports' current values and are called by the node each time its content
	 * is refreshed.
	 */
	public Color getBackgroundColor() {
		return inputBackgroundColor.getColorValue();
	}

	public Color getTextColor() {
		return inputTextColor.getColorValue();
	}

	public String getText() {
		return inputText.getStringValue();
	}

	/**
	 * The cast needs the visualizer to be a VisualWorkflow; any other type throws
	 * ClassCastException.
	 */
	public IUnitVisualizer getUnitNode(IWorkflowVisualizer _workflow, Unit _unit) {
		return new AnnotationUnitNode((VisualWorkflow) _workflow, _unit);
	}
}
