/*
 * Swing node that shows a 320x240 preview of the viewer unit's image, updating the picture and its
 * render quality from value listeners on the unit's two input ports.
 */
package plugins.units.image;

import com.bbg.jgx.core.GxImage;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.ui.workflow.UnitNode;
import com.toolsonair.ui.workflow.VisualWorkflow;

import javax.swing.SwingUtilities;

public class ImageViewerUnitNode extends UnitNode {

  public static final double PREVIEW_WIDTH = 320;
  public static final double PREVIEW_HEIGHT = 240;

  private final GxImage imageView;
  private ImageViewerUnit imageUnit;

  public ImageViewerUnitNode(VisualWorkflow visualProcess, Unit unit) {
    super(visualProcess, unit);

    imageUnit = (ImageViewerUnit) unit;

    imageView = new GxImage(0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);
    imageView.setPickable(false);
    imageView.setStretchMode(2);
    nodeContainer.addCustomPrim(imageView);

    Port<?> imagePort = unit.findPortByUID(ImageViewerUnit.PORTID_IMAGE);
    Port<?> qualityPort = unit.findPortByUID(ImageViewerUnit.PORTID_QUALITY);

    // Each change updates the preview and then asks repaintLater for a repaint.
    unit.setValueChangeListener(imagePort, value -> imageChanged());
    unit.setValueChangeListener(qualityPort, value -> highQualityChanged());
  }

  private void highQualityChanged() {
    // High quality maps to 1 and otherwise to 0 for the second argument of setRenderQuality.
    int rq = 0;
    if (imageUnit.getHighQuality()) {
      rq = 1;
    }
    imageView.setRenderQuality(1, rq);
    repaintLater();
  }

  private void repaintLater() {
    // A repaint is queued onto the event dispatch thread only when called from another thread, and
    // the queued task skips it when no image is set.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater( () -> {
        if (imageView != null && imageView.getImage() != null) {
          imageView.repaint();
        }
      });
    }
  }

  private void imageChanged() {
    imageView.setImage(imageUnit.getImage(), false);
    repaintLater();
  }
}
