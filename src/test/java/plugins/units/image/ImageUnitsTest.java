/*
 * Tests the image units on PNG files that the png helper draws into a JUnit temporary folder. The
 * checks cover sizes, pixel colours, the formats ImageIO readers report and the printed triggers.
 * The QR test chains the generator and the scanner through a saved file.
 */
package plugins.units.image;

import com.toolsonair.ui.workflow.UnitNode;
import com.toolsonair.ui.workflow.VisualWorkflow;
import host.Harness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import plugins.units.image.qrcode.QRCodeGeneratorUnit;
import plugins.units.image.qrcode.QRCodeScannerUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ImageUnitsTest {
	@TempDir
	Path tmp;

	/**
	 * Fills a whole image of the given type with one colour, saves it as PNG and returns its path.
	 */
	private String png(String _name, int _w, int _h, int _type, Color _c) throws Exception {
		BufferedImage img = new BufferedImage(_w, _h, _type);
		Graphics2D g = img.createGraphics();
		g.setColor(_c);
		g.fillRect(0, 0, _w, _h);
		g.dispose();
		File f = tmp.resolve(_name).toFile();
		ImageIO.write(img, "png", f);
		return f.getPath();
	}

	private String overlay() throws Exception {
		// A one-pixel red image with an alpha channel, used as input for every output format.
		return png("o.png", 1, 1, BufferedImage.TYPE_INT_ARGB, Color.RED);
	}

	@Test
	void overlayIsAsLargeAsBothAndBlends() throws Exception {
		Harness h = Harness.start(ImageOverlayUnit.class, "img1=" + png("red.png", 100, 50, BufferedImage.TYPE_INT_RGB, Color.RED),
				"img2=" + png("blue.png", 20, 80, BufferedImage.TYPE_INT_ARGB, new Color(0, 0, 255, 128))).execute();
		BufferedImage o = (BufferedImage) h.value("oimg");
		assertEquals(100, o.getWidth());
		assertEquals(80, o.getHeight());
		// Point (50,70) lies below the 100x50 red image and to the right of the 20x80 blue one, so
		// nothing covers it and its alpha is 0.
		assertEquals(0, o.getRGB(50, 70) >>> 24);
		Color c = new Color(o.getRGB(10, 10), true);
		// At (10,10) the half-transparent blue lies over red, so both channels stay above 100.
		assertTrue(c.getRed() > 100 && c.getBlue() > 100, c.toString());
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void readerReportsSizeAndTypeAndRejectsText() throws Exception {
		Harness h = Harness.start(ImageReaderUnit.class, "path=" + png("a.png", 30, 20, BufferedImage.TYPE_INT_RGB, Color.GREEN)).execute();
		assertEquals(30, h.value("widt"));
		assertEquals(20, h.value("heig"));
		// Type 5 is BufferedImage.TYPE_3BYTE_BGR, the type the PNG is read back as.
		assertTrue(h.printed().contains("type (Type) = 5 (BGR (888))"));
		Files.writeString(tmp.resolve("t.txt"), "text");
		h.set("path", tmp + "/t.txt").execute();
		// A text file is not an image, so _ldd is false and no trigger fires.
		assertEquals(false, h.value("_ldd"));
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void viewerNodeDrawsTheImageThatArrives() throws Exception {
		Harness h = Harness.start(ImageViewerUnit.class);
		// Builds the viewer's node component on a fresh VisualWorkflow before any image arrives.
		JComponent c = ((UnitNode) h.run.unit.getUnitNode(new VisualWorkflow(), h.run.unit)).getComponent();
		h.set("iimg", png("v.png", 64, 48, BufferedImage.TYPE_INT_RGB, Color.RED));
		// Sizing and laying out the component by hand lets it paint off screen into a
		// BufferedImage.
		c.setSize(c.getPreferredSize());
		c.doLayout();
		BufferedImage shot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.paint(shot.getGraphics());
		assertEquals(Color.RED.getRGB(), shot.getRGB(c.getWidth() / 2, c.getHeight() / 2));
	}

	@Test
	void writerWritesEachFormatAndFlattensAlphaForBmp() throws Exception {
		String[] names = {"jpeg", "png", "gif", "bmp"};
		// Forms 0 to 3 must produce files that ImageIO identifies as jpeg, png, gif and bmp.
		for (int form = 0; form < 4; form++) {
			String out = tmp + "/w" + form;
			Harness h = Harness.start(ImageWriterUnit.class, "path=" + out, "iimg=" + overlay(), "form=" + form, "bgcl=#00FF00").execute();
			assertTrue(h.printed().contains("trigger trgo"), names[form]);
			try (ImageInputStream in = ImageIO.createImageInputStream(new File(out))) {
				ImageReader r = ImageIO.getImageReaders(in).next();
				assertEquals(names[form], r.getFormatName().toLowerCase());
			}
		}
		Harness h = Harness.start(ImageWriterUnit.class, "path=" + tmp + "/t.bmp", "iimg=" + png("t.png", 4, 4, BufferedImage.TYPE_INT_ARGB, new Color(0, 0, 0, 0)), "form=3", "bgcl=#00FF00").execute();
		// The fully transparent pixels come out as the green background colour.
		assertEquals(0x00FF00, ImageIO.read(new File(tmp + "/t.bmp")).getRGB(1, 1) & 0xFFFFFF);
		h.printed();
		// A failed write of a JPEG goes through the JDK-internal writer type (needs --add-exports).
		h.set("path", tmp + "/no/such/dir/x.jpg").set("form", "0").execute();
		// A target folder that does not exist fires no trigger.
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void qrCodeRoundTripAndBlankImage() throws Exception {
		Harness g = Harness.start(QRCodeGeneratorUnit.class, "iTxt=HELLO", "errC=0", "modS=10", "borM=4").execute();
		BufferedImage qr = (BufferedImage) g.value("outI");
		// A border of 4 on each side around the 21-module symbol makes 29 modules, and 29 times 10
		// pixels gives 290, matching the SVG viewBox of 29.
		assertEquals(290, qr.getWidth());
		assertTrue(((String) g.value("outS")).contains("viewBox=\"0 0 29 29\""));
		File f = tmp.resolve("qr.png").toFile();
		ImageIO.write(qr, "png", f);
		Harness s = Harness.start(QRCodeScannerUnit.class, "qdci=" + f).execute();
		assertEquals("HELLO", s.value("text"));
		assertTrue(s.printed().contains("trigger trgo"));
		s.set("qdci", png("blank.png", 50, 50, BufferedImage.TYPE_INT_RGB, Color.WHITE)).execute();
		// A blank white image holds no code, so the scanner fires nothing.
		assertFalse(s.printed().contains("trigger"));
	}
}
