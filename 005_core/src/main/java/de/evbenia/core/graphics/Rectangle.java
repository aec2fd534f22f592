package de.evbenia.core.graphics;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;

/**
 * Mutable integer rectangle given by its top left corner and its size. Modifying operations change
 * this instance and return it; the getXxx variants return a changed copy.
 */
public class Rectangle implements Translatable {

	/** The x coordinate of the left edge */
	public int x;

	/** The y coordinate of the top edge */
	public int y;

	/** The width */
	public int width;

	/** The height */
	public int height;

	/**
	 * Instantiates to 0
	 */
	public Rectangle() {
	}

	/**
	 * Instantiates a copy
	 *
	 * @param r
	 *            to copy
	 */
	public Rectangle(Rectangle r) {
		this(r.x, r.y, r.width, r.height);
	}

	/**
	 * Instantiates using given values.
	 *
	 * @param x
	 *            left edge
	 * @param y
	 *            top edge
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Instantiates using given values, truncated to int.
	 *
	 * @param x
	 *            left edge
	 * @param y
	 *            top edge
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public Rectangle(double x, double y, double width, double height) {
		this((int) x, (int) y, (int) width, (int) height);
	}

	/**
	 * Instantiates at the given position with the given size.
	 *
	 * @param x
	 *            left edge
	 * @param y
	 *            top edge
	 * @param size
	 *            the size
	 */
	public Rectangle(int x, int y, Dimension size) {
		this(x, y, size.width, size.height);
	}

	/**
	 * Instantiates at the given location with the given size.
	 *
	 * @param location
	 *            top left corner
	 * @param size
	 *            the size
	 */
	public Rectangle(Point location, Dimension size) {
		this(location.x, location.y, size.width, size.height);
	}

