/*
 * Holds parallel arrays of level names and qrcodegen error-correction levels, matched by index, so
 * their orders must agree.
 */
package plugins.units.image.qrcode;

import io.nayuki.qrcodegen.QrCode.Ecc;

public enum ErrorCorrection {
	;

	static final String[] ERROR_CORRECTION_ITEMS = {
		"Low",
		"Medium",
		"Quartile",
		"High"
	};

	static final Ecc[] ERROR_CORRECTIONS = {
		Ecc.LOW,
		Ecc.MEDIUM,
		Ecc.QUARTILE,
		Ecc.HIGH
	};

}
