/*
 * Builds one PDF that starts with the main PDF's first page, then the pages of every attachment in
 * list order, then the main PDF's remaining pages. The main PDF is loaded twice, once trimmed to
 * its first page and once with that page removed. Each part is saved to bytes and queued with the
 * attachments in PDFMergerUtility, which merges in main memory only. IOExceptions are rethrown as
 * CDA2PDFException.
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
import org.apache.pdfbox.pdmodel.PDDocument;

public class UnstructuredBodyWithLetterHeadMerger extends PdfMerger {

	private static final Logger logger = LogManager
			.getLogger(UnstructuredBodyWithLetterHeadMerger.class);
	
	@Override
	@SneakyThrows
	public final byte[] merge(final byte[] mainPdfContent, final List<Attachment> attachments) {
        final ByteArrayOutputStream cdaPdfOutputStream = new ByteArrayOutputStream();
        final PDFMergerUtility mergerUtility = new PDFMergerUtility();
        
        try {
        	final PDDocument firstPage = PDDocument.load(mainPdfContent);
            // Pages are removed from the highest index down so that lower indices stay valid; for
            // 3 pages the loop removes index 2, then 1, leaving index 0, and for one page it does
            // nothing.
            final int pages = firstPage.getNumberOfPages();
            
            // delete every page after the first
            for (int i = pages - 1; i > 0; i--)
            	firstPage.removePage(i);

            final ByteArrayOutputStream firstPageStream = new ByteArrayOutputStream();
        	firstPage.save(firstPageStream);
        	firstPage.close();
            mergerUtility.addSource(new ByteArrayInputStream(firstPageStream.toByteArray()));

            final ByteArrayInputStream[] attachmentStreams = new ByteArrayInputStream[attachments.size()];
        	for (int i = 0; i < attachments.size(); i++) {
        		final Attachment attachment = attachments.get(i);
            	attachmentStreams[i] = new ByteArrayInputStream(attachment.getPdfBytes());
                mergerUtility.addSource(attachmentStreams[i]);
        	}

        	// The original bytes are loaded a second, independent time, so the trimming above does
        	// not affect this copy; for a one-page main PDF this document is left with no pages.
        	final PDDocument restPages = PDDocument.load(mainPdfContent);
            restPages.removePage(0);
            
            final ByteArrayOutputStream restPagesStream = new ByteArrayOutputStream();
        	restPages.save(restPagesStream);
        	restPages.close();
            mergerUtility.addSource(new ByteArrayInputStream(restPagesStream.toByteArray()));
            
            // For a 3-page main PDF and attachments A and B, the output order is page 1, A, B,
            // then pages 2 and 3.
            mergerUtility.setDestinationStream(cdaPdfOutputStream);
            mergerUtility.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());

        	for (int i = 0; i < attachments.size(); i++) {
        		attachmentStreams[i].close();
        	}
        }
        catch (final IOException ex) {
            throw new CDA2PDFException(1031, "UnstructuredBodyWithLetterHeadMerger: Unable to write document", ex);
        }
        finally {
        	try {
        		cdaPdfOutputStream.flush();
        		cdaPdfOutputStream.close();
        	}
        	catch (IOException e) {
        		logger.error("UnstructuredBodyWithLetterHeadMerger: Unable to close concatenated pdf stream ["+e.getMessage()+"]", e);
        	}	
        }

        return cdaPdfOutputStream.toByteArray();
	}

}
