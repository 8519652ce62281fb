/*
 * Writes the input image to a file as JPG, PNG, GIF or BMP through ImageIO. setupPorts creates the
 * background colour port in code and disables the quality input unless JPG is selected. execute
 * picks a writer with getImageWriter and takes one of three routes: JPEG with an explicit quality,
 * BMP through ImageIO.write, or a plain ImageIO.write for the other formats. JPEG and BMP output
 * is flattened onto the background colour when the image has alpha.
 */
package plugins.units.image;

import com.sun.imageio.plugins.bmp.BMPImageWriter;
import com.sun.imageio.plugins.jpeg.JPEGImageWriter;
import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.lib.FourCC;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ColorPort;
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

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

@UnitDoc(doc = "Writes the incoming image to a file.")
@UnitPluginImpl(name = "Image Writer", uid = -7474166303362920711L, version = "1.0")
public class ImageWriterUnit extends UnitPlugin {

  protected static final long serialVersionUID = -7474166303362920711L;

  @PortDoc(doc = "Destination Path")
  @StringPortParam(isInput = true, name = "Path", uid = "path")
  public StringPort inputPath;

  @PortDoc(doc = "Image which will be written")
  @ImagePortParam(isInput = true, name = "Image", uid = "iimg")
  public ImagePort inputImage;

  @PortDoc(doc = "Format of Image")
  @IndexPortParam(isInput = true, name = "Format", uid = "form")
  public IndexPort inputFormat;

  @PortDoc(doc = "Quality (only applies to JPEG Format)")
  @IntegerPortParam(isInput = true, name = "Quality (%)", value = 100, minimum = 0, maximum = 100, step = 5, uid = "qual")
  public IntegerPort inputQuality;

  /**
   * Has no port annotation; it is created and registered in setupPorts with a white default.
   */
  @PortDoc(doc = "Background color for images with alpha written to a format not supporting alpha channels.")
  public ColorPort inputAlphaColor;

  @PortDoc(doc = "True when write has been successful")
  @BooleanPortParam(isOutput = true, name = "Write Complete", uid = "wcom")
  public BooleanPort outputComplete;

  /**
   * Index of "JPG" in imageFormats; the quality port is enabled only while the format port holds
   * this value.
   */
  public static final int IMAGE_FORMAT_JPG = 0;
  /**
   * The format port's index selects the name passed to ImageIO, so this order must agree with
   * IMAGE_FORMAT_JPG.
   */
  public static final String[] imageFormats = new String[] { //
      "JPG", //
      "PNG", //
      "GIF", //
      "BMP" //
  };

  @Override
  public UnitCategory[] getCategories() {
    return new UnitCategory[] {UnitCategory.IMAGE};
  }

  @Override
  public void setupPorts() {
    addInput(this.inputAlphaColor = new ColorPort(this, "Background Color", Color.WHITE, FourCC.stringToFourCC("bgcl")));

    inputFormat.setItems(imageFormats);

    setValueChangeListener(inputFormat, port -> inputQuality.setDisabled(inputFormat.get() != IMAGE_FORMAT_JPG));
  }

  @Nullable
  private ImageWriter getImageWriter() {
    ImageWriter writer = null;

    String fmt = imageFormats[inputFormat.getIntValue()];

    Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(fmt);
    if (iter.hasNext()) {
      writer = iter.next();
    }

    return writer;
  }

  @Override
  public void execute(Workflow workflow) {
    // An empty path skips the whole write and leaves Write Complete untouched.
    if (!inputPath.isEmpty()) {
      try {
        final ImageWriter writer = getImageWriter();
        // With no writer nothing is written and no error is reported, though the finally block
        // still sets Write Complete.
        if (writer != null) {
          final String path = FileUtils.checkPath(inputPath.get(), workflow);
          boolean result = false;
          if (writer instanceof JPEGImageWriter) {
            OutputStream outStream = new FileOutputStream(new File(path));
            // The percentage becomes a fraction, so 75 gives 0.75 and 100 gives 1.0.
            float compressionQuality = inputQuality.get() / 100f;

            // clamps the quality to the range 0..1
            ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault()) {
              // The base ImageWriteParam throws for values outside 0..1; this override stores a
              // clamped value instead, so -0.1 becomes 0.0.
              @Override
              public void setCompressionQuality(float quality) {
                float q = quality;
                if (q < 0.0f)
                  q = 0.0f;
                else if (q > 1.0F) {
                  q = 1.0f;
                }
                this.compressionQuality = q;
              }
            };
            // Explicit mode makes the writer use the quality set on this param rather than its
            // default.
            iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

            iwparam.setCompressionQuality(compressionQuality);
            ImageOutputStream ios = ImageIO.createImageOutputStream(outStream);

            writer.setOutput(ios);

            BufferedImage img;
            if (inputImage.get().getColorModel().hasAlpha()) {
              // format has no alpha channel: draw onto the background color
              img = new BufferedImage(inputImage.get().getWidth(), inputImage.get().getHeight(), BufferedImage.TYPE_INT_RGB);
              // Transparent source pixels are filled with the background colour while drawing into
              // the opaque RGB buffer.
              img.createGraphics().drawImage(inputImage.get(), 0, 0, inputAlphaColor.getColorValue(), null);
            } else {
              img = inputImage.get();
            }

            writer.write(null, new IIOImage(img, null, null), iwparam);

            ios.flush();
            writer.dispose();
            ios.close();
            outStream.close();
            result = true;
          } else if (writer instanceof BMPImageWriter) {
            final BufferedImage img;
            if (inputImage.get().getColorModel().hasAlpha()) {
              // format has no alpha channel: draw onto the background color
              img = new BufferedImage(inputImage.get().getWidth(), inputImage.get().getHeight(), BufferedImage.TYPE_INT_RGB);
              img.createGraphics().drawImage(inputImage.get(), 0, 0, inputAlphaColor.getColorValue(), null);
            } else {
              img = inputImage.get();
            }
            // ImageIO.write returns false rather than throwing when no writer fits the image,
            // which leads to the error branch below.
            result = ImageIO.write(img, imageFormats[inputFormat.get()], new File(path));
          } else {
            // PNG and GIF are written as given, without flattening, so alpha is passed to the
            // writer.
            result = ImageIO.write(inputImage.get(), imageFormats[inputFormat.get()], new File(path));
          }

          if (result) {
            setDefaultOutputTrigger();
          } else {
            error("could not write image to: " + path);
          }
        }
      } catch (IOException e) {
        error(e.getMessage());
      } finally {
        // Runs after success, failure and exceptions alike, so Write Complete becomes true
        // whenever a non-empty path was given, even if nothing was written.
        outputComplete.setBooleanValue(true);
      }
    }
  }

}
