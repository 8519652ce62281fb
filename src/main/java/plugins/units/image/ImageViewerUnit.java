/*
 * Holds the image and quality inputs for an on-canvas preview. execute does nothing; the preview
 * node created by getUnitNode reads the ports through getImage and getHighQuality whenever their
 * values change.
 */
package plugins.units.image;

import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.IWorkflowVisualizer;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ImagePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ImagePortParam;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.image.BufferedImage;

@UnitDoc(doc = "Displays an incoming image.")
@UnitPluginImpl(name = "Image Viewer", uid = -4594809873951590151L, version = "1.0")
public class ImageViewerUnit extends UnitPlugin {

  protected static final long serialVersionUID = -4594809873951590151L;

  /**
   * These uid strings repeat the ones in the port annotations below, so the node can look the
   * ports up by PORTID_IMAGE and PORTID_QUALITY; changing one without the other breaks that
   * lookup.
   */
  public static final String PORT_IMAGE = "iimg";
  public static final long PORTID_IMAGE = PORT_UID(PORT_IMAGE);

  public static final String PORT_QUALITY = "high";
  public static final long PORTID_QUALITY = PORT_UID(PORT_QUALITY);

  @PortDoc(doc = "Input Image")
  @ImagePortParam(isInput = true, name = "Image", uid = "iimg")
  public ImagePort inputImage;

  @PortDoc(doc = "High Quality Rendering")
  @BooleanPortParam(isInput = true, name = "High Quality", uid = "high", value = true)
  public BooleanPort inputHighQuality;

  public ImageViewerUnit() {
    super(256);
  }

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.IMAGE};
  }

  /**
   * No work happens at run time; the display is driven by the node's value listeners.
   */
  @Override
  public void execute(Workflow workflow) {
  }

  public BufferedImage getImage() {
    return inputImage.getImageValue();
  }

  public boolean getHighQuality() {
    return inputHighQuality.get();
  }

  @Override
  public IUnitVisualizer getUnitNode(IWorkflowVisualizer workflow, Unit unit) {
    // The visualizer must be a VisualWorkflow; any other implementation causes a
    // ClassCastException here.
    return new ImageViewerUnitNode((VisualWorkflow) workflow, unit);
  }

}
