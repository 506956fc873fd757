/*
 * Concatenates the main PDF and then each attachment's PDF in list order, using PDFBox's merger in
 * main memory only, and returns the merged bytes. I/O failures during the merge become error 1015,
 * while failures when closing streams are only logged.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class PdfMergerImpl extends PdfMerger {
    private static final Logger logger = LogManager.getLogger(PdfMergerImpl.class);

    @Override
    public final byte[] merge(byte[] pdf, List<Attachment> attachments) throws CDA2PDFException {
        final ByteArrayOutputStream concatenatedPdfStream = new ByteArrayOutputStream();
        final ByteArrayInputStream mainPdfStream = new ByteArrayInputStream(pdf);
        try {
            PDFMergerUtility multipartMerger = new PDFMergerUtility();

            // Added first, so the main PDF leads the merged output.
            multipartMerger.addSource(mainPdfStream);

            // The streams are kept in an array so they can be closed after mergeDocuments has read
            // them, and with an empty list only the main PDF is copied.
            ByteArrayInputStream[] attachmentStreams = new ByteArrayInputStream[attachments.size()];
            for (int i = 0; i < attachments.size(); i++) {
                Attachment attachment = attachments.get(i);
                attachmentStreams[i] = new ByteArrayInputStream(attachment.getPdfBytes());
                multipartMerger.addSource(attachmentStreams[i]);
            }

            multipartMerger.setDestinationStream(concatenatedPdfStream);
            // All buffering stays in heap memory with no temporary files, so memory use grows with
            // the total input size.
            multipartMerger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());

            for (int i = 0; i < attachments.size(); i++) {
                attachmentStreams[i].close();
            }
        } catch (IOException e) {
            throw new CDA2PDFException(1015, "CDA2PDFConverter: Unable to write document", e);
        } finally {
            try {
                mainPdfStream.close();
            } catch (IOException e) {
                logger.error("CDA2PDFConverter: Unable to close main pdf stream [" + e.getMessage() + "]", e);
            }

            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the merged content.
                concatenatedPdfStream.flush();
                concatenatedPdfStream.close();
            } catch (IOException e) {
                logger.error("CDA2PDFConverter: Unable to close concatenated pdf stream [" + e.getMessage() + "]", e);
            }
        }

        return concatenatedPdfStream.toByteArray();
    }
}
