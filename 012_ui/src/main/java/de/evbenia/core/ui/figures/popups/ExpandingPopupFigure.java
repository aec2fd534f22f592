package de.evbenia.core.ui.figures.popups;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.animation.ExpandAnimation;
import de.evbenia.core.ui.animation.IAnimatedFigure;
import de.evbenia.core.ui.figures.Figure;

/**
 * Popup figure shown over all others on the root figure, opened by growing from start bounds to
 * its end bounds. The user can move it.
 */
public class ExpandingPopupFigure extends Figure implements IAnimatedFigure {

	/** Moves the popup while it opens and when it is resized */
	protected final ExpandAnimation animation = new ExpandAnimation(this);

	private final ResizeTracker resizeTracker = new ResizeTracker(this);

	/** Root the popup is shown on */
	private Figure root;

	public ExpandingPopupFigure() {
		createContent();
	}

	/**
	 * Creates the children; called by the constructor.
	 */
	protected void createContent() {
	}

	public ResizeTracker getResizeTracker() {
		return resizeTracker;
	}

	/**
	 * Chooses the root figure of the tree of the given figure as the place to show the popup.
	 */
	public void addToRoot(Figure figure) {
		Figure f = figure;
		while (f.parent != null)
			f = f.parent;
		root = f;
	}

	/**
	 * Shows the popup on the root chosen by {@link #addToRoot(Figure)}.
	 * 
	 * @param owner figure whose tree to show the popup on if no root was chosen, may be null
	 * @param startBnds bounds to start from, in root coordinates
	 * @param endBnds bounds to grow to, relative to the start location
	 */
	public void openPopup(Figure owner, Rectangle startBnds, Rectangle endBnds) {
		if (root == null && owner != null)
			addToRoot(owner);
		if (root == null)
			return;
		setBounds(startBnds);
		root.add(this);
		animation.origin = startBnds.getLocation();
		animation.setEndBndsAndRun(endBnds);
	}

	/**
	 * Removes the popup from the root.
	 */
	public void close() {
		animation.stop();
		if (parent != null)
			parent.remove(this);
	}

	@Override
	public Rectangle getStartBounds() {
		return bounds.getCopy();
	}

	@Override
	public void fullyExpanded() {
		revalidateAndPaint();
	}

	/**
	 * Adapts the size to the preferred size, keeping the location.
	 */
	protected void resize() {
		Rectangle bnds = new Rectangle(bounds.getLocation(), getPreferredSize());
		fitIntoPane(bnds);
		setBounds(bnds);
		revalidate();
	}

	/**
	 * Moves the bounds into the root's area as far as possible.
	 */
	public void fitIntoPane(Rectangle bnds) {
		if (root != null)
			bnds.fitInto(root.getClientArea());
	}
}
