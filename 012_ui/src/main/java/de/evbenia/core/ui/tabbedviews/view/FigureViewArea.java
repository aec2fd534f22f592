package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.workbench.view.RootPane;

/**
 * View area whose body is a tree of figures, shown on a {@link RootPane}.
 */
public abstract class FigureViewArea extends AbstractViewArea {

	/** Bounds of the body; the location is (0,0) */
	public final Rectangle bounds;

	public FigureViewArea() {
		super(new RootPane());
		bounds = getRootPane().root.bounds;
		getRootPane().layouter = this::layout;
	}

	/**
	 * @return the pane showing the figures
	 */
	public RootPane getRootPane() {
		return (RootPane) root;
	}

	/**
	 * Adds a figure to the body.
	 */
	public void add(Figure figure) {
		getRootPane().add(figure);
	}

	/**
	 * Places the figures of the body when its size changes.
	 */
	protected abstract void layout();
}
