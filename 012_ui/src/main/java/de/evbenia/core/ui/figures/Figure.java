package de.evbenia.core.ui.figures;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.graphics.Translatable;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.system.events.IFigureMoveListener;
import de.evbenia.core.ui.system.events.KeyEvent;
import de.evbenia.core.ui.system.events.KeyListener;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.events.MouseWheelEvent;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.core.ui.workbench.view.RootPane;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the figure toolkit: a rectangle painted on a {@link RootPane}, holding child figures.
 * <p>
 * The bounds of a figure are given in the coordinates of its parent's client area; the client
 * area is the figure's own area shrunk by the insets of its frames, with its top left corner at
 * (0,0). Children are painted over the figure, clipped to the client area, and the frames over
 * both. Mouse events go to the topmost figure at the pointer that has mouse listeners, key events
 * to the figure that requested the focus.
 */
public class Figure {

	/** Location and size, relative to the parent's client area */
	public final Rectangle bounds = new Rectangle();

	/** Child figures, painted in this order (the last is on top) */
	public final Children children = new Children();

	/** The containing figure, null for a root figure */
	public Figure parent;

	/** Background color, painted only when {@link #opaque} */
	public RGB bgColor;

	/** Whether the background is filled with {@link #bgColor} */
	public boolean opaque;

	/** Whether the figure and its children are painted and respond to events */
	public boolean visible = true;

	/** False after the figure was invalidated until its next layout */
	public boolean valid;

	/** Layout data used when the parent is a {@link FigureGrid} */
	public GridData layoutData;

	/** Frames painted around the client area, the first one outermost */
	public final List<MarginFrame> frames = new CopyOnWriteArrayList<>();

	/** Entries of the context menu opened by {@link #openIconMenu(Point, boolean)} */
	public MenuElementContainer menuEntries;

	/** Where the context menu was opened last, in the coordinates of the bounds */
	public Point reference;

	/** Cursor shown while the pointer is over this figure; null for the parent's cursor */
	public Cursor cursor;

	/** While false, the figure and its children are not painted */
	private boolean paintEnabled = true;

	/** The host, only set for a root figure */
	RootPane host;

	private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
	private final List<KeyListener> keyListeners = new CopyOnWriteArrayList<>();
	private final List<IFigureMoveListener> moveListeners = new CopyOnWriteArrayList<>();

	// ---------- hierarchy ------------------------------------------

	public void add(Figure figure) {
		add(children.size(), figure);
	}

	public void add(int index, Figure figure) {
		if (figure.parent != null)
			figure.parent.remove(figure);
		children.add(Math.min(index, children.size()), figure);
		figure.parent = this;
		revalidate();
		repaint();
	}

	public void remove(Figure figure) {
		if (children.remove(figure)) {
			figure.parent = null;
			revalidate();
			repaint();
		}
	}

	public void removeAll() {
		for (Figure child : children)
			child.parent = null;
		children.clear();
		revalidate();
		repaint();
	}

	/**
	 * Moves the child to the top, so it is painted over its siblings.
	 */
	public void putOnTop(Figure child) {
		if (children.remove(child)) {
			children.add(child);
			repaint();
		}
	}

	/**
	 * @return the position of this figure among its siblings, -1 without a parent
	 */
	public int indexOf() {
		return parent != null ? parent.children.indexOf(this) : -1;
	}

	/**
	 * @return the host the figure tree is shown on, or null if it is not shown
	 */
	public RootPane getRootPane() {
		Figure f = this;
		while (f.parent != null)
			f = f.parent;
		return f.host;
	}

	/**
	 * @return the host, which distributes the mouse events to the figures
	 */
	public RootPane getEventHandler() {
		return getRootPane();
	}

	/**
	 * @return the host, which knows the figures' location on the screen
	 */
	public RootPane getWindow() {
		return getRootPane();
	}

	// ---------- bounds ---------------------------------------------

	public void setBounds(Rectangle rect) {
		if (bounds.equals(rect))
			return;
		boolean resized = bounds.width != rect.width || bounds.height != rect.height;
		bounds.setBounds(rect);
		if (resized)
			invalidate();
		fireCoordinateSystemChanged();
		repaint();
	}

	public void setBounds(int x, int y, int width, int height) {
		setBounds(new Rectangle(x, y, width, height));
	}

	public void setBounds(int x, int y, Dimension size) {
		setBounds(new Rectangle(x, y, size));
	}

	public void setBounds(Point location, Dimension size) {
		setBounds(new Rectangle(location, size));
	}

	public void setSize(Dimension size) {
		setSize(size.width, size.height);
	}

