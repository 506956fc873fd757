/*
 * Immutable holder that wraps one Margins value as layout settings.
 */
package unnamed;

public final class LayoutParams {
    public final Margins margins;

    public LayoutParams(Margins margins) {
        this.margins = margins;
    }
}
