/*
 * Checked exception whose message is the numeric code, a colon and the text, such as "20004: Page
 * not processed".
 */
package at.gv.elga.cda2pdflib.addon;

public class CDA2PDFException
extends Exception {
	
	public CDA2PDFException(int errorCode, String message) {
		super(errorCode + ": " + message);
	}
	
	public CDA2PDFException(int errorCode, String message, Throwable nestedThrowable) {
		super(errorCode + ": " + message, nestedThrowable);
	}

}
