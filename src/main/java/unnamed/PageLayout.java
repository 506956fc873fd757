package unnamed;

import com.lowagie.text.PageSize;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public abstract class PageLayout {

    public abstract Orientation getOrientation();

    /**
     * Finds the first page that is larger than a4
     *
     * @param document
     * @return the first page number with a non-a4 size or -1 if none was found
     */
    public int findOversizedPage(PDDocument document){
        for (int i = 0; i < document.getNumberOfPages(); i++) {

            PDPage page = document.getPage(i);
            PDRectangle mediaBox = page.getMediaBox();
            float width = mediaBox.getWidth();
            float height = mediaBox.getHeight();
            // allow a small tolerance of 2 points beyond the A4 size
            if (Math.min(width, height) > PageSize.A4.getWidth() + 2 || Math.max(width, height) > PageSize.A4.getHeight() + 2) {
                return i + 1; // page numbers are = to list index + 1
            }
        }

        return -1;
    }
}
