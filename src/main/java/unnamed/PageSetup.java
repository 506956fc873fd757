package unnamed;

/**
 * Orientations and page limit are fixed once built; width and height stay mutable.
 */
public final class PageSetup {
    public final Orientation firstPageOrientation;
    public final Orientation bodyOrientation;
    public final Orientation lastPageOrientation;
    public final int pageLimit;
    public float pageWidth;
    public float pageHeight;

    public PageSetup(Orientation firstPageOrientation, Orientation bodyOrientation, Orientation lastPageOrientation, int pageLimit, float pageWidth, float pageHeight) {
        this.firstPageOrientation = firstPageOrientation;
        this.bodyOrientation = bodyOrientation;
        this.lastPageOrientation = lastPageOrientation;
        this.pageLimit = pageLimit;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }
}
