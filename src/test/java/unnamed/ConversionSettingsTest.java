/*
 * Unit tests of builder validation: allowed ranges, a required auth user, forced values for the
 * letter service, and which options each document kind refuses, each checked by the numeric code
 * at the start of the exception message.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ConversionSettingsTest {
	
	/**
	 * Expects a CDA2PDFException whose message begins with the code and a colon, e.g. "7000:".
	 */
	private static void assertCode(int code, Executable executable) {
		final CDA2PDFException e = assertThrows(CDA2PDFException.class, executable);
		assertTrue(e.getMessage().startsWith(code + ":"), e.getMessage());
	}
	
	@Test
	void rangesAndAuthUser() throws Exception {
		final CDA2PDFBuilder builder = new CDA2PDFBuilder();
		// Both ends of each range are accepted: font scale 50 to 115, box height 1 to 20, box
		// width 1 to 18; one step outside throws.
		builder.setFontScaleFactor(50);
		builder.setFontScaleFactor(115);
		assertCode(7000, () -> builder.setFontScaleFactor(49));
		assertCode(7000, () -> builder.setFontScaleFactor(116));
		builder.setSignatureBoxHeightInCM(20);
		assertCode(7013, () -> builder.setSignatureBoxHeightInCM(0));
		assertCode(7013, () -> builder.setSignatureBoxHeightInCM(21));
		builder.setSignatureBoxWidthInCM(18);
		assertCode(7014, () -> builder.setSignatureBoxWidthInCM(0));
		assertCode(7014, () -> builder.setSignatureBoxWidthInCM(19));
		// The auth user is only checked when parameters are requested; a missing or empty user
		// fails alike.
		assertCode(7001, builder::getTransformParameters);
		builder.setAuthUser("");
		assertCode(7001, builder::getTransformParameters);
	}
	
	@Test
	void letterServiceForcesFontScaleAndRefusesDeprecatedDocuments() throws Exception {
		final CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.setAuthUser("tester");
		builder.setFontScaleFactor(110);
		builder.enableAddAddressForLetterService();
		// The letter service replaces the chosen scale of 110 with 80, and a deprecated document
		// is then refused with 7002.
		assertEquals("80", builder.getTransformParameters().get("fontScaleFactor"));
		builder.setDocumentDeprecated();
		assertCode(7002, builder::getTransformParameters);
	}
	
	@Test
	void vaccinationDocumentsRefuseOtherOptions() throws Exception {
		// The array order fixes the codes: option i must fail with 7003 + i, so inserting or
		// moving an entry shifts every expected code after it.
		final Consumer<CDA2PDFBuilder>[] options = new Consumer[] {
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::showRevisionMarks,
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::setStrictModeDisabled,
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::repeatTableHeaderOnPageBreak,
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::enableExcludeAttachments,
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::enableAddAddressForLetterService,
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::enableUnstructuredBodyLast,
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::enableFullDocument,
			(Consumer<CDA2PDFBuilder>) CDA2PDFBuilder::enableSectionTitleWhiteBackgroundColor };
		for (int i = 0; i < options.length; i++) {
			final CDA2PDFBuilder builder = new CDA2PDFBuilder();
			options[i].accept(builder);
			// Each option is allowed for other documents before being refused for vaccination
			// documents.
			builder.validateSettingsForNonVaccinationDocument();
			assertCode(7003 + i, builder::validateSettingsForVaccinationDocument);
		}
		
		final CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.disableVaccinationDetails();
		builder.validateSettingsForVaccinationDocument();
		// The reverse case: vaccination details can be disabled only for vaccination documents.
		assertCode(7012, builder::validateSettingsForNonVaccinationDocument);
	}
}
