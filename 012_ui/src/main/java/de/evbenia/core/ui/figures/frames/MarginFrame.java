package de.evbenia.core.ui.figures.frames;

import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.ui.Graphics;

/**
 * Frame that keeps an empty margin around the client area of the figure it is added to (see
 * {@link Figure#addFrame(MarginFrame)}). Frames are figures themselves, so they can also be placed
 * as children.
 */
public class MarginFrame extends Figure {

	private final Insets margins;

	public MarginFrame(int top, int left, int bottom, int right) {
		margins = new Insets(top, left, bottom, right);
	}

	/**
	 * @return the space the frame takes from the figure framed
	 */
	public Insets getFrameInsets() {
		return new Insets(margins);
	}

	/**
	 * Paints the frame into the rectangle; a margin is empty.
	 * 
	 * @param r the outer bounds of the frame
	 */
	public void paintFrame(Graphics g, Rectangle r) {
	}
}
