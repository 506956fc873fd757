/*
 * Builds an XSL-FO document with one page per attachment page and has the converter render it,
 * giving frame pages that carry the header, footer and side note. Patient, document states, file
 * name, logo and notes are formatted once into shared static content that every page sequence
 * reuses. Each attachment page gets its own page master with its media box size and rotation, and
 * a sequence whose initial page number continues the overall numbering. The patient and file-name
 * helpers are static, so other code can reuse them.
 */
package unnamed;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Draws the frame pages for the attachments: the same header, footer and vertical note as the body pages, one
 * page per attachment page and of its size, numbered on from the body.
 */
public final class HeaderFooterGenerator {
	
	// Seitenränder wie in RootTemplateDefault.xsl (CommonTemplates.xsl); FOP dreht die Randnotiz gegen die Seite, nicht gegen den Rahmen
	private static final String MASTER = "<fo:simple-page-master master-name=\"frame%d\" page-width=\"%spt\" page-height=\"%spt\" reference-orientation=\"%d\">"
			+ "<fo:region-body margin-top=\"45pt\" margin-bottom=\"65pt\" margin-left=\"60pt\" margin-right=\"40pt\"/>"
			+ "<fo:region-before extent=\"45pt\" precedence=\"true\"/><fo:region-after extent=\"65pt\" precedence=\"true\"/><fo:region-start extent=\"40pt\" reference-orientation=\"%d\"/></fo:simple-page-master>";
	
	/**
	 * Placeholders in order: the escaped patient description, then the escaped document states.
	 * With text-align-last justify, the space leader pushes the bold states to the right edge.
	 */
	private static final String HEADER = "<fo:static-content flow-name=\"xsl-region-before\">"
			+ "<fo:block margin-left=\"60pt\" margin-right=\"40pt\" padding-top=\"20pt\" border-bottom=\"0.5pt solid #808080\" text-align-last=\"justify\">"
			+ "%s<fo:leader leader-pattern=\"space\"/><fo:inline font-weight=\"bold\">%s</fo:inline></fo:block></fo:static-content>";
	
	/**
	 * Placeholders in order: the two column widths, the file name, the total page count and the
	 * logo markup. "%%" yields a literal percent sign after formatting, and fo:page-number counts
	 * from each sequence's initial page number.
	 */
	private static final String FOOTER = "<fo:static-content flow-name=\"xsl-region-after\">"
			+ "<fo:block margin-left=\"60pt\" margin-right=\"40pt\" padding-top=\"10pt\">"
			+ "<fo:table table-layout=\"fixed\" width=\"100%%\" border-top=\"0.5pt solid #808080\">"
			+ "<fo:table-column column-width=\"%s\"/><fo:table-column column-width=\"%s\"/><fo:table-body start-indent=\"0pt\" end-indent=\"0pt\"><fo:table-row>"
			+ "<fo:table-cell padding-top=\"4pt\"><fo:block>%s</fo:block><fo:block>Seite <fo:page-number/> von %d</fo:block></fo:table-cell>"
			+ "<fo:table-cell padding-top=\"4pt\"><fo:block text-align=\"end\">%s</fo:block></fo:table-cell>"
			+ "</fo:table-row></fo:table-body></fo:table></fo:block></fo:static-content>";
	
	/**
	 * Added to the static content only when the builder's notes are non-empty.
	 */
	private static final String VERTICAL_NOTES = "<fo:static-content flow-name=\"xsl-region-start\" font-size=\"7pt\">"
			+ "<fo:block text-align=\"center\" padding-top=\"15pt\">%s</fo:block></fo:static-content>";
	
	/**
	 * The Base64 text goes into a data URI unescaped; it holds no XML-special characters.
	 */
	private static final String LOGO = "<fo:external-graphic src=\"url('data:image/png;base64,%s')\" content-height=\"20pt\" fox:alt-text=\"Logo\"/>";
	
	/**
	 * Joins with comma and space, e.g. states "A" and "B" give "A, B"; an empty list gives "".
	 */
	public static String joinDocumentStates(CDA2PDFBuilder builder) {
		return String.join(", ", builder.getDocumentStates());
	}
	
