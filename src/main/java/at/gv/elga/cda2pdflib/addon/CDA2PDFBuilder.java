package at.gv.elga.cda2pdflib.addon;

import unnamed.BaseConversionSettings;

/**
 * Options of one conversion, handed to CDA2PDFConverter.
 */
public class CDA2PDFBuilder
extends BaseConversionSettings {
	
	/**
	 * Off by default, so landscape attachment pages stay landscape by being rotated onto an A4
	 * portrait page.
	 */
	private boolean disableFormatResolving = false;
	
	/**
	 * Querformatige Seiten der Anhänge werden auf Hochformat verkleinert.
	 */
	public void disableFormatResolving() {
		// This is a one-way switch, since no method clears the flag again.
		this.disableFormatResolving = true;
	}
	
	public boolean isDisableFormatResolving() {
		return this.disableFormatResolving;
	}
}