	/**
	 * Instantiates the smallest rectangle containing both points.
	 *
	 * @param p1
	 *            one corner
	 * @param p2
	 *            the opposite corner
	 */
	public Rectangle(Point p1, Point p2) {
		this(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x) + 1, Math.abs(p2.y - p1.y) + 1);
	}

	/**
	 * Instantiates from JavaFX bounds, truncated to int.
	 *
	 * @param bounds
	 *            the bounds
	 */
	public Rectangle(Bounds bounds) {
		this(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
	}

	/**
	 * Instantiates from JavaFX 2D rectangle, truncated to int.
	 *
	 * @param r
	 *            the rectangle
	 */
	public Rectangle(Rectangle2D r) {
		this(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Set using values
	 *
	 * @return this
	 */
	public Rectangle setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Set exactly provided value
	 *
	 * @param r
	 *            the value
	 * @return this
	 */
	public Rectangle setBounds(Rectangle r) {
		return setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * Set the top left corner
	 *
	 * @param p
	 *            the location
	 * @return this
	 */
	public Rectangle setLocation(Point p) {
		x = p.x;
		y = p.y;
		return this;
	}

	/**
	 * Set the top left corner
	 *
	 * @return this
	 */
	public Rectangle setLocation(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	/**
	 * Set the size
	 *
	 * @return this
	 */
	public Rectangle setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Set the size
	 *
	 * @param d
	 *            the size
	 * @return this
	 */
	public Rectangle setSize(Dimension d) {
		width = d.width;
		height = d.height;
		return this;
	}

	/**
	 * @return copy of the top left corner
	 */
	public Point getLocation() {
		return new Point(x, y);
	}

	/**
	 * @return copy of the size
	 */
	public Dimension getSize() {
		return new Dimension(width, height);
	}

	/**
	 * @return x coordinate of the right edge (x + width)
	 */
	public int right() {
		return x + width;
	}

	/**
	 * @return y coordinate of the bottom edge (y + height)
	 */
	public int bottom() {
		return y + height;
	}

	/**
	 * @return the top left corner
	 */
	public Point getTopLeft() {
		return new Point(x, y);
	}

	/**
	 * @return the top right corner
	 */
	public Point getTopRight() {
		return new Point(right(), y);
	}

	/**
	 * @return the bottom left corner
	 */
	public Point getBottomLeft() {
		return new Point(x, bottom());
	}

	/**
	 * @return the bottom right corner
	 */
	public Point getBottomRight() {
		return new Point(right(), bottom());
	}

	/**
	 * @return the center of the top edge
	 */
	public Point getTop() {
		return new Point(x + width / 2, y);
	}

	/**
	 * @return the center of the bottom edge
	 */
	public Point getBottom() {
		return new Point(x + width / 2, bottom());
	}

	/**
	 * @return the center of the left edge
	 */
	public Point getLeft() {
		return new Point(x, y + height / 2);
	}

	/**
	 * @return the center of the right edge
	 */
	public Point getRight() {
		return new Point(right(), y + height / 2);
	}

	/**
	 * @return the center, rounded down
	 */
	public Point getCenter() {
		return new Point(x + width / 2, y + height / 2);
	}

	/**
	 * Moved by the given amounts
	 *
	 * @return this
	 */
	public Rectangle translate(int dx, int dy) {
		x += dx;
		y += dy;
		return this;
	}

	/**
	 * Moved by the coordinates of the given point
	 *
	 * @return this
	 */
	public Rectangle translate(Point p) {
		return translate(p.x, p.y);
	}

	/**
	 * Moved by width and height of the given dimension
	 *
	 * @return this
	 */
	public Rectangle translate(Dimension d) {
		return translate(d.width, d.height);
	}

	/**
	 * Moved copy
	 *
	 * @return new object
	 */
	public Rectangle getTranslated(int dx, int dy) {
		return new Rectangle(this).translate(dx, dy);
	}

	/**
	 * Moved copy
	 *
	 * @return new object
	 */
	public Rectangle getTranslated(Dimension d) {
		return new Rectangle(this).translate(d);
	}

	/**
	 * Translated copy
	 *
	 * @return new object
	 */
	public Rectangle getTranslated(Point p) {
		return new Rectangle(this).translate(p);
	}

	/**
	 * Enlarged on all sides by the given amounts: x and y move by -h and -v, width and height grow
	 * by 2h and 2v.
	 *
	 * @return this
	 */
	public Rectangle expand(int h, int v) {
		x -= h;
		y -= v;
		width += 2 * h;
		height += 2 * v;
		return this;
	}

	/**
	 * Enlarged by the given insets
	 *
	 * @return this
	 */
	public Rectangle expand(Insets insets) {
		x -= insets.left;
		y -= insets.top;
		width += insets.getWidth();
		height += insets.getHeight();
		return this;
	}

	/**
	 * Enlarged copy
	 *
	 * @return new object
	 */
	public Rectangle getExpanded(int h, int v) {
		return new Rectangle(this).expand(h, v);
	}

	/**
	 * Copy enlarged by the given insets
	 *
	 * @return new object
	 */
	public Rectangle getExpanded(Insets insets) {
		return new Rectangle(this).expand(insets);
	}

	/**
	 * Reduced by the given insets
	 *
	 * @return this
	 */
	public Rectangle shrink(Insets insets) {
		x += insets.left;
		y += insets.top;
		width -= insets.getWidth();
		height -= insets.getHeight();
		return this;
	}

	/**
	 * Reduced copy
	 *
	 * @return new object
	 */
	public Rectangle getShrinked(Insets insets) {
		return new Rectangle(this).shrink(insets);
	}

	/**
	 * Scaled component wise, rounding down
	 *
	 * @param k
	 *            scaling factor
	 * @return this
	 */
	public Rectangle scale(double k) {
		x = (int) Math.floor(x * k);
		y = (int) Math.floor(y * k);
		width = (int) Math.floor(width * k);
		height = (int) Math.floor(height * k);
		return this;
	}

	/**
	 * Scaled copy
	 *
	 * @return new object
	 */
	public Rectangle getScaled(double k) {
		return new Rectangle(this).scale(k);
	}

	/**
	 * Whether the point lies inside, the left and top edge included, the right and bottom edge
	 * excluded.
	 */
	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * Whether the point lies inside, the left and top edge included, the right and bottom edge
	 * excluded.
	 */
	public boolean contains(Point p) {
		return contains(p.x, p.y);
	}

	/**
	 * Whether the given rectangle lies completely inside this one.
	 */
	public boolean contains(Rectangle r) {
		return r.x >= x && r.y >= y && r.right() <= right() && r.bottom() <= bottom();
	}

	/**
	 * Where the point lies outside: a combination of {@link PositionConstants#NORTH},
	 * {@link PositionConstants#SOUTH}, {@link PositionConstants#WEST} and
	 * {@link PositionConstants#EAST}; {@link PositionConstants#NONE} if it lies inside.
	 *
	 * @param p
	 *            the point
	 * @return the position flags
	 */
	public int getPosition(Point p) {
		int result = PositionConstants.NONE;
		if (contains(p)) {
			return result;
		}
		if (p.x < x) {
			result = PositionConstants.WEST;
		} else if (p.x >= right()) {
			result = PositionConstants.EAST;
		}
		if (p.y < y) {
			result |= PositionConstants.NORTH;
		} else if (p.y >= bottom()) {
			result |= PositionConstants.SOUTH;
		}
		return result;
	}

	/**
	 * Moved, keeping the size, so that it lies inside the given rectangle as far as its size
	 * allows. Where it is larger, its left or top edge is aligned with the given rectangle.
	 *
	 * @param r
	 *            the rectangle to fit into
	 * @return true if moved
	 */
	public boolean fitInto(Rectangle r) {
		final int oldX = x;
		final int oldY = y;
		if (right() > r.right()) {
			x = r.right() - width;
		}
		if (x < r.x) {
			x = r.x;
		}
		if (bottom() > r.bottom()) {
			y = r.bottom() - height;
		}
		if (y < r.y) {
			y = r.y;
		}
		return x != oldX || y != oldY;
	}

	/**
	 * Whether both rectangles overlap in an area.
	 */
	public boolean intersects(Rectangle r) {
		return r.x < right() && x < r.right() && r.y < bottom() && y < r.bottom();
	}

	/**
	 * Reduced to the area shared with the given rectangle; empty (size 0) if they do not overlap.
	 *
	 * @return this
	 */
	public Rectangle intersect(Rectangle r) {
		final int x1 = Math.max(x, r.x);
		final int y1 = Math.max(y, r.y);
		final int x2 = Math.min(right(), r.right());
		final int y2 = Math.min(bottom(), r.bottom());
		if (x2 - x1 < 0 || y2 - y1 < 0) {
			return setBounds(0, 0, 0, 0);
		}
		return setBounds(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Shared area as a copy
	 *
	 * @return new object
	 */
	public Rectangle getIntersection(Rectangle r) {
		return new Rectangle(this).intersect(r);
	}

	/**
	 * Enlarged to the smallest rectangle containing this one and the given one.
	 *
	 * @return this
	 */
	public Rectangle union(Rectangle r) {
		final int x1 = Math.min(x, r.x);
		final int y1 = Math.min(y, r.y);
		final int x2 = Math.max(right(), r.right());
		final int y2 = Math.max(bottom(), r.bottom());
		return setBounds(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Enlarged to contain the given point
	 *
	 * @return this
	 */
	public Rectangle union(Point p) {
		final int x1 = Math.min(x, p.x);
		final int y1 = Math.min(y, p.y);
		final int x2 = Math.max(right(), p.x + 1);
		final int y2 = Math.max(bottom(), p.y + 1);
		return setBounds(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Union as a copy
	 *
	 * @return new object
	 */
	public Rectangle getUnion(Rectangle r) {
		return new Rectangle(this).union(r);
	}

	/**
	 * If the top left corner is at (0,0)
	 *
	 * @return true if the latter
	 */
	public boolean isAtOrigin() {
		return x == 0 && y == 0;
	}

	/**
	 * Copy
	 *
	 * @return new object
	 */
	public Rectangle getCopy() {
		return new Rectangle(this);
	}

	/**
	 * If width or height is not positive
	 *
	 * @return true if the latter
	 */
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Rectangle) {
			final Rectangle r = (Rectangle) o;
			return r.x == x && r.y == y && r.width == width && r.height == height;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	@Override
	public void performTranslate(int dx, int dy) {
		translate(dx, dy);
	}

	@Override
	public void performScale(double factor) {
		scale(factor);
	}

	@Override
	public String toString() {
		return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
	}
}
