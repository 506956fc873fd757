package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

/**
 * Immutable settings for the signature marker. Height and width are in centimetres and are passed
 * to SignatureMarkerRenderer.
 */
public final class SignatureMarkerOptions {
	
	final String text;	
	
	final int height;	
	final int width;
	
	public SignatureMarkerOptions(String text, int height, int width)
	throws CDA2PDFException {
		
		// A null text throws NullPointerException here, before any code check runs. Checks run in
		// order, so only the first failing value is reported.
		if (text.isEmpty()) {
			throw new CDA2PDFException(9000, "Marker text must be set");
		} else if (height <= 0) {
			throw new CDA2PDFException(9001, "Marker height must be greater than 1.");
		} else if (width <= 0) {
			throw new CDA2PDFException(9002, "Marker width must be greater than 1.");
		} else {
			this.text = text;
			this.height = height;
			this.width = width;
		}
	}
}
