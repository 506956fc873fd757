/*
 * Abstract step that combines a main PDF with the PDFs of a list of attachments into one byte
 * array.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.List;

public abstract class PdfMerger {

    public abstract byte[] merge(byte[] bytes, List<Attachment> attachments) throws CDA2PDFException;
}
