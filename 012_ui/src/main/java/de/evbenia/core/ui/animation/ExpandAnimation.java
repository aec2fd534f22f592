package de.evbenia.core.ui.animation;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;

/**
 * Moves and resizes a figure smoothly to end bounds.
 */
public class ExpandAnimation extends Animation {

	private final IAnimatedFigure figure;

	/** Bounds to reach, relative to {@link #origin} */
	public Rectangle endBnds;

	/** Point the end bounds are relative to; (0,0) for end bounds in the figure's parent coordinates */
	public Point origin = new Point();

	public ExpandAnimation(IAnimatedFigure figure) {
		this.figure = figure;
	}

	/**
	 * Sets the end bounds and starts moving the figure there.
	 */
	public void setEndBndsAndRun(Rectangle endBnds) {
		this.endBnds = endBnds.getCopy();
		Rectangle from = figure.getStartBounds();
		Rectangle to = endBnds.getTranslated(origin);
		Action action = new Action() {
			@Override
			public boolean step(long velocity, long elapsed) {
				// Eases out: fast at first, slowing down towards the end.
				double f = 1 - Math.pow(velocity / 1000.0, 2);
				figure.setBounds(new Rectangle(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f,
						from.width + (to.width - from.width) * f, from.height + (to.height - from.height) * f));
				return velocity > 0;
			}

			@Override
			public void finished() {
				figure.setBounds(to);
				figure.fullyExpanded();
			}
		};
		action.duration = 250;
		start(action);
	}
}
