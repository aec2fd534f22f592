package de.evbenia.core.graphics;

/**
 * Mutable integer point. Modifying operations change this instance and return it; the getXxx
 * variants return a changed copy.
 */
public class Point implements Translatable {

	/** The x coordinate */
	public int x;

	/** The y coordinate */
	public int y;

	/**
	 * Instantiates at (0,0)
	 */
	public Point() {
	}

	/**
	 * Instantiates a copy
	 *
	 * @param p
	 *            to copy
	 */
	public Point(Point p) {
		this(p.x, p.y);
	}

	/**
	 * Instantiates using given values.
	 *
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 */
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Instantiates using given values, truncated to int.
	 *
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 */
	public Point(double x, double y) {
		this((int) x, (int) y);
	}

	/**
	 * Set using values
	 *
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @return this
	 */
	public Point setLocation(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	/**
	 * Set exactly provided value
	 *
	 * @param p
	 *            the value
	 * @return this
	 */
	public Point setLocation(Point p) {
		return setLocation(p.x, p.y);
	}

	/**
	 * Moved by the given amounts
	 *
	 * @param dx
	 *            x shift
	 * @param dy
	 *            y shift
	 * @return this
	 */
	public Point translate(int dx, int dy) {
		x += dx;
		y += dy;
		return this;
	}

	/**
	 * Moved by the coordinates of the given point
	 *
	 * @param p
	 *            the shift
	 * @return this
	 */
	public Point translate(Point p) {
		return translate(p.x, p.y);
	}

	/**
	 * Moved by width and height of the given dimension
	 *
	 * @param d
	 *            the shift
	 * @return this
	 */
	public Point translate(Dimension d) {
		return translate(d.width, d.height);
	}

	/**
	 * Moved copy
	 *
	 * @param dx
	 *            x shift
	 * @param dy
	 *            y shift
	 * @return new object
	 */
	public Point getTranslated(int dx, int dy) {
		return new Point(this).translate(dx, dy);
	}

	/**
	 * Moved copy
	 *
	 * @param p
	 *            the shift
	 * @return new object
	 */
	public Point getTranslated(Point p) {
		return new Point(this).translate(p);
	}

	/**
	 * Moved copy
	 *
	 * @param d
	 *            the shift
	 * @return new object
	 */
	public Point getTranslated(Dimension d) {
		return new Point(this).translate(d);
	}

	/**
	 * Negated copy
	 *
	 * @return new object
	 */
	public Point getNegated() {
		return new Point(-x, -y);
	}

	/**
	 * Difference between this and the given point (this minus p)
	 *
	 * @param p
	 *            the point to subtract
	 * @return new object
	 */
	public Dimension getDifference(Point p) {
		return new Dimension(x - p.x, y - p.y);
	}

	/**
	 * Scaled component wise, rounding down
	 *
	 * @param k
	 *            scaling factor
	 * @return this
	 */
	public Point scale(double k) {
		x = (int) Math.floor(x * k);
		y = (int) Math.floor(y * k);
		return this;
	}

	/**
	 * Scaled copy
	 *
	 * @param k
	 *            scaling factor
	 * @return new object
	 */
	public Point getScaled(double k) {
		return new Point(this).scale(k);
	}

	/**
	 * Distance to the given point
	 *
	 * @param p
	 *            the other point
	 * @return the euclidean distance
	 */
	public double getDistance(Point p) {
		final double dx = p.x - x;
		final double dy = p.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Negated component wise
	 *
	 * @return this
	 */
	public Point negate() {
		x = -x;
		y = -y;
		return this;
	}

	/**
	 * Copy
	 *
	 * @return new object
	 */
	public Point getCopy() {
		return new Point(this);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Point) {
			final Point p = (Point) o;
			return p.x == x && p.y == y;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return x * 31 + y;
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
		return "Point(" + x + ", " + y + ")";
	}
}
