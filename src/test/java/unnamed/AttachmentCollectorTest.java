/*
 * Checks how AttachmentCollector rebuilds a one-page attachment onto an A4 portrait media box, and
 * when it keeps a landscape page landscape through rotation.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class AttachmentCollectorTest {
	
	/**
	 * Returns the rotation of the rebuilt page, whose media box is always A4 portrait.
	 */
	private static int rebuiltRotation(CDA2PDFBuilder builder, PDRectangle size) throws Exception {
		final Attachment attachment = new Attachment();
		new AttachmentCollector().export(builder, attachment, TestCda.pdf(size));
		try (PDDocument rebuilt = PDDocument.load(attachment.getPdfBytes())) {
			final PDPage page = rebuilt.getPage(0);
			// Both sizes are rounded because the media box is stored as floats; 595 by 842 points
			// is A4 portrait.
			assertEquals(595, Math.round(page.getMediaBox().getWidth()));
			assertEquals(842, Math.round(page.getMediaBox().getHeight()));
			return page.getRotation();
		}
	}
	
	@Test
	void landscapePagesStayLandscapeUnlessFormatResolvingIsDisabled() throws Exception {
		// A portrait Letter page needs no rotation; a landscape page is rotated 90 degrees unless
		// format resolving is disabled.
		assertEquals(0, rebuiltRotation(new CDA2PDFBuilder(), PDRectangle.LETTER));
		assertEquals(90, rebuiltRotation(new CDA2PDFBuilder(), TestCda.LANDSCAPE));
		
		final CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.disableFormatResolving();
		assertEquals(0, rebuiltRotation(builder, TestCda.LANDSCAPE));
	}
}
