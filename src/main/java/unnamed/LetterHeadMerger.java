/*
 * Concatenates a main PDF and the PDFs of a list of attachments into one PDF, with the main
 * document's pages first and each attachment's pages following in list order. All input and output
 * is held in byte arrays, and PDFBox's PDFMergerUtility merges them in main memory only. An
 * IOException from the merge is rethrown as CDA2PDFException, while failures when closing streams
 * are only logged.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class LetterHeadMerger extends PdfMerger {

	private static final Logger logger = LogManager
			.getLogger(LetterHeadMerger.class);
	
	@Override
	@SneakyThrows
	public final byte[] merge(final byte[] mainPdfContent, final List<Attachment> attachments) {
        final ByteArrayOutputStream cdaPdfOutputStream = new ByteArrayOutputStream();
        final ByteArrayInputStream mainPdfInputStream = new ByteArrayInputStream(mainPdfContent);
        final PDFMergerUtility mergerUtility = new PDFMergerUtility();
        
        try {
            // Added before the attachments, so the merged output starts with the main document.
            mergerUtility.addSource(mainPdfInputStream);

            final ByteArrayInputStream[] attachmentStreams = new ByteArrayInputStream[attachments.size()];
        	for (int i = 0; i < attachments.size(); i++) {
        		final Attachment attachment = attachments.get(i);
            	attachmentStreams[i] = new ByteArrayInputStream(attachment.getPdfBytes());
                mergerUtility.addSource(attachmentStreams[i]);
        	}
        	
            mergerUtility.setDestinationStream(cdaPdfOutputStream);
            mergerUtility.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
            
        	for (int i = 0; i < attachments.size(); i++) {
        		attachmentStreams[i].close();
        	}
        }
        catch (final IOException ex) {
            throw new CDA2PDFException(1029, "LetterHeadMerger: Unable to write document", ex);
        }
        finally {
        	try {
        		mainPdfInputStream.close();
        	}
        	catch (IOException e) {
        		logger.error("LetterHeadMerger: Unable to close main pdf stream ["+e.getMessage()+"]", e);
        	}
        	try {
        		cdaPdfOutputStream.flush();
        		cdaPdfOutputStream.close();
        	}
        	catch (IOException e) {
        		logger.error("LetterHeadMerger: Unable to close concatenated pdf stream ["+e.getMessage()+"]", e);
        	}	
        }

    	// Closing a ByteArrayOutputStream has no effect on its buffer, so the merged bytes can
    	// still be read after the finally block.
    	return cdaPdfOutputStream.toByteArray();
	}

}
