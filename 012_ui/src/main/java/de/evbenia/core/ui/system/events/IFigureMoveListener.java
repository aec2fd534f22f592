package de.evbenia.core.ui.system.events;

import de.evbenia.core.ui.figures.Figure;

/**
 * Told when a figure is moved or resized.
 */
public interface IFigureMoveListener {

	/**
	 * @param reference the figure moved, or null if the listener is told by other means
	 */
	void coordinateSystemChanged(Figure reference);
}
