/*
 * Names four page orientations, and toString returns a lowercase label, with INVERTEDPORTRAIT
 * shown as inverted_portrait.
 */
package unnamed;

public enum Orientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    INVERTEDPORTRAIT("inverted_portrait"),
    SEASCAPE("seascape"),;

    private final String label;

    Orientation(String label) {
        this.label = label;
    }

    @Override
    public final String toString(){
        return label;
    }
}
