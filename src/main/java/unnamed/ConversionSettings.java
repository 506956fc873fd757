/*
 * Collects conversion options as flags and values, checks ranges in its setters, and turns
 * everything into the string map that getTransformParameters returns. Subclasses supply the footer
 * column widths, the logo and the layout parameters. Two validate methods reject options that do
 * not fit vaccination or non-vaccination documents, and getTransformParameters adds its own
 * cross-check and needs a non-empty authUser. The creation time is fixed lazily on first use and
 * reused by later reads.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class ConversionSettings {

    /**
     * Inclusive bounds enforced by setFontScaleFactor, and the default factor of 100 lies inside
     * them.
     */
    public static final int MIN_FONT_SCALE = 50;
    public static final int MAX_FONT_SCALE = 115;

    /**
     * Signature box limits in centimetres, used by the two signature box setters and in their
     * error messages.
     */
    public static final int MIN_SIGNATURE_BOX_HEIGHT = 1;
    public static final int MAX_SIGNATURE_BOX_HEIGHT = 20;
    public static final int MIN_SIGNATURE_BOX_WIDTH = 1;
    public static final int MAX_SIGNATURE_BOX_WIDTH = 18;

    /**
     * Only state text that getDocumentStates can return, and it is added once
     * setDocumentDeprecated has been called.
     */
    public static final String DEPRECATED = "S T O R N I E R T";
    /**
     * Shared key for the letter service flag, used both in the parameter map and in the
     * vaccination validation message.
     */
    public static final String KEY_LETTER_SERVICE = "addAddressForLetterService";

    private boolean revisionMarks;
    private boolean attachCda;
    private boolean documentDeprecated;
    private boolean hideFooterLogo;
    private boolean strictModeDisabled;
    private String authUser;
    private Date createdDate;
    private Calendar createdCalendar;
    private int fontScaleFactor = 100;
    private boolean repeatTableHeader = false;
    private boolean excludeAttachments = false;
    private boolean addAddressForLetterService = false;
    private boolean unstructuredBodyLast = false;
    private boolean fullDocument = false;
    private boolean vaccinationFullDetails = true;
    private boolean sectionTitleWhiteBackgroundColor = false;
    /**
     * Passed unchanged as bannerText unless setBannerText replaces it, and a null set there goes
     * into the map as null.
     */
    private String bannerText = "Diese Impfempfehlungen berücksichtigen die individuellen Situationen nicht. Die Durchführung einer Impfung ist eine ärztliche Entscheidung.";
    private boolean showRecommendationView = false;
    private boolean vaccinationDocument = false;
    /**
     * Empty unless showPDFCreationInformation fills it, and it is read through getVerticalNotes,
     * which maps null to an empty string.
     */
    private String verticalNotes = "";
    private String conclusion = "";
    private boolean showSignatureBox = false;
    private int signatureBoxHeightInCM = 5;
    private int signatureBoxWidthInCM = 18;
    private boolean showMarkerInSignatureBox = false;
    private boolean hideDocumentInformation = false;
    private boolean hideAllergyAndRiskSummary = false;

    public String getVerticalNotes() {
        // Vaccination documents with the recommendation view get fixed note text, and any stored
        // notes are ignored in that case.
        if (getVaccinationDocument() && showRecommendationView) {
            return "Berechnungen basierend auf dem Impfplan Österreich - herausgegeben vom nationalen Impfgremium";
        }

        return verticalNotes == null ? "" : verticalNotes;
    }

    public void setVaccinationDocument(boolean vaccinationDocument) {
        this.vaccinationDocument = vaccinationDocument;
    }

    public boolean getVaccinationDocument() {
        return vaccinationDocument;
    }

    public void enableFullDocument() {
        this.fullDocument = true;
    }

    public void disableVaccinationDetails() {
        this.vaccinationFullDetails = false;
    }

    public void showRevisionMarks() {
        this.revisionMarks = true;
    }


    /**
     * Overwrites any earlier vertical notes with a German line naming the user and the creation
     * date, formatted by germanLongDateFormat.
     */
    public void showPDFCreationInformation() {
        // Prints "null" as the user if authUser is not set yet; call setAuthUser first. Also fixes
        // createdDate at this moment.
        this.verticalNotes = "PDF erstellt von " + authUser + " am " + DateFormats.germanLongDateFormat.get().format(getCreatedDate()) + ".";

    }

    public void attachCDAToPDF() {
        this.attachCda = true;
    }

    public boolean attachCDAEnabled() {
        return this.attachCda;
    }

    public boolean isDocumentDeprecated() {
        return this.documentDeprecated;
    }

    public int getFontScaleFactor() {
        return this.fontScaleFactor;
    }

    public boolean isExcludeAttachmentsEnabled() {
        return this.excludeAttachments;
    }

    public void setDocumentDeprecated() {
        this.documentDeprecated = true;
    }

    public void setStrictModeDisabled() {
        this.strictModeDisabled = true;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void enableAddAddressForLetterService() {
        this.addAddressForLetterService = true;
    }

    public boolean isAddAddressForLetterService() {
        return this.addAddressForLetterService;
    }

    public void repeatTableHeaderOnPageBreak() {
        this.repeatTableHeader = true;
    }

    public void hideFooterLogo() {
        this.hideFooterLogo = true;
    }

    public void enableExcludeAttachments() {
        this.excludeAttachments = true;
    }

    public void enableRecommendationView() {
        this.showRecommendationView = true;
    }


    /**
     * The first call fixes the creation time, and later calls return copies of that same instant,
     * so all timestamps of one conversion match.
     */
    public Date getCreatedDate() {
        if (this.createdDate == null) {
            this.createdDate = new Date();
        }

        // return a copy so callers cannot change the stored date
        return (Date) this.createdDate.clone();
    }

    /**
     * Built once from the first created date and reused after that, and unlike getCreatedDate it
     * returns the stored instance itself.
     */
    public Calendar getCreatedCalendar() {
        if (this.createdCalendar == null) {
            this.createdCalendar = Calendar.getInstance();
            this.createdCalendar.setTime(getCreatedDate());
        }
        return this.createdCalendar;
    }

    public void setFontScaleFactor(int fontScaleFactor) throws CDA2PDFException {
        // Both bounds are inclusive: 50 and 115 are accepted, while 49 or 116 throws 7000 and
        // leaves the factor unchanged.
        if (fontScaleFactor >= MIN_FONT_SCALE && fontScaleFactor <= MAX_FONT_SCALE) {
            this.fontScaleFactor = fontScaleFactor;
        } else {
            throw new CDA2PDFException(7000, "Invalid font scale factor. Factor must be between [" + MIN_FONT_SCALE + "," + MAX_FONT_SCALE + "]");
        }
    }

    public String getAuthUser() throws CDA2PDFException {
        // Null and empty both fail with 7001, so any path that needs the user stops here when none
        // was set.
        if (this.authUser == null || this.authUser.length() == 0) {
            throw new CDA2PDFException(7001, "Parameter 'authUser' must be set");
        }

        return this.authUser;
    }

    public boolean isHideFooterLogo() {
        return this.hideFooterLogo;
    }

    /**
     * Returns an empty array unless the document is deprecated, and one entry otherwise.
     */
    public String[] getDocumentStates() {
        ArrayList<String> states = new ArrayList<>();

        if (this.documentDeprecated) {
            states.add(DEPRECATED);
        }

        return states.toArray(new String[0]);
    }

    public abstract String[] getFooterColumnsWidth();

    public abstract String getLogoB64String();

    public void enableUnstructuredBodyLast() {
        this.unstructuredBodyLast = true;
    }

    public boolean isUnstructuredBodyLast() {
        return this.unstructuredBodyLast;
    }

    public void enableSectionTitleWhiteBackgroundColor() {
        this.sectionTitleWhiteBackgroundColor = true;
    }

    public void validateSettingsForNonVaccinationDocument() throws CDA2PDFException {
        // Only the vaccination details flag is checked, and disableVaccinationDetails is the one
        // method that clears it.
        if (!this.vaccinationFullDetails) {
            throw new CDA2PDFException(7012, "Parameter 'disableVaccinationDetails' is only supported for vaccination documents.");
        }
    }

    public void setBannerText(String bannerText) {
        this.bannerText = bannerText;
    }

    public void setConclusionText(String conclusion) {
        this.conclusion = conclusion;
    }

    public void showSignatureBox() {
        this.showSignatureBox = true;
    }

    public void setSignatureBoxHeightInCM(int signatureBoxHeightInCM) throws CDA2PDFException {
        // The lower check of greater than zero matches the minimum of 1: 20 is accepted, while 0
        // or 21 throws 7013 and keeps the old value.
        if (signatureBoxHeightInCM > 0 && signatureBoxHeightInCM <= MAX_SIGNATURE_BOX_HEIGHT) {
            this.signatureBoxHeightInCM = signatureBoxHeightInCM;
        } else {
            throw new CDA2PDFException(7013, "Invalid signature box height. Value must be between [" + MIN_SIGNATURE_BOX_HEIGHT + "," + MAX_SIGNATURE_BOX_HEIGHT + "]");
        }
    }

    public void setSignatureBoxWidthInCM(int signatureBoxWidthInCM) throws CDA2PDFException {
        // Same pattern as the height, with an upper limit of 18 that is also the default width,
        // and out-of-range values throw 7014.
        if (signatureBoxWidthInCM > 0 && signatureBoxWidthInCM <= MAX_SIGNATURE_BOX_WIDTH) {
            this.signatureBoxWidthInCM = signatureBoxWidthInCM;
        } else {
            throw new CDA2PDFException(7014, "Invalid signature box width. Value must be between [" + MIN_SIGNATURE_BOX_WIDTH + "," + MAX_SIGNATURE_BOX_WIDTH + "]");
        }
    }

    public void showMarkerInSignatureBox() {
        this.showMarkerInSignatureBox = true;
    }

    public void hideDocumentInformation() {
        this.hideDocumentInformation = true;
    }

    public void hideAllergyAndRiskSummary() {
        this.hideAllergyAndRiskSummary = true;
    }

    /**
     * Checks the flags in a fixed order and throws on the first one set, so only one error code is
     * reported even when several flags are set.
     */
    public void validateSettingsForVaccinationDocument() throws CDA2PDFException {
        if (this.revisionMarks) {
            throw new CDA2PDFException(7003, "Parameter 'showRevisionMarks' not supported for vaccination documents.");
        }
        if (this.strictModeDisabled) {
            throw new CDA2PDFException(7004, "Parameter 'strictModeDisabled' not supported for vaccination documents.");
        }
        if (this.repeatTableHeader) {
            throw new CDA2PDFException(7005, "Parameter 'repeatTableHeaderOnPageBreak' not supported for vaccination documents.");
        }
        if (this.excludeAttachments) {
            throw new CDA2PDFException(7006, "Parameter 'excludeAttachments' not supported for vaccination documents.");
        }
        if (this.addAddressForLetterService) {
            throw new CDA2PDFException(7007, "Parameter '" + KEY_LETTER_SERVICE + "' not supported for vaccination documents.");
        }
        if (this.unstructuredBodyLast) {
            throw new CDA2PDFException(7008, "Parameter 'unstructuredBodyLast' not supported for vaccination documents.");
        }
        if (this.fullDocument) {
            throw new CDA2PDFException(7009, "Parameter 'fullDocument' not supported for vaccination documents.");
        }
        if (this.sectionTitleWhiteBackgroundColor) {
            throw new CDA2PDFException(7010, "Parameter 'sectionTitleWhiteBackgroundColor' not supported for vaccination documents.");
        }
    }

    public HashMap<String, String> getTransformParameters() throws CDA2PDFException {
        // Checked before anything else, so a deprecated document with the letter service fails
        // with 7002 before the map is built.
        if (this.addAddressForLetterService && this.documentDeprecated) {
            throw new CDA2PDFException(7002, "Parameter 'addressForLetterService' is not allowed for deprecated documents");
        }

        // The letter service forces the factor to 80 and overwrites any earlier value, and the
        // change stays in the object after this call.
        if (this.addAddressForLetterService) {
            setFontScaleFactor(80);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("showRevisionMarks", booleanToBinaryString(this.revisionMarks));
        map.put("documentDeprecated", booleanToBinaryString(this.documentDeprecated));
        map.put("isStrictModeDisabled", booleanToBinaryString(this.strictModeDisabled));
        map.put("repeatTableHeaderOnPageBreak", booleanToBinaryString(this.repeatTableHeader));
        map.put("fontScaleFactor", String.valueOf(this.fontScaleFactor));
        map.put("excludeAttachments", booleanToBinaryString(this.excludeAttachments));
        map.put(KEY_LETTER_SERVICE, booleanToBinaryString(this.addAddressForLetterService));
        map.put("hideFooterLogo", booleanToBinaryString(this.hideFooterLogo));
        map.put("unstructuredBodyLast", booleanToBinaryString(this.unstructuredBodyLast));
        map.put("fullDocument", booleanToBinaryString(this.fullDocument));
        map.put("vaccinationFullDetails", booleanToBinaryString(this.vaccinationFullDetails));
        // Throws 7001 mid-build if no user is set, so no partial map reaches the caller.
        map.put("authUser", getAuthUser());
        map.put("attachCDAToPDF", booleanToBinaryString(this.attachCda));
        map.put("sectionTitleWhiteBackgroundColor", booleanToBinaryString(this.sectionTitleWhiteBackgroundColor));
        // Goes through getVerticalNotes, so the vaccination recommendation text replaces stored
        // notes and null becomes empty.
        map.put("verticalNotes", getVerticalNotes());
        map.put("bannerText", bannerText);
        map.put("showRecommendationView", booleanToBinaryString(this.showRecommendationView));
        map.put("conclusion", conclusion);
        map.put("showSignatureBox", booleanToBinaryString(this.showSignatureBox));
        map.put("signatureBoxHeightInCM", String.valueOf(this.signatureBoxHeightInCM));
        map.put("signatureBoxWidthInCM", String.valueOf(this.signatureBoxWidthInCM));
        map.put("showMarkerInSignatureBox", booleanToBinaryString(this.showMarkerInSignatureBox));
        // The marker entry exists only when the marker flag is set, and its options use the
        // current box height and width.
        if (showMarkerInSignatureBox) {
            SignatureMarkerOptions signatureMarkerOptions = new SignatureMarkerOptions("PDF-AS-POS", signatureBoxHeightInCM, signatureBoxWidthInCM);

            map.put("signatureMarker", new SignatureMarkerRenderer().render(signatureMarkerOptions));
        }
        map.put("hideDocumentInformation", booleanToBinaryString(this.hideDocumentInformation));
        map.put("hideAllergyAndRiskSummary", booleanToBinaryString(this.hideAllergyAndRiskSummary));

        return map;
    }

    /**
     * Flags are passed to the transform as the strings "1" and "0".
     */
    public static String booleanToBinaryString(boolean b) {
        return b ? "1" : "0";
    }

    public abstract LayoutParams getLayoutParams();
}
