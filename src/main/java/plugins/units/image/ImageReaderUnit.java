/*
 * Loads an image file with ImageIO and publishes the image, its size, its pixel type and a success
 * flag. setupPorts fills the type port's labels from imageTypes. execute resets the success flag
 * before each read, so a failed read never leaves it true from a previous run.
 */
package plugins.units.image;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ImagePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ImagePortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@UnitDoc(doc = "Reads an image from a specified location of the file system.")
@UnitPluginImpl(name = "Image Reader", uid = 5772590123753298599L, version = "1.0")
public class ImageReaderUnit extends UnitPlugin {

  protected static final long serialVersionUID = 5772590123753298599L;

  @PortDoc(doc = "Path")
  @StringPortParam(isInput = true, name = "Path", uid = "path")
  public StringPort inputPath;

  @PortDoc(doc = "Loaded Image")
  @ImagePortParam(isOutput = true, name = "Image", uid = "img_")
  public ImagePort outputImage;
  @PortDoc(doc = "Width of Image in Pixels")
  @IntegerPortParam(isOutput = true, name = "Width", uid = "widt")
  public IntegerPort outputWidth;
  @PortDoc(doc = "Height of Image in Pixels")
  @IntegerPortParam(isOutput = true, name = "Height", uid = "heig")
  public IntegerPort outputHeight;
  @PortDoc(doc = "Image Type (RGB (88), ARGB (8888), ARGB (8888) Premultiplied, BGR (888), BGR (888), ABGR (888), ABGR (888) Premultiplied, RGB (565), RGB (555), Grayscale (8-bit), Grayscale (16-bit), Binary or Indexed Color)")
  @IndexPortParam(isOutput = true, name = "Type", uid = "type")
  public IndexPort outputType;
  @PortDoc(doc = "True when Images has been loaded")
  @BooleanPortParam(isOutput = true, name = "Loaded", uid = "_ldd")
  public BooleanPort outputLoaded;

  /**
   * Labels are indexed by the BufferedImage type constant: TYPE_CUSTOM is 0 and shows "N/A",
   * TYPE_INT_RGB is 1, and so on up to TYPE_BYTE_INDEXED at 13, so the order must follow those
   * constants; entries 4 and 5 (TYPE_INT_BGR and TYPE_3BYTE_BGR) share one label.
   */
  public static final String[] imageTypes = new String[] { //
      "N/A", //
      "RGB (888)", //
      "ARGB (8888)", //
      "ARGB (8888) Premultiplied", //
      "BGR (888)", //
      "BGR (888)", //
      "ABGR (888)", //
      "ABGR (888) Premultiplied", //
      "RGB (565)", //
      "RGB (555)", //
      "Grayscale (8-bit)", //
      "Grayscale (16-bit)", //
      "Binary", //
      "Indexed Color" };

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.IMAGE};
  }

  @Override
  public void setupPorts() {
    outputType.setItems(imageTypes);
  }

  @Override
  public void execute(Workflow workflow) {
    outputLoaded.set(false);

    String filepath = FileUtils.checkPath(inputPath.get(), workflow);
    try {
      BufferedImage newImage = ImageIO.read(new File(filepath));
      // ImageIO.read returns null rather than throwing when no installed reader recognises the
      // file, so that case is reported apart from I/O errors.
      if (newImage != null) {
        outputLoaded.set(true);
        outputImage.set(newImage);
        outputWidth.set(newImage.getWidth());
        outputHeight.set(newImage.getHeight());
        // Stores the raw type constant, which selects the matching label in imageTypes.
        outputType.set(newImage.getType());

        // The output trigger fires only after a successful read; both failure paths report an
        // error and leave Loaded false.
        setDefaultOutputTrigger();
      } else {
        error("could not read image: " + filepath);
      }
    } catch (IOException e) {
      error(e.getMessage());
    }
  }

}
