package de.evbenia.core.ui.viewport;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;

/**
 * A viewport is a parent component for a wrapped inner component and reveals only a rectangular section of said content component.
 * This class declares the relation between the ViewPort's OriginalRectangle (the bounding box of the view parent component),
 * the VisibleClientRectangle (portion of the rectangle still displayed on the content component) and the client component's own coordinate
 * system. In fact, all coordinates provided by the ViewPort are within the context of the client component.
 */
public interface IViewPort {

	/**
	 * Takes a single delta, unlike the two-axis scroll methods below.
	 */
	public boolean canScroll(double delta);

	/**
	 * scrolls by given delta and returns true if action has been executed.
	 */
	public boolean scroll(int dx, int dy);
	/**
	 * Unlike the two-argument form, this returns nothing, so callers cannot tell whether scrolling
	 * happened.
	 */
	public void scroll(int dx, int dy, boolean userScrolling);

	/**
	 * Returns the current scroll offset, relative to the original viewport coordinates.
	 * This offset is applied to the content, being shifted by this vector.
	 * @return current scroll offset
	 */
	public Point getScrollOffset();

	/**
	 * Gets the ClientRectangle that resides as the maximum intersection of the OriginalRectangle and the VisibleClientRectangle, in client coordinates.
	 * @return intersecting rectangle
	 */
	public Rectangle getVisibleClientBounds();
}
