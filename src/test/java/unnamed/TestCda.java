/*
 * Builds test fixtures: PDFBox renders PDF pages to bytes, and XML fragments are joined by plain
 * string concatenation into a CDA document returned as UTF-8 bytes. The fragment helpers nest. A
 * media entry goes into a section's extra markup, sections go into a structured body, or a PDF
 * goes into an unstructured body, and either body is then passed to cda. Every argument is
 * inserted verbatim, so callers must supply well-formed XML.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Builds small CDA documents and PDF attachments for the tests.
 */
public final class TestCda {
	
	public static final String GENERAL = "1.2.40.0.34.11.1";
	/**
	 * Width 842 exceeds height 595, giving a landscape page size to pass to pdf().
	 */
	public static final PDRectangle LANDSCAPE = new PDRectangle(842, 595);
	
	/**
	 * A PDF with one page per size, each showing "Anhang Seite N".
	 */
	public static byte[] pdf(PDRectangle... sizes) throws IOException {
		// Try-with-resources closes the document only after its bytes are copied out.
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < sizes.length; i++) {
				final PDPage page = new PDPage(sizes[i]);
				doc.addPage(page);
				// Each page's content stream is closed before the next page is added and before
				// the document is saved.
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 24);
					content.newLineAtOffset(100, 300);
					// Adding 1 to the zero-based index makes page labels start at 1.
					content.showText("Anhang Seite " + (i + 1));
					content.endText();
				}
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}
	
	/**
	 * Meant to be passed as the more argument of section.
	 */
	public static String media(byte[] pdf) {
		return "<entry><observationMedia classCode=\"OBS\" moodCode=\"EVN\"><value mediaType=\"application/pdf\" representation=\"B64\">"
				+ Base64.getEncoder().encodeToString(pdf) + "</value></observationMedia></entry>";
	}
	
	public static String section(String title, String text, String more) {
		return "<component><section><title>" + title + "</title><text>" + text + "</text>" + more + "</section></component>";
	}
	
	/**
	 * With no arguments the join yields an empty structuredBody.
	 */
	public static String structured(String... sections) {
		return "<component><structuredBody>" + String.join("", sections) + "</structuredBody></component>";
	}
	
	/**
	 * An alternative to structured: pass the result as the body of cda.
	 */
	public static String unstructured(byte[] pdf) {
		return "<component><nonXMLBody><text mediaType=\"application/pdf\" representation=\"B64\">"
				+ Base64.getEncoder().encodeToString(pdf) + "</text></nonXMLBody></component>";
	}
	
	/**
	 * A CDA with the given templateIds, header additions and body.
	 */
	public static byte[] cda(String templateIds, String header, String body) {
		final StringBuilder ids = new StringBuilder();
		// Splitting on a single space turns "a b" into two templateId elements, while a double
		// space yields one with an empty root.
		for (String id : templateIds.split(" ")) {
			ids.append("<templateId root=\"").append(id).append("\"/>");
		}
		// Header markup lands after versionNumber and before recordTarget, and the body becomes
		// the last child. UTF-8 encoding matches the declaration and the non-ASCII street name.
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ClinicalDocument xmlns=\"urn:hl7-org:v3\" xmlns:sdtc=\"urn:hl7-org:sdtc\">"
				+ ids + "<id root=\"1.2.3\" extension=\"DOC-1\"/><title>Entlassungsbrief</title><effectiveTime value=\"20240305101500+0100\"/>"
				+ "<setId root=\"1.2.3\" extension=\"SET-1\"/><versionNumber value=\"2\"/>" + header
				+ "<recordTarget><patientRole><id root=\"1.2.40.0.10.1.4.3.1\" extension=\"1234010180\"/>"
				+ "<addr><streetAddressLine>Hauptstraße 1</streetAddressLine><postalCode>1010</postalCode><city>Wien</city></addr>"
				+ "<patient><name><given>Maria</given><given>Anna</given><family>Muster</family></name>"
				+ "<administrativeGenderCode code=\"F\" displayName=\"Female\"/><birthTime value=\"19800101\"/></patient></patientRole></recordTarget>"
				+ "<author><time value=\"20240305\"/><assignedAuthor><assignedPerson><name><prefix>Dr.</prefix><given>Hans</given><family>Arzt</family></name></assignedPerson>"
				+ "</assignedAuthor></author><custodian><assignedCustodian><representedCustodianOrganization><name>Klinikum Wien</name>"
				+ "</representedCustodianOrganization></assignedCustodian></custodian>" + body + "</ClinicalDocument>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}
}
