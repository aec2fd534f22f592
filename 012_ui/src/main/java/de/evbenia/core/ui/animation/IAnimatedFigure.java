package de.evbenia.core.ui.animation;

import de.evbenia.core.graphics.Rectangle;

/**
 * Figure whose bounds an {@link ExpandAnimation} changes.
 */
public interface IAnimatedFigure {

	/**
	 * @return a copy of the bounds the animation starts from
	 */
	Rectangle getStartBounds();

	void setBounds(Rectangle bounds);

	/**
	 * Called when the animation has reached its end bounds.
	 */
	void fullyExpanded();
}
