/*
 * Concatenates the PDFs of a list of attachments and a main PDF into one document, placing every
 * attachment's pages, in list order, ahead of the main document's pages. Each source is a byte
 * array wrapped in a stream, and PDFBox's PDFMergerUtility merges them in main memory only. An
 * IOException during merging is rethrown as CDA2PDFException; errors while closing streams are
 * logged and do not stop the result from being returned.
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

public class UnstructuredBodyMerger extends PdfMerger {

	private static final Logger logger = LogManager
			.getLogger(UnstructuredBodyMerger.class);
	
	@Override
	@SneakyThrows
	public final byte[] merge(final byte[] mainPdfContent, final List<Attachment> attachments) {
        final ByteArrayOutputStream cdaPdfOutputStream = new ByteArrayOutputStream();
        final ByteArrayInputStream mainPdfInputStream = new ByteArrayInputStream(mainPdfContent);
        final PDFMergerUtility mergerUtility = new PDFMergerUtility();
        
        try {
            final ByteArrayInputStream[] attachmentStreams = new ByteArrayInputStream[attachments.size()];
        	// Each attachment gets its own stream, kept in the array so it can be closed after the
        	// merge; the order of the addSource calls fixes the page order of the output.
        	for (int i = 0; i < attachments.size(); i++) {
        		final Attachment attachment = attachments.get(i);
            	attachmentStreams[i] = new ByteArrayInputStream(attachment.getPdfBytes());
                mergerUtility.addSource(attachmentStreams[i]);
        	}
        	
            // Added last, so for attachments A and B the output runs A, B, then the main PDF.
            mergerUtility.addSource(mainPdfInputStream);

            mergerUtility.setDestinationStream(cdaPdfOutputStream);
            mergerUtility.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
            
        	for (int i = 0; i < attachments.size(); i++) {
        		attachmentStreams[i].close();
        	}
        }
        catch (final IOException ex) {
            throw new CDA2PDFException(1030, "UnstructuredBodyMerger: Unable to write document", ex);
        }
        finally {
        	try {
        		mainPdfInputStream.close();
        	}
        	catch (IOException e) {
        		logger.error("UnstructuredBodyMerger: Unable to close main pdf stream ["+e.getMessage()+"]", e);
        	}
        	try {
        		cdaPdfOutputStream.flush();
        		cdaPdfOutputStream.close();
        	}
        	catch (IOException e) {
        		logger.error("UnstructuredBodyMerger: Unable to close concatenated pdf stream ["+e.getMessage()+"]", e);
        	}	
        }

        return cdaPdfOutputStream.toByteArray();
	}

}
