/*
 * Tests HelperParser directly on generated CDA bytes: attachment count and pages, file names,
 * status, patient text, body kind, attachment exclusion and the error code for malformed XML.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestCda.*;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.text.SimpleDateFormat;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class HelperParserTest {
	
	private static HelperParser parse(CDA2PDFBuilder builder, byte[] cda) throws Exception {
		final HelperParser parser = new HelperParser(builder);
		parser.parse(cda, null);
		return parser;
	}
	
	@Test
	void readsAttachmentsPatientStatusAndFileNames() throws Exception {
		final CDA2PDFBuilder builder = new CDA2PDFBuilder();
		// The first attachment has two A4 pages and the second one Letter page, so page counts and
		// numbering per attachment can be told apart.
		final byte[] cda = cda(GENERAL, "<sdtc:statusCode code=\"nullified\"/>", structured(
				section("Befund", "Text", media(pdf(PDRectangle.A4, PDRectangle.A4))),
				section("Labor", "Text", media(pdf(PDRectangle.LETTER)))));
		final HelperParser parser = parse(builder, cda);
		
		assertEquals(2, parser.attachments.size());
		assertEquals(2, parser.attachments.get(0).pageCount);
		assertEquals(1, parser.attachments.get(1).pageCount);
		assertEquals("Anhang_2.pdf", parser.attachments.get(1).fileName);
		assertEquals("application/pdf", parser.attachments.get(1).mimeType);
		assertEquals("nullified", parser.statusCode);
		assertFalse(parser.hasUnstructuredBody());
		assertEquals("Maria Anna Muster, geb. 01. Januar 1980", HeaderFooterGenerator.describePatient(parser));
		// The expected stamp uses the yyyy-MM-dd_HH-mm pattern on the builder's own creation date,
		// so the test does not depend on the clock.
		final String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(builder.getCreatedDate());
		assertEquals("Entlassungsbrief_" + stamp + ".pdf", parser.getPdfFileName());
		assertEquals("Entlassungsbrief_" + stamp + ".xml", parser.getXmlFileName());
	}
	
	@Test
	void unstructuredBodyAndExcludedAttachments() throws Exception {
		final byte[] cda = cda(GENERAL, "", unstructured(pdf(PDRectangle.A4)));
		final HelperParser parser = parse(new CDA2PDFBuilder(), cda);
		assertTrue(parser.hasUnstructuredBody());
		// The unstructured body's PDF counts as an attachment; excluding attachments leaves the
		// list empty.
		assertEquals(1, parser.attachments.size());
		
		final CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.enableExcludeAttachments();
		assertTrue(parse(builder, cda).attachments.isEmpty());
	}
	
	@Test
	void malformedCdaIsRefused() {
		// An unclosed root element cannot be parsed and is refused with code 8002.
		final CDA2PDFException e = assertThrows(CDA2PDFException.class, () -> parse(new CDA2PDFBuilder(), "<ClinicalDocument>".getBytes()));
		assertTrue(e.getMessage().startsWith("8002"));
	}
}
