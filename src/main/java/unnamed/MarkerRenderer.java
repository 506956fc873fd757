/*
 * Contract for turning an options object into a rendered marker string.
 */
package unnamed;

public interface MarkerRenderer {

	public abstract String render(Object markerOptions);
}
