/*
 * Parses a CDA document once with XPath and keeps its status code, title, body kind, patient name
 * and birth time, plus its PDF attachments, for the frame pages and file names. Every path matches
 * elements by local name, so namespace prefixes do not matter. The builder decides whether
 * attachments are collected at all and supplies the creation date used in the file names. Call
 * parse before reading any field or getter; until then the fields are null and the list is empty.
 */
package unnamed;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads what the conversion needs besides the stylesheet: status, file names, patient and the
 * PDF attachments of a CDA document.
 */
public final class HelperParser {
	
	/**
	 * A missing node makes the string evaluations below yield an empty string, not null.
	 */
	private static final String DOCUMENT = "/*[local-name()='ClinicalDocument']";
	private static final String PATIENT = DOCUMENT + "/*[local-name()='recordTarget']/*[local-name()='patientRole']/*[local-name()='patient']";
	
	/**
	 * Supplies the exclude-attachments flag and the creation date for the file names.
	 */
	private final CDA2PDFBuilder builder;
	
	/**
	 * Normalisierte PDF-Anhänge in Dokumentreihenfolge
	 */
	public final List<Attachment> attachments = new ArrayList<>();
	
	/**
	 * sdtc:statusCode des Dokuments, "nullified" bei storniertem Dokument
	 */
	public String statusCode;
	
	/**
	 * Vornamen und Familienname des Patienten
	 */
	public String patientName;
	
	/**
	 * Geburtsdatum des Patienten im CDA-Format, z.B. 19800101
	 */
	public String patientBirthTime;
	
	private String title;
	private boolean nonXMLBody;
	
	public HelperParser(CDA2PDFBuilder builder) {
		this.builder = builder;
	}
	
	public final void parse(byte[] cdaBytes, CDA2PDFConverter converter) throws CDA2PDFException {
		final Document doc = CdaParser.parse(cdaBytes);
		final XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			this.statusCode = xpath.evaluate(DOCUMENT + "/*[local-name()='statusCode']/@code", doc);
			this.title = xpath.evaluate(DOCUMENT + "/*[local-name()='title']", doc).trim();
			// BOOLEAN evaluation is true as soon as one nonXMLBody component exists.
			this.nonXMLBody = (Boolean) xpath.evaluate(DOCUMENT + "/*[local-name()='component']/*[local-name()='nonXMLBody']", doc, XPathConstants.BOOLEAN);
			this.patientBirthTime = xpath.evaluate(PATIENT + "/*[local-name()='birthTime']/@value", doc);
			
			// Only the first name element counts; its given and family parts are trimmed and
			// joined by single spaces in document order, e.g. Maria, Anna, Muster gives "Maria
			// Anna Muster".
			final NodeList names = (NodeList) xpath.evaluate(PATIENT + "/*[local-name()='name'][1]/*[local-name()='given' or local-name()='family']", doc, XPathConstants.NODESET);
			final StringBuilder name = new StringBuilder();
			for (int i = 0; i < names.getLength(); i++) {
				name.append(i > 0 ? " " : "").append(names.item(i).getTextContent().trim());
			}
			this.patientName = name.toString();
			
			// The early return comes after the patient data is read, so excluding attachments
			// leaves every other field set and only the list empty.
			if (this.builder.isExcludeAttachmentsEnabled()) {
				return;
			}
			// The union returns the PDFs of observationMedia and of an unstructured body in
			// document order, which sets the list order.
			final NodeList pdfs = (NodeList) xpath.evaluate("//*[local-name()='observationMedia']/*[local-name()='value'][@mediaType='application/pdf']"
					+ " | //*[local-name()='nonXMLBody']/*[local-name()='text'][@mediaType='application/pdf']", doc, XPathConstants.NODESET);
			for (int i = 0; i < pdfs.getLength(); i++) {
				final Element pdf = (Element) pdfs.item(i);
				final Attachment attachment = new Attachment();
				attachment.mimeType = pdf.getAttribute("mediaType");
				// Names are numbered from 1 by position among all PDFs found, so the second
				// becomes "Anhang_2.pdf".
				attachment.fileName = "Anhang_" + (i + 1) + ".pdf";
				// The element text is decoded from Base64 here, and AttachmentCollector receives
				// the raw PDF bytes together with the attachment.
				new AttachmentCollector().export(this.builder, attachment, Base64.decodeBase64(pdf.getTextContent()));
				this.attachments.add(attachment);
			}
		} catch (XPathExpressionException e) {
			throw new CDA2PDFException(8000, "Invalid xPath expression");
		}
	}
	
	/**
	 * True for an unstructured document, whose body is a nonXMLBody.
	 */
	public final boolean hasUnstructuredBody() {
		return this.nonXMLBody;
	}
	
	public final String getPdfFileName() {
		return this.getFileName() + ".pdf";
	}
	
	public final String getXmlFileName() {
		return this.getFileName() + ".xml";
	}
	
	private String getFileName() {
		// The title, an underscore, then the builder's creation date through the shared timestamp
		// format; both getters only append the extension.
		return this.title + "_" + DateFormats.fileTimestampFormat.get().format(this.builder.getCreatedDate());
	}
}
