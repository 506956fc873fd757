/*
 * Carries the layout, page and natural orientations of a page, together with its rotation and its
 * width and height, as public fields.
 */
package unnamed;

/**
 * Orientations and rotation are fixed once built; width and height stay mutable.
 */
public final class PageSetup {
    public final Orientation layoutOrientation;
    public final Orientation pageOrientation;
    public final Orientation naturalOrientation;
    public final int rotation;
    public float pageWidth;
    public float pageHeight;

    /**
     * All arguments are stored without checks, so null orientations or any rotation value are
     * accepted.
     */
    public PageSetup(Orientation layoutOrientation, Orientation pageOrientation, Orientation naturalOrientation, int rotation, float pageWidth, float pageHeight) {
        this.layoutOrientation = layoutOrientation;
        this.pageOrientation = pageOrientation;
        this.naturalOrientation = naturalOrientation;
        this.rotation = rotation;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }
}
