package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.HashMap;

/**
 * Holds one attachment after normalisation: its page count, its rebuilt PDF bytes and a PageSetup
 * for each page.
 */
public final class Attachment {
	
	/**
	 * Dateiname des Anhangs
	 */
	public String fileName;
	
	/**
	 * MIME Typ des Anhangs
	 */
	public String mimeType;
	
	/**
	 * Anzahl der Seiten im Anhang
	 */
	public int pageCount;
	
	/**
	 * PDF Bytes des normalisierten Anhangs
	 */
	private byte[] pdfBytes;		
	
	/**
	 * Page Setups je Seitennummer
	 */
	public final HashMap<Integer, PageSetup> pages = new HashMap<>();
	
	/**
	 * Returns a copy, so callers cannot change the stored bytes. This throws NullPointerException
	 * until setPdfBytes has been called.
	 */
	public final byte[] getPdfBytes() {
		return this.pdfBytes.clone();
	}
	
	/**
	 * Stores a copy of the array, so later changes by the caller do not reach this object.
	 */
	public final void setPdfBytes(byte[] newPdfBytes) {
		this.pdfBytes = newPdfBytes.clone();
	}
	
	/**
	 * Page numbers start at 1, matching the keys that AttachmentCollector.export writes. A page
	 * with no entry gives error 20004 instead of returning null.
	 */
	public final PageSetup getPage(int pageNumber) throws CDA2PDFException {
		if(!this.pages.containsKey(pageNumber)) {
			throw new CDA2PDFException(20004, "Page not processed");
		} else {
			return this.pages.get(pageNumber);
		}
	}
}