	/**
	 * "Vorname Nachname, geb. 01. Januar 1980", ohne Geburtsdatum wenn es unlesbar ist.
	 */
	public static String describePatient(HelperParser cda) {
		// Without a readable birth date formatDate yields null, and only the name is returned.
		final String birthDate = new CdaDate(cda.patientBirthTime).formatDate();
		return birthDate == null ? cda.patientName : cda.patientName + ", geb. " + birthDate;
	}
	
	public static String getFileName(HelperParser cda) {
		return cda.getPdfFileName();
	}
	
	/**
	 * Renders one frame page per attachment page; without attachments a single empty A4 page.
	 */
	public byte[] generatePdf(CDA2PDFConverter converter, int finalNumberOfBodyPages, int totalNumberOfPages,
			List<Attachment> attachments, HelperParser cda, CDA2PDFBuilder builder) throws CDA2PDFException {
		
		// By default the attachments follow the body, e.g. 2 body pages make the first attachment
		// page number 3. When an unstructured body comes first they start at 1, or at 2 when the
		// letter-service address page precedes them.
		int pageNumber = finalNumberOfBodyPages + 1;
		if (cda.hasUnstructuredBody() && !builder.isUnstructuredBodyLast()) {
			pageNumber = builder.isAddAddressForLetterService() ? 2 : 1;
		}
		final String logo = builder.isHideFooterLogo() ? "" : String.format(LOGO, builder.getLogoB64String());
		final String staticContent = String.format(HEADER, escape(describePatient(cda)), escape(joinDocumentStates(builder)))
				+ String.format(FOOTER, builder.getFooterColumnsWidth()[0], builder.getFooterColumnsWidth()[1], escape(getFileName(cda)), totalNumberOfPages, logo)
				+ (builder.getVerticalNotes().isEmpty() ? "" : String.format(VERTICAL_NOTES, escape(builder.getVerticalNotes())));
		
		final StringBuilder masters = new StringBuilder();
		final StringBuilder sequences = new StringBuilder();
		int frame = 0;
		try {
			for (Attachment attachment : attachments) {
				try (PDDocument pdf = PDDocument.load(attachment.getPdfBytes())) {
					for (PDPage page : pdf.getPages()) {
						// Arguments: the master index, the media box width and height in points,
						// the page rotation, and the side note's rotation turned a further 90
						// degrees modulo 360, so rotation 270 gives 0.
						masters.append(String.format(MASTER, frame, page.getMediaBox().getWidth(), page.getMediaBox().getHeight(), page.getRotation(), (page.getRotation() + 90) % 360));
						// The frame counter runs across all attachments, so master names stay
						// unique (frame0, frame1, ...) and each sequence points at its own master.
						sequences.append(sequence(frame++, pageNumber++, staticContent));
					}
				}
			}
		} catch (IOException e) {
			// Any attachment PDFBox cannot load aborts the whole frame generation with code 1036.
			throw new CDA2PDFException(1036, "HeaderFooterGenerator: Unable to read attachment", e);
		}
		// XSL-FO needs at least one page master and one page sequence, so without attachment pages
		// an empty A4 portrait page is rendered with no static content.
		if (frame == 0) {
			masters.append(String.format(MASTER, frame, "595", "842", 0, 90));
			sequences.append(sequence(frame, pageNumber, ""));
		}
		
		return converter.renderXmlString("<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:fox=\"http://xmlgraphics.apache.org/fop/extensions\""
				+ " xml:lang=\"de\" font-family=\"LiberationSans\" font-size=\"8pt\"><fo:layout-master-set>" + masters
				+ "</fo:layout-master-set>" + sequences + "</fo:root>");
	}
	
	/**
	 * The empty block gives the mandatory flow some content, so each page carries only the static
	 * regions.
	 */
	private static String sequence(int frame, int pageNumber, String staticContent) {
		return "<fo:page-sequence master-reference=\"frame" + frame + "\" initial-page-number=\"" + pageNumber + "\">" + staticContent
				+ "<fo:flow flow-name=\"xsl-region-body\"><fo:block/></fo:flow></fo:page-sequence>";
	}
	
	private static String escape(String text) {
		// The ampersand is replaced first; doing it later would turn the entities just inserted
		// into "&amp;lt;" and the like.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