	public void setSize(int width, int height) {
		setBounds(new Rectangle(bounds.x, bounds.y, width, height));
	}

	public void setLocation(Point location) {
		setLocation(location.x, location.y);
	}

	public void setLocation(int x, int y) {
		setBounds(new Rectangle(x, y, bounds.width, bounds.height));
	}

	/**
	 * @return the sum of the frames' insets
	 */
	public Insets getInsets() {
		Insets insets = new Insets();
		for (MarginFrame frame : frames)
			insets.add(frame.getFrameInsets());
		return insets;
	}

	/**
	 * @return the area inside the frames, in the coordinates of the children, so at (0,0)
	 */
	public Rectangle getClientArea() {
		Insets insets = getInsets();
		return new Rectangle(0, 0, Math.max(0, bounds.width - insets.getWidth()),
				Math.max(0, bounds.height - insets.getHeight()));
	}

	public Dimension getPreferredSize() {
		return getPreferredSize(-1, -1);
	}

	/**
	 * By default the size needed to show all children at their current bounds, plus the insets.
	 * 
	 * @param wHint width the caller intends, -1 for none
	 * @param hHint height the caller intends, -1 for none
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension size = new Dimension();
		for (Figure child : children)
			if (child.visible)
				size.union(new Dimension(child.bounds.right(), child.bounds.bottom()));
		return size.expand(getInsets().getDimension());
	}

	/**
	 * @return the scale applied to this figure's coordinates on the way to the screen
	 */
	public double getScale() {
		return parent != null ? parent.getScale() : 1.0;
	}

	// ---------- frames ---------------------------------------------

	public void addFrame(MarginFrame frame) {
		frames.add(frame);
		revalidate();
		repaint();
	}

	public void removeFrame(MarginFrame frame) {
		if (frames.remove(frame)) {
			revalidate();
			repaint();
		}
	}

	// ---------- visibility -----------------------------------------

	public void setVisible(boolean visible) {
		if (this.visible == visible)
			return;
		this.visible = visible;
		if (parent != null)
			parent.revalidate();
		repaint();
	}

	/**
	 * @return true if this figure and all its ancestors are visible and the tree is shown
	 */
	public boolean isShowing() {
		return visible && (parent != null ? parent.isShowing() : host != null);
	}

	// ---------- validation -----------------------------------------

	public void invalidate() {
		valid = false;
	}

	/**
	 * Invalidates this figure and its ancestors and has the host lay them out.
	 */
	public void revalidate() {
		invalidate();
		if (parent != null)
			parent.revalidate();
		else if (host != null)
			host.validateLater();
	}

	/**
	 * Lays this figure out again without touching its ancestors.
	 */
	public void revalidateLocal() {
		invalidate();
		validate();
		repaint();
	}

	public void revalidateAndPaint() {
		revalidate();
		repaint();
	}

	public void invalidateTree() {
		invalidate();
		for (Figure child : children)
			child.invalidateTree();
	}

	/**
	 * Lays out this figure if it is invalid, then validates the children.
	 */
	public void validate() {
		if (!valid) {
			valid = true;
			layout();
		}
		for (Figure child : children)
			child.validate();
	}

	/**
	 * Places the children; called by {@link #validate()}. Children keep their bounds by default.
	 */
	protected void layout() {
	}

	/**
	 * Takes over a change of the language in all descendants.
	 */
	public void refreshLabels() {
		for (Figure child : children)
			child.refreshLabels();
		revalidateAndPaint();
	}

	/**
	 * Sets the text shown by the figure; plain figures show none.
	 */
	public void setText(String text) {
	}

	/**
	 * @return the text shown by the figure, null for plain figures
	 */
	public String getText() {
		return null;
	}

	// ---------- painting -------------------------------------------

	public void repaint() {
		RootPane root = getRootPane();
		if (root != null)
			root.repaint();
	}

	/**
	 * Paints the background, the children and the frames. The graphics are in the coordinates of
	 * the parent's client area.
	 */
	public void paint(Graphics g) {
		if (!visible || !paintEnabled)
			return;
		g.pushState();
		try {
			if (bgColor != null)
				g.setBackground(bgColor);
			paintBackground(g);
			g.restoreState();
			paintClientArea(g);
			g.restoreState();
			paintFrames(g);
		} finally {
			g.popState();
		}
	}

	/**
	 * Suspends painting while the figure is changed in several steps.
	 * 
	 * @param enable false to suspend, true to paint again
	 */
	public void enablePaint(boolean enable) {
		paintEnabled = enable;
		if (enable)
			repaint();
	}

