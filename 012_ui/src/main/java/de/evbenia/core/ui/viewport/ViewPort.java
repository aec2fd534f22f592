package de.evbenia.core.ui.viewport;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.graphics.Translatable;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.FigureMoveListener;
import de.evbenia.core.ui.system.ui.Graphics;

import java.util.Collection;

/**
 * Figure showing a section of a larger content figure, with scrollbars. The content's location
 * is the negated scroll position, in the content's units.
 */
public class ViewPort extends Figure implements IViewPort {

	/** The figure shown; set by adding it */
	public Figure content;

	public Scrollbar hori, vert;

	/** True while a scrollbar or the user scrolls */
	protected boolean scrolling;

	/** Area showing the content, in the coordinates of the bounds */
	protected Rectangle viewArea = new Rectangle();

	private boolean horiNeeded, vertNeeded;

	protected IScrollbarListener hListener = new ScrollListener(true);
	protected IScrollbarListener vListener = new ScrollListener(false);

	/** Repaints the scrollbars when the content moves */
	protected FigureMoveListener fListener = new FigureMoveListener() {
		@Override
		public void coordinateSystemChanged(Figure reference) {
			repaint();
		}
	};

	/**
	 * @param horizontal whether to create a horizontal scrollbar
	 * @param vertical whether to create a vertical scrollbar
	 */
	public ViewPort(boolean horizontal, boolean vertical) {
		if (horizontal)
			hori = new Scrollbar(hListener, true);
		if (vertical)
			vert = new Scrollbar(vListener, false);
	}

	@Override
	public void add(int index, Figure figure) {
		if (content != null)
			content.removeFigureMoveListener(fListener);
		super.add(index, figure);
		content = figure;
		content.addFigureMoveListener(fListener);
	}

	/**
	 * @return the scale of the content
	 */
	protected double getContentScale() {
		return content instanceof ScaledFigure ? content.getScale() : 1.0;
	}

	@Override
	protected void layout() {
		for (Scrollbar bar : new Scrollbar[] { hori, vert })
			if (bar != null)
				bar.owner = this;
		viewArea = bounds.getCopy();
		layoutScrollbars();
		boolean h = hori != null && hori.isNeeded(), v = vert != null && vert.isNeeded();
		if (h != horiNeeded) {
			horiNeeded = h;
			scrollbarVisibilityChanged(false);
		}
		if (v != vertNeeded) {
			vertNeeded = v;
			scrollbarVisibilityChanged(true);
		}
	}

	/**
	 * Places the scrollbars at the right and bottom edge and leaves the rest to the content.
	 */
	protected void layoutScrollbars() {
		viewArea = bounds.getCopy();
		if (content == null)
			return;
		Dimension size = content.bounds.getSize().scale(getContentScale());
		if (vert != null && size.height > viewArea.height)
			viewArea.width -= vert.thickness;
		if (hori != null && size.width > viewArea.width)
			viewArea.height -= hori.thickness;
		if (vert != null)
			vert.setBounds(bounds.right() - vert.thickness, bounds.y, vert.thickness, viewArea.height);
		if (hori != null)
			hori.setBounds(bounds.x, bounds.bottom() - hori.thickness, viewArea.width, hori.thickness);
		fListener.coordinateSystemChanged(null);
	}

	/**
	 * Called when a scrollbar appears or disappears.
	 * 
	 * @param isVert true for the vertical scrollbar
	 */
	protected void scrollbarVisibilityChanged(boolean isVert) {
		repaint();
	}

	/**
	 * @return the size of the visible section in the content's units
	 */
	public Dimension getScaledViewPortSize() {
		return viewArea.getSize().getScaled(1 / getContentScale());
	}

	/**
	 * @return the location of the content's origin, in the coordinates of the bounds
	 */
	protected Point getPaintLocation() {
		return viewArea.getLocation();
	}

	@Override
	public void translateToParent(Translatable t) {
		Point p = getPaintLocation();
		t.performTranslate(p.x, p.y);
	}

	@Override
	public void translateFromParent(Translatable t) {
		Point p = getPaintLocation();
		t.performTranslate(-p.x, -p.y);
	}

	@Override
	protected Rectangle getVisibleClientRectangle() {
		return new Rectangle(getPaintLocation(), getScaledViewPortSize().scale(getContentScale()));
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (visible) {
			if (hori != null)
				hori.paint(g);
			if (vert != null)
				vert.paint(g);
		}
	}

	@Override
	public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		if (!visible)
			return null;
		for (Scrollbar bar : new Scrollbar[] { hori, vert })
			if (bar != null) {
				Figure f = bar.getRespondingFigure(loc, eventType, ignoredFigures);
				if (f != null)
					return f;
			}
		return super.getRespondingFigure(loc, eventType, ignoredFigures);
	}

	@Override
	protected Figure getRespondingChildFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		Point pt = new Point(loc);
		translateFromParent(pt);
		Figure target = content != null && getVisibleClientRectangle().contains(loc)
				? content.getRespondingFigure(pt, eventType, ignoredFigures) : null;
		return target;
	}

	// ---------- IViewPort ------------------------------------------

	@Override
	public boolean canScroll(double delta) {
		double value = vListener.getValue() - delta;
		return value >= 0 && value <= vListener.getContentLength() - vListener.getVisibleLength();
	}

	@Override
	public boolean scroll(int dx, int dy) {
		Point before = getScrollOffset();
		scroll(dx, dy, false);
		return !before.equals(getScrollOffset());
	}

	@Override
	public void scroll(int dx, int dy, boolean userScrolling) {
		scrolling = userScrolling;
		try {
			if (dx != 0)
				hListener.setPosition(hListener.getValue() + dx);
			if (dy != 0)
				vListener.setPosition(vListener.getValue() + dy);
		} finally {
			scrolling = false;
		}
	}

	@Override
	public Point getScrollOffset() {
		return content != null ? new Point(-content.bounds.x, -content.bounds.y) : new Point();
	}

	@Override
	public Rectangle getVisibleClientBounds() {
		return new Rectangle(getScrollOffset(), getScaledViewPortSize());
	}

	/**
	 * Moves the content along one axis.
	 */
	private class ScrollListener implements IScrollbarListener {

		private final boolean horizontal;

		ScrollListener(boolean horizontal) {
			this.horizontal = horizontal;
		}

		@Override
		public void setPosition(double value) {
			if (content == null)
				return;
			int pos = (int) Math.round(Math.max(0, Math.min(value, getContentLength() - getVisibleLength())));
			if (horizontal)
				content.setLocation(-pos, content.bounds.y);
			else
				content.setLocation(content.bounds.x, -pos);
			repaint();
		}

		@Override
		public void scroll(double delta) {
			setPosition(getValue() + delta * getContentLength() / Math.max(1, getVisibleLength()));
		}

		@Override
		public double getContentLength() {
			return content == null ? 0 : horizontal ? content.bounds.width : content.bounds.height;
		}

		@Override
		public double getVisibleLength() {
			Dimension size = getScaledViewPortSize();
			return horizontal ? size.width : size.height;
		}

		@Override
		public double getValue() {
			return content == null ? 0 : horizontal ? -content.bounds.x : -content.bounds.y;
		}

		@Override
		public double adaptDelta(double delta) {
			return delta;
		}

		@Override
		public double getScale() {
			return getContentScale();
		}
	}
}
