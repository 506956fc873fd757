/*
 * Tests the vaccination document view: events are listed with date, product, lot and performer,
 * intended administrations appear only in the recommendation view, and options meant for other
 * documents are refused.
 */
package at.gv.elga.cda2pdflib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TestCda.*;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class VaccinationDocumentTest extends ConverterTestBase {
	
	/**
	 * Builds one substanceAdministration entry performed by the same person; the mood code decides
	 * whether it is a given vaccination (EVN) or an intended one (INT).
	 */
	private static String vaccination(String moodCode, String date, String material) {
		return "<entry><substanceAdministration classCode=\"SBADM\" moodCode=\"" + moodCode + "\"><effectiveTime value=\"" + date + "\"/>"
				+ "<consumable><manufacturedProduct><manufacturedMaterial>" + material + "</manufacturedMaterial></manufacturedProduct></consumable>"
				+ "<performer><assignedEntity><assignedPerson><name><given>Eva</given><family>Impf</family></name></assignedPerson></assignedEntity></performer>"
				+ "</substanceAdministration></entry>";
	}
	
	private static final byte[] CDA = cda("1.2.40.0.34.6.0.11.0.1 1.2.40.0.34.6.0.11.0.2", "", structured(section("Impfungen", "<paragraph>Narrativ</paragraph>",
			vaccination("EVN", "20230412", "<code displayName=\"FSME\"/><name>FSME-Immun</name><lotNumberText>LOT-4711</lotNumberText>")
			+ vaccination("EVN", "20220101", "<code displayName=\"Tetanus-Impfstoff\"/>")
			+ vaccination("INT", "20260301", "<code displayName=\"Masern-Impfstoff\"/>"))));
	
	@Test
	void showsVaccinationsWithOrWithoutDetails() throws Exception {
		try (PDDocument pdf = convertOk(builder(), CDA)) {
			final String text = text(pdf);
			// Dates appear as day.month.year, and the section's narrative text is left out in
			// favour of the entries.
			assertTrue(text.contains("12.04.2023 FSME-Immun LOT-4711 Eva Impf"));
			assertTrue(text.contains("01.01.2022 Tetanus-Impfstoff"));
			assertFalse(text.contains("Narrativ"));
			// The intended (INT) entry stays hidden outside the recommendation view.
			assertFalse(text.contains("Masern-Impfstoff"));
		}
		final CDA2PDFBuilder builder = builder();
		builder.disableVaccinationDetails();
		try (PDDocument pdf = convertOk(builder, CDA)) {
			assertTrue(text(pdf).contains("FSME-Immun"));
			// Without details the product stays but the lot number is gone.
			assertFalse(text(pdf).contains("LOT-4711"));
		}
	}
	
	@Test
	void recommendationViewShowsBannerAndRecommendations() throws Exception {
		final CDA2PDFBuilder builder = builder();
		builder.enableRecommendationView();
		builder.setBannerText("Nur eine Empfehlung");
		try (PDDocument pdf = convertOk(builder, CDA)) {
			final String text = text(pdf);
			assertTrue(text.contains("Nur eine Empfehlung"));
			assertTrue(text.contains("Impfempfehlungen"));
			// In this view the intended entry is listed with its date after the material.
			assertTrue(text.contains("Masern-Impfstoff 01.03.2026"));
		}
	}
	
	@Test
	void optionsForTheOtherKindOfDocumentAreRefused() throws Exception {
		final CDA2PDFBuilder builder = builder();
		builder.enableSectionTitleWhiteBackgroundColor();
		// A general-document option makes the vaccination conversion return null, and the
		// vaccination-only option does the same for a general document.
		assertNull(convert(builder, CDA));
		
		final CDA2PDFBuilder details = builder();
		details.disableVaccinationDetails();
		assertNull(convert(details, cda(GENERAL, "", structured(section("A", "B", "")))));
	}
}
