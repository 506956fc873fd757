/*
 * Tests how each builder option shows in the PDF, comparing a default conversion with one that
 * switches every option, and checks strict mode and the hidden document information. The helpers
 * measure the PDF itself: glyph scale for font size, image pixel sizes per page by walking content
 * streams, and grey pixels in a low-resolution rendering for the section title background.
 */
package at.gv.elga.cda2pdflib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestCda.*;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

class ConversionOptionsTest extends ConverterTestBase {
	
	/**
	 * Sixty table rows make the table run past the first page, which the repeated-header check on
	 * page 2 needs. The inserted and deleted revisions test revision marks, the legal
	 * authenticator tests full-document output, and the allergy section tests the summary.
	 */
	private static byte[] richCda() throws IOException {
		final StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			rows.append("<tr><td>Zeile ").append(i).append("</td></tr>");
		}
		return cda(GENERAL, "<legalAuthenticator><assignedEntity><assignedPerson><name>Dr. Rechts</name></assignedPerson></assignedEntity></legalAuthenticator>",
				structured(section("Befund", "<paragraph>Husten <content revised=\"insert\">neu</content> <content revised=\"delete\">alt</content></paragraph>"
						+ "<table><thead><tr><th>Kopfzeile</th></tr></thead><tbody>" + rows + "</tbody></table>", media(pdf(PDRectangle.A4))),
					"<component><section><code code=\"48765-2\"/><title>Allergien</title><text>Penicillin</text></section></component>"));
	}
	
	private static float fontSizeOf(PDDocument pdf, String word) throws IOException {
		final List<Float> sizes = new ArrayList<>();
		// Records the horizontal scale of the first glyph of each string that starts with the
		// word. That scale stands for the rendered font size.
		final PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions) {
				if (text.startsWith(word)) {
					sizes.add(positions.get(0).getXScale());
				}
			}
		};
		stripper.getText(pdf);
		// Throws IndexOutOfBoundsException when the word never occurs, failing the test.
		return sizes.get(0);
	}
	
	/**
	 * Pixel size of each image drawn on the page, such as "60x20" for the logo.
	 */
	private static List<String> images(PDDocument pdf, int page) throws IOException {
		final List<String> sizes = new ArrayList<>();
		new PDFStreamEngine() {
			@Override
			protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
				// "Do" draws an XObject: images are recorded by pixel size, and forms are
				// descended into so images nested in them count too.
				if ("Do".equals(operator.getName())) {
					final PDXObject object = getResources().getXObject((COSName) operands.get(0));
					if (object instanceof PDImageXObject) {
						sizes.add(((PDImageXObject) object).getWidth() + "x" + ((PDImageXObject) object).getHeight());
					} else if (object instanceof PDFormXObject) {
						showForm((PDFormXObject) object);
					}
				}
			}
		}.processPage(pdf.getPage(page - 1));
		return sizes;
	}
	
	/**
	 * A grey title bar covers more than a few edge pixels of the first page.
	 */
	private static boolean hasGreySectionTitle(PDDocument pdf) throws IOException {
		// 36 DPI keeps the pixel loop small; the alpha byte is masked off so only the exact grey
		// RGB value is counted.
		final BufferedImage page = new PDFRenderer(pdf).renderImageWithDPI(0, 36);
		int grey = 0;
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				grey += (page.getRGB(x, y) & 0xFFFFFF) == 0xE6E6E6 ? 1 : 0;
			}
		}
		// More than 500 matching pixels count as a title bar, not stray anti-aliased edge pixels.
		return grey > 500;
	}
	
	@Test
	void defaults() throws Exception {
		try (PDDocument pdf = convertOk(builder(), richCda())) {
			final String text = text(pdf);
			// The default scale renders body text at 10.
			assertEquals(10f, fontSizeOf(pdf, "Husten"), 0.01);
			assertTrue(text.contains("Husten neu"));
			// Deleted revisions are hidden by default, and the table header is not repeated on the
			// following page.
			assertFalse(text.contains("alt"));
			assertFalse(text(pdf, 2).contains("Kopfzeile"));
			assertTrue(hasGreySectionTitle(pdf));
			assertTrue(text.contains("Penicillin"));
			assertTrue(text.contains("Dokumentinformation"));
			assertFalse(text.contains("Dr. Rechts"));
			assertFalse(text.contains("PDF erstellt"));
			// The footer logo is the only image on the first and last page.
			assertEquals(List.of("60x20"), images(pdf, 1));
			assertEquals(List.of("60x20"), images(pdf, pdf.getNumberOfPages()));
		}
	}
	
	@Test
	void everyOptionChangesThePdf() throws Exception {
		final CDA2PDFBuilder builder = builder();
		// A scale factor of 115 turns the default 10 into 11.5.
		builder.setFontScaleFactor(115);
		builder.showRevisionMarks();
		builder.repeatTableHeaderOnPageBreak();
		builder.enableSectionTitleWhiteBackgroundColor();
		builder.hideAllergyAndRiskSummary();
		builder.enableFullDocument();
		builder.showPDFCreationInformation();
		builder.setConclusionText("Mit freundlichen Grüßen");
		builder.showSignatureBox();
		builder.setSignatureBoxHeightInCM(2);
		builder.setSignatureBoxWidthInCM(3);
		builder.showMarkerInSignatureBox();
		builder.hideFooterLogo();
		try (PDDocument pdf = convertOk(builder, richCda())) {
			final String text = text(pdf);
			assertEquals(11.5f, fontSizeOf(pdf, "Husten"), 0.01);
			assertTrue(text.contains("Husten neu alt"));
			assertTrue(text(pdf, 2).contains("Kopfzeile"));
			assertFalse(hasGreySectionTitle(pdf));
			assertFalse(text.contains("Penicillin"));
			assertTrue(text.contains("Rechtlicher Unterzeichner Dr. Rechts"));
			// a body page and the attachment page
			for (int page : new int[] {1, pdf.getNumberOfPages()}) {
				// Whitespace is stripped because the extracted creation line may be split by
				// spaces or line breaks.
				assertTrue(text(pdf, page).replaceAll("\\s", "").contains("PDFerstelltvontesteram"));
			}
			assertTrue(text.contains("Mit freundlichen Grüßen"));
			// Hiding the logo leaves no image on the first and last page; page 2 shows a single
			// 85x57 image.
			assertTrue(images(pdf, 1).isEmpty());
			assertEquals(List.of("85x57"), images(pdf, 2));
			assertTrue(images(pdf, pdf.getNumberOfPages()).isEmpty());
		}
	}
	
	@Test
	void strictModeAndHiddenDocumentInformation() throws Exception {
		// Strict mode refuses the unknown element; with it disabled the element's text is printed
		// in line.
		final byte[] cda = cda(GENERAL, "", structured(section("A", "Text <blink>unbekannt</blink>", "")));
		assertNull(convert(builder(), cda));
		
		final CDA2PDFBuilder builder = builder();
		builder.setStrictModeDisabled();
		builder.hideDocumentInformation();
		try (PDDocument pdf = convertOk(builder, cda)) {
			assertTrue(text(pdf).contains("Text unbekannt"));
			assertFalse(text(pdf).contains("Dokumentinformation"));
		}
	}
}
