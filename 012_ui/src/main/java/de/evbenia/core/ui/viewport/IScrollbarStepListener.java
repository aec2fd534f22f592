package de.evbenia.core.ui.viewport;

/**
 * Optional additional listener interface for {@link IScrollbarListener}s that are characterised by
 * discreet steps, i.e. ListBox-like components.
 *
 * @see IScrollbarListener
 */
public interface IScrollbarStepListener {

	/**
	 * Scroll the viewport one step forward/backward. This is different from just setting the scroll position.
	 * The viewport might want to align its position to ragged items so that the scrolling position might
	 * actually jump to the next/previous item.
	 * @param forward if true, scroll forward. If false, scroll backward.
	 */
	public void step(boolean forward);
}
