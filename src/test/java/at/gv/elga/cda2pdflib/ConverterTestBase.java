/*
 * Shared helpers that convert CDA bytes through CDA2PDFConverter as a library caller would, load
 * the result with PDFBox and extract its text, either whole or one page at a time.
 */
package at.gv.elga.cda2pdflib;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Converts test documents as a caller of the library does and reads the result.
 */
abstract class ConverterTestBase {
	
	static CDA2PDFBuilder builder() {
		// Sets an auth user, since a builder without one is refused.
		final CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.setAuthUser("tester");
		return builder;
	}
	
	/**
	 * Null when the conversion was refused.
	 */
	static PDDocument convert(CDA2PDFBuilder builder, byte[] cda) throws IOException {
		final ByteArrayOutputStream pdf = new CDA2PDFConverter(builder).xmlToPdfPerXsl(new ByteArrayInputStream(cda));
		// Callers own the returned document and must close it.
		return pdf == null ? null : PDDocument.load(pdf.toByteArray());
	}
	
	static PDDocument convertOk(CDA2PDFBuilder builder, byte[] cda) throws IOException {
		final PDDocument pdf = convert(builder, cda);
		// Turns a refused conversion into an assertion failure rather than a NullPointerException
		// later on.
		assertNotNull(pdf, "conversion failed");
		return pdf;
	}
	
	/**
	 * Text of one page, 1-based.
	 */
	static String text(PDDocument pdf, int page) throws IOException {
		final PDFTextStripper stripper = new PDFTextStripper();
		// Start and end are both this page, so only its text is returned.
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(pdf);
	}
	
	static String text(PDDocument pdf) throws IOException {
		return new PDFTextStripper().getText(pdf);
	}
}