	protected void paintBackground(Graphics g) {
		if (opaque && bgColor != null)
			g.fillRectangle(bounds);
	}

	/**
	 * Paints the children, translated to the client area and clipped to it.
	 */
	protected void paintClientArea(Graphics g) {
		if (children.isEmpty())
			return;
		Point origin = new Point(0, 0);
		translateToParent(origin);
		g.clipRect(getVisibleClientRectangle());
		g.translate(origin.x, origin.y);
		double scale = getLocalScale();
		if (scale != 1.0)
			g.scale(scale);
		for (Figure child : children) {
			g.pushState();
			try {
				child.paint(g);
			} finally {
				g.popState();
			}
		}
	}

	/**
	 * @return the part of the parent's coordinates in which children are shown
	 */
	protected Rectangle getVisibleClientRectangle() {
		return new Rectangle(bounds).shrink(getInsets());
	}

	/**
	 * @return the scale this figure applies to its children, 1 unless it scales
	 */
	protected double getLocalScale() {
		return 1.0;
	}

	protected void paintFrames(Graphics g) {
		Rectangle r = bounds.getCopy();
		for (MarginFrame frame : frames) {
			frame.paintFrame(g, r);
			r.shrink(frame.getFrameInsets());
		}
	}

	// ---------- coordinates ----------------------------------------

	/**
	 * Translates from this figure's client area to the parent's client area.
	 */
	public void translateToParent(Translatable t) {
		Insets insets = getInsets();
		t.performTranslate(bounds.x + insets.left, bounds.y + insets.top);
	}

	/**
	 * Translates from the parent's client area to this figure's client area.
	 */
	public void translateFromParent(Translatable t) {
		Insets insets = getInsets();
		t.performTranslate(-bounds.x - insets.left, -bounds.y - insets.top);
	}

	/**
	 * Translates from the coordinates of this figure's bounds to those of the host.
	 */
	public void translateToAbsolute(Translatable t) {
		if (parent != null) {
			parent.translateToParent(t);
			parent.translateToAbsolute(t);
		}
	}

	/**
	 * Translates from the coordinates of this figure's bounds to those of the root figure, which
	 * are the host's.
	 */
	public void translateToRoot(Translatable t) {
		translateToAbsolute(t);
	}

	/**
	 * Translates from the coordinates of the host to those of this figure's bounds.
	 */
	public void translateToRelative(Translatable t) {
		if (parent != null) {
			parent.translateToRelative(t);
			parent.translateFromParent(t);
		}
	}

	// ---------- hit testing ----------------------------------------

	public Figure getRespondingFigure(Point loc, int eventType) {
		return getRespondingFigure(loc, eventType, null);
	}

