/*
 * Reads the text from a QR code image on the input port using ZXing. getBinaryBitmap wraps the
 * image as a luminance source and binarizes it, and execute decodes that with a MultiFormatReader
 * and writes the text out. The default trigger fires only when the decoded text is non-empty. When
 * no code is found, the exception is logged and neither the output nor a trigger is set in that
 * run.
 */
package plugins.units.image.qrcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ImagePort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ImagePortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.util.HashMap;

/**
 * A unit that uses zxing to scan qr codes.
 */
@UnitPluginImpl(name="QR Code Scanner", uid=2645709556895350293L, version="1.0")
@UnitDoc(doc="Scans QR Codes")
public class QRCodeScannerUnit extends UnitPlugin {

	protected static final long serialVersionUID = 2645709556895350293L;

	@PortDoc(doc="QR Code Image")
	@ImagePortParam(uid="qdci", name="QR Code Image", isInput=true)
	public ImagePort inputQRCodeImage;

	@PortDoc(doc="Text")
	@StringPortParam(uid="text", name="Text", isOutput=true)
	public StringPort outputText;


	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.IMAGE };
	}

	@Override
	public void execute(Workflow _workflow) {
		BinaryBitmap bmap = getBinaryBitmap();

		try {
			MultiFormatReader reader = new MultiFormatReader();
			//note: maybe the hints parameter can be used to refine the scanner features
			Result qrCodeResult = reader.decode(bmap, new HashMap<DecodeHintType,Object>());
			outputText.set(qrCodeResult.getText());
			setDefaultTrigger(!outputText.isEmpty());
		} catch (NotFoundException _e) {
			Logging.logException(_e);
		}
	}

	private BinaryBitmap getBinaryBitmap() {
		// HybridBinarizer turns luminance into black and white using local thresholds, which copes
		// with uneven lighting across the image.
		return new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(inputQRCodeImage.get())));
	}

}
