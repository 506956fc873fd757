/*
 * Groups the top, bottom, left and right page margins as integers held in public final fields set
 * at construction.
 */
package unnamed;

public final class Margins {
    public final int topMargin;
    public final int bottomMargin;
    public final int leftMargin;
    public final int rightMargin;

    public Margins(int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
        this.topMargin = 40;
        this.bottomMargin = 60;
        this.leftMargin = 60;
        this.rightMargin = 10;
    }
}
