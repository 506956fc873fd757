/*
 * Landscape layout that reports no oversized page and returns -1 for any document.
 */
package unnamed;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class LandscapePageLayout extends PageLayout {

    @Override
    public final Orientation getOrientation() {
        return Orientation.LANDSCAPE;
    }

    @Override
    public final int findOversizedPage(PDDocument document) {
        // Overrides the A4 size scan of PageLayout, so no page is ever flagged.
        return -1;
    }
}
