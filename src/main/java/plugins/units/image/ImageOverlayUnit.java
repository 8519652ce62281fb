/*
 * Composites an overlay image on top of a background image, both anchored at the top-left corner,
 * and publishes the result.
 */
package plugins.units.image;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ImagePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ImagePortParam;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

@UnitDoc(doc = "Overlays an image over another image.")
@UnitPluginImpl(name = "Image Overlay", uid = 2611494055662321073L, version = "1.0")
public class ImageOverlayUnit extends UnitPlugin {

  protected static final long serialVersionUID = 2611494055662321073L;

  @PortDoc(doc = "Background Image")
  @ImagePortParam(isInput = true, name = "Background Image", uid = "img1")
  public ImagePort backgroundImage;

  @PortDoc(doc = "Overlay Image")
  @ImagePortParam(isInput = true, name = "Overlay Image", uid = "img2")
  public ImagePort overlayImage;

  @PortDoc(doc = "Resulting Image")
  @ImagePortParam(isOutput = true, name = "Image", uid = "oimg")
  public ImagePort outputImage;

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.IMAGE};
  }

  @Override
  public void execute(Workflow workflow) {
    BufferedImage image1 = backgroundImage.get();
    BufferedImage image2 = overlayImage.get();

    // If either input is missing, no output is set and no trigger fires.
    if (image1 != null && image2 != null) {
      int w = Math.max(image1.getWidth(), image2.getWidth());
      int h = Math.max(image1.getHeight(), image2.getHeight());
      // The canvas takes the larger width and the larger height: a 640x480 background with an
      // 800x200 overlay gives 800x480, and areas neither image covers stay fully transparent.
      BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

      Graphics g = result.getGraphics();
      g.drawImage(image1, 0, 0, null);
      // Drawn second so it lands on top, with its transparent pixels letting the background show
      // through.
      g.drawImage(image2, 0, 0, null);

      outputImage.set(result);
      setDefaultOutputTrigger();
    }

  }
}
