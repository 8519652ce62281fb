/*
 * Turns input text into a QR code, rendered both as a raster image and as an SVG string.
 * setupPorts fills the error-correction choice list from the ErrorCorrection names, and execute
 * uses the chosen index to pick from the parallel level array, so list position and array position
 * must match. Each run encodes the text once and reuses that one symbol for both outputs, then
 * fires the default output trigger.
 */
package plugins.units.image.qrcode;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ImagePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.ImagePortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.awt.image.BufferedImage;

import io.nayuki.qrcodegen.QrCode;

/**
 * A unit that uses the qrcodegen package to create qr codes.
 */
@UnitPluginImpl(name="QR Code Generator", uid=4853560262932862563L, version="1.0")
@UnitDoc(doc="QR Code Generator")
public class QRCodeGeneratorUnit extends UnitPlugin {

	protected static final long serialVersionUID = 4853560262932862563L;

	@PortDoc(doc="Input Text")
	@StringPortParam(uid="iTxt", name="Input Text", value="", isInput=true)
	public StringPort inputText;

	@PortDoc(doc="Error Correction Level")
	@IndexPortParam(uid="errC", name="Error Correction", isInput=true)
	public IndexPort inputErrorCorrection;

	@PortDoc(doc="Module Scale Factor")
	@IntegerPortParam(uid="modS", name="Module Scale ", value=10, minimum=1, maximum=100, isInput=true)
	public IntegerPort inputModuleScale;

	@PortDoc(doc="Number of Border Modules to add")
	@IntegerPortParam(uid="borM", name="Border Modules", value=4, minimum=1, maximum=10, isInput=true)
	public IntegerPort inputBorderModules;

	@PortDoc(doc="Output Image")
	@ImagePortParam(uid="outI", name="Output Image", isOutput=true)
	public ImagePort outputImage;

	@PortDoc(doc="Output SVG String")
	@StringPortParam(uid="outS", name="Output SVG", isOutput=true)
	public StringPort outputSvgString;


	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.IMAGE };
	}

	@Override
	protected void setupPorts() {
		inputErrorCorrection.setItems(ErrorCorrection.ERROR_CORRECTION_ITEMS);
	}

	@Override
	public void execute(Workflow _workflow) {

		// The selected index picks the level by position; e.g. index 2, listed as "Quartile",
		// yields Ecc.QUARTILE.
		QrCode.Ecc errC = ErrorCorrection.ERROR_CORRECTIONS[inputErrorCorrection.get()];
		QrCode qr = QrCode.encodeText(inputText.get(), errC);

		int modS = inputModuleScale.get();
		int borM = inputBorderModules.get();
		// Each module becomes modS by modS pixels, with borM modules of border on every side; e.g.
		// a 21-module symbol at scale 10 with border 4 is (21 + 2*4) * 10 = 290 pixels square.
		BufferedImage img = qr.toImage(modS, borM);
		outputImage.set(img);

		// The SVG takes only the border count and is not scaled by modS, so its size is in module
		// units.
		String svg = qr.toSvgString(borM);
		outputSvgString.set(svg);

		setDefaultOutputTrigger();
	}

}
