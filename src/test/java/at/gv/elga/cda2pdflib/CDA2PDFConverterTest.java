/*
 * End-to-end tests that convert generated CDA documents and check the resulting PDF's page count,
 * page order and numbering, its text, rotation and metadata, the embedded CDA file and refusals.
 * Each PDF is opened in try-with-resources so it is closed after the checks.
 */
package at.gv.elga.cda2pdflib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestCda.*;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.io.ByteArrayInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class CDA2PDFConverterTest extends ConverterTestBase {
	
	/**
	 * The body is a two-page PDF, A4 portrait then landscape, so the result has the two attachment
	 * pages plus a single page for the document's own data.
	 */
	private static byte[] unstructuredCda() throws Exception {
		return cda(GENERAL, "", unstructured(pdf(PDRectangle.A4, LANDSCAPE)));
	}
	
	@Test
	void generalDocumentWithAttachment() throws Exception {
		final byte[] cda = cda(GENERAL, "", structured(
				section("Anamnese", "<paragraph>Husten seit <content>drei</content> Tagen</paragraph><list><item>Fieber</item></list>", ""),
				section("Befund", "<table><thead><tr><th>Wert</th></tr></thead><tbody><tr><td>CRP 12</td></tr></tbody></table>", media(pdf(PDRectangle.A4, LANDSCAPE)))));
		// One body page plus the two attachment pages give 3 pages, and the footer counts them
		// all.
		try (PDDocument pdf = convertOk(builder(), cda)) {
			assertEquals(3, pdf.getNumberOfPages());
			final String body = text(pdf, 1);
			for (String expected : new String[] {"Entlassungsbrief", "05.03.2024", "Maria Anna Muster", "Dr. Hans Arzt", "Klinikum Wien",
					"Husten seit drei Tagen", "Fieber", "CRP 12", "Seite 1 von 3"}) {
				assertTrue(body.contains(expected), expected);
			}
			assertTrue(text(pdf, 3).contains("Anhang Seite 2"));
			assertTrue(text(pdf, 3).contains("Seite 3 von 3"));
			// getPage is zero-based, so this is the third page, the landscape attachment page,
			// which keeps its 90-degree rotation.
			assertEquals(90, pdf.getPage(2).getRotation());
			
			final PDDocumentInformation info = pdf.getDocumentInformation();
			assertTrue(info.getTitle().startsWith("Entlassungsbrief_"));
			// The auth user set in builder() appears as custom metadata.
			assertEquals("tester", info.getCustomMetadataValue("Benutzer"));
			assertTrue(info.getCustomMetadataValue("Zeitpunkt").endsWith(" Uhr"));
			assertEquals(CDA2PDFConverter.getVersionCode(), info.getCustomMetadataValue("Version"));
			assertNotNull(pdf.getDocumentCatalog().getMetadata());
		}
	}
	
	@Test
	void unstructuredBodyComesFirstUnlessLast() throws Exception {
		// By default the unstructured body's pages come first and the document data page follows
		// as page 3.
		try (PDDocument pdf = convertOk(builder(), unstructuredCda())) {
			assertEquals(3, pdf.getNumberOfPages());
			assertTrue(text(pdf, 1).contains("Anhang Seite 1"));
			assertTrue(text(pdf, 3).contains("Entlassungsbrief"));
		}
		final CDA2PDFBuilder builder = builder();
		builder.enableUnstructuredBodyLast();
		// With the body last, the order flips: document data on page 1, attachment pages after it.
		try (PDDocument pdf = convertOk(builder, unstructuredCda())) {
			assertTrue(text(pdf, 1).contains("Entlassungsbrief"));
			assertTrue(text(pdf, 3).contains("Anhang Seite 2"));
		}
	}
	
	@Test
	void letterServicePutsTheAddressPageFirst() throws Exception {
		final CDA2PDFBuilder builder = builder();
		builder.enableAddAddressForLetterService();
		// The address page comes first, pushing the attachment pages to 2 and 3 and the document
		// data to page 4.
		try (PDDocument pdf = convertOk(builder, unstructuredCda())) {
			assertEquals(4, pdf.getNumberOfPages());
			assertTrue(text(pdf, 1).contains("Hauptstraße 1"));
			assertTrue(text(pdf, 1).contains("1010 Wien"));
			assertTrue(text(pdf, 2).contains("Anhang Seite 1"));
			assertTrue(text(pdf, 4).contains("Seite 4 von 4"));
		}
	}
	
	@Test
	void nullifiedDocumentIsMarkedDeprecated() throws Exception {
		try (PDDocument pdf = convertOk(builder(), cda(GENERAL, "<sdtc:statusCode code=\"nullified\"/>", structured(section("A", "B", ""))))) {
			// The spaced-out marker text is expected on the pages of a document whose status is
			// nullified.
			assertTrue(text(pdf).contains("S T O R N I E R T"));
		}
	}
	
	@Test
	void attachesTheCdaAsAssociatedFile() throws Exception {
		final CDA2PDFBuilder builder = builder();
		builder.attachCDAToPDF();
		final CDA2PDFConverter converter = new CDA2PDFConverter(builder);
		final byte[] cda = cda(GENERAL, "", structured(section("A", "B", "")));
		try (PDDocument pdf = PDDocument.load(converter.xmlToPdfPerXsl(new ByteArrayInputStream(cda)).toByteArray())) {
			// The embedded CDA is looked up under the PDF name with its extension changed to .xml,
			// and only its byte length is compared.
			final String xmlName = converter.getCDAFilename().replace(".pdf", ".xml");
			assertEquals(cda.length, pdf.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get(xmlName).getEmbeddedFile().toByteArray().length);
		}
	}
	
	@Test
	void unsupportedDocumentsAreRefused() throws Exception {
		// An unknown template id and a builder without an auth user both make the conversion
		// return null.
		assertNull(convert(builder(), cda("1.2.3.4", "", structured(section("A", "B", "")))));
		assertNull(convert(new CDA2PDFBuilder(), cda(GENERAL, "", structured(section("A", "B", "")))));
	}
}
