package de.evbenia.core.ui.viewport;

/**
 * Listener for {@link ScrollbarControl} and {@link ScrollbarAdapter}. Typically a viewport.
 *
 * @see ScrollbarControl
 * @see ScrollbarAdapter
 */
public interface IScrollbarListener {

	/**
	 * Sets the current scroll position of the component to the given value.
	 * @param value new scroll position of the root component in pixels
	 */
	public void setPosition(double value);

	/**
	 * Scrolls the current scroll position by given delta relative.
	 * @param delta relative number of pixels
	 */
	public void scroll(double delta);

	public double getContentLength();

	public double getVisibleLength();

	public double getValue();

	public double adaptDelta(double delta);

	public double getScale();

}
