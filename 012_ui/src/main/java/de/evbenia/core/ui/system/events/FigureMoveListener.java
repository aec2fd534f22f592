package de.evbenia.core.ui.system.events;

/**
 * Base for move listeners kept in a field and added to and removed from changing figures.
 */
public abstract class FigureMoveListener implements IFigureMoveListener {
}
