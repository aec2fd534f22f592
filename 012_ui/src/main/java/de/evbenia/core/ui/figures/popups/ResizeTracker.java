package de.evbenia.core.ui.figures.popups;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;

/**
 * Lets the user move a popup by dragging it, and resize it by dragging its bottom right corner.
 */
public class ResizeTracker implements MouseListener {

	/** Size of the corner area that resizes */
	private static final int CORNER = 8;

	/** If true the popup can only be moved */
	public boolean moveOnly;
	public int minWidth;
	public int minHeight;

	private final Figure figure;
	private Point start;
	private Rectangle startBounds;
	private boolean resizing;

	public ResizeTracker(Figure figure) {
		this.figure = figure;
		figure.addMouseListener(this);
	}

	@Override
	public void mousePressed(MouseEvent me) {
		start = me.getLocation();
		startBounds = figure.bounds.getCopy();
		resizing = !moveOnly && start.x >= startBounds.right() - CORNER && start.y >= startBounds.bottom() - CORNER;
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		if (start == null)
			return;
		Point p = me.getLocation();
		int dx = p.x - start.x, dy = p.y - start.y;
		if (resizing)
			figure.setSize(Math.max(minWidth, startBounds.width + dx), Math.max(minHeight, startBounds.height + dy));
		else
			figure.setLocation(startBounds.x + dx, startBounds.y + dy);
		me.consume();
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		start = null;
	}
}