	/**
	 * Finds the topmost visible figure with mouse listeners at the location, this one or a
	 * descendant.
	 * 
	 * @param loc location in the coordinates of the bounds
	 * @param eventType one of the event types of {@link MouseEvent}
	 * @param ignoredFigures figures not to return, may be null
	 * @return the figure or null if the location is outside
	 */
	public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		if (!visible || !bounds.contains(adjustRespondingFigureLocation(loc)))
			return null;
		Figure child = getRespondingChildFigure(loc, eventType, ignoredFigures);
		if (child != null)
			return child;
		// Only figures with mouse listeners respond; others leave the event to their parent.
		return hasMouseListeners() && (ignoredFigures == null || !ignoredFigures.contains(this)) ? this : null;
	}

	/**
	 * @param loc location in the coordinates of the bounds
	 * @return the topmost responding descendant or null
	 */
	protected Figure getRespondingChildFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		Point pt = new Point(loc);
		translateFromParent(pt);
		if (!getClientArea().contains(pt))
			return null;
		for (int i = children.size() - 1; i >= 0; i--) {
			Figure f = children.get(i).getRespondingFigure(pt, eventType, ignoredFigures);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * @return the location to test against the bounds; a copy of the given one unless a figure
	 *         answers for a location other than where it is hit
	 */
	public Point adjustRespondingFigureLocation(Point loc) {
		return new Point(loc);
	}

	/**
	 * @param pt drop location in the coordinates of the bounds
	 * @return the drop target for elements dropped at the location; null if elements dropped on
	 *         this figure go to its parent
	 */
	public IDropTarget getDropTarget(Point pt, ActivityContext ctx) {
		return null;
	}

	// ---------- listeners ------------------------------------------

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public void addMouseListener(MouseListener listener) {
		mouseListeners.add(listener);
	}

	public void removeMouseListener(MouseListener listener) {
		mouseListeners.remove(listener);
	}

	public boolean hasMouseListeners() {
		return !mouseListeners.isEmpty();
	}

	public void addKeyListener(KeyListener listener) {
		keyListeners.add(listener);
	}

	public void removeKeyListener(KeyListener listener) {
		keyListeners.remove(listener);
	}

	public void addFigureMoveListener(IFigureMoveListener listener) {
		moveListeners.add(listener);
	}

	public void removeFigureMoveListener(IFigureMoveListener listener) {
		moveListeners.remove(listener);
	}

	protected void fireCoordinateSystemChanged() {
		for (IFigureMoveListener l : moveListeners)
			l.coordinateSystemChanged(this);
	}

	/**
	 * Asks the host to send the key events to this figure.
	 */
	public void requestFocus() {
		RootPane root = getRootPane();
		if (root != null)
			root.setFocus(this);
	}

	public void handleMousePressed(MouseEvent me) {
		for (MouseListener l : mouseListeners)
			if (!me.isConsumed())
				l.mousePressed(me);
	}

	public void handleMouseReleased(MouseEvent me) {
		for (MouseListener l : mouseListeners)
			if (!me.isConsumed())
				l.mouseReleased(me);
	}

	public void handleMouseDragged(MouseEvent me) {
		for (MouseListener l : mouseListeners)
			if (!me.isConsumed())
				l.mouseDragged(me);
	}

	public void handleMouseMoved(MouseEvent me) {
		for (MouseListener l : mouseListeners)
			l.mouseMoved(me);
	}

	public void handleMouseEntered(MouseEvent me) {
		for (MouseListener l : mouseListeners)
			l.mouseEntered(me);
	}

	public void handleMouseExited(MouseEvent me) {
		for (MouseListener l : mouseListeners)
			l.mouseExited(me);
	}

	/**
	 * @return true if a listener took the double click
	 */
	public boolean handleMouseDoubleClicked(MouseEvent me) {
		for (MouseListener l : mouseListeners)
			if (l.mouseDoubleClicked(me))
				return true;
		return false;
	}

	public void handleMouseWheelRotated(MouseWheelEvent me) {
		for (MouseListener l : mouseListeners)
			if (!me.isConsumed())
				l.mouseWheelRotated(me);
	}

	public void handleKeyPressed(KeyEvent ke) {
		for (KeyListener l : keyListeners)
			l.keyPressed(ke);
	}

	// ---------- context menu ---------------------------------------

	/**
	 * Opens the context menu of {@link #menuEntries} at the location.
	 * 
	 * @param loc location in the coordinates of the bounds
	 * @param toggle passed to the activities' context
	 */
	public void openIconMenu(Point loc, boolean toggle) {
		RootPane root = getRootPane();
		if (menuEntries == null || root == null)
			return;
		reference = new Point(loc);
		ActivityContext ctx = new ActivityContext(this);
		ctx.toggle = toggle;
		MenuElement[] elements = menuEntries.getElements(ctx);
		Point pt = new Point(loc);
		translateToAbsolute(pt);
		root.openContextMenu(elements, ctx, pt);
	}

	/**
	 * List of the children, safe to change while it is iterated for painting.
	 */
	public static class Children extends CopyOnWriteArrayList<Figure> {

		private static final long serialVersionUID = 1L;

		/**
		 * @return the child at the index, null past either end (so a walk over the siblings ends
		 *         with null)
		 */
		@Override
		public Figure get(int index) {
			Object[] a = toArray();
			return index >= 0 && index < a.length ? (Figure) a[index] : null;
		}

		/**
		 * @return the topmost child
		 * @throws NoSuchElementException if there is none
		 */
		public Figure getLast() {
			Object[] a = toArray();
			if (a.length == 0)
				throw new NoSuchElementException();
			return (Figure) a[a.length - 1];
		}
	}

	/**
	 * Root of the figure tree on a {@link RootPane}; it passes events outside its children to no
	 * figure.
	 */
	public static class RootFigure extends Figure {

		/** Children filling the root; others, such as popups, keep their bounds */
		private final Set<Figure> filling = Collections.newSetFromMap(new WeakHashMap<>());

		/**
		 * @param host the pane showing this tree
		 */
		public RootFigure(RootPane host) {
			this.host = host;
		}

		/**
		 * Adds a child that fills the root.
		 */
		public void addFilling(Figure figure) {
			filling.add(figure);
			add(figure);
		}

		@Override
		protected void layout() {
			if (host.layouter != null) {
				host.layouter.run();
				return;
			}
			for (Figure child : children)
				if (filling.contains(child))
					child.setBounds(getClientArea());
		}
	}
}
