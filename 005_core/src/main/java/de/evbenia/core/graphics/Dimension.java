package de.evbenia.core.graphics;

/**
 * Mutable integer size. Modifying operations change this instance and return it; the getXxx
 * variants return a changed copy.
 */
public class Dimension {

	/** The width */
	public int width;

	/** The height */
	public int height;

	/**
	 * Instantiates to 0
	 */
	public Dimension() {
	}

	/**
	 * Instantiates a copy
	 *
	 * @param d
	 *            to copy
	 */
	public Dimension(Dimension d) {
		this(d.width, d.height);
	}

	/**
	 * Instantiates using given values.
	 *
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Instantiates using given values, truncated to int.
	 *
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public Dimension(double width, double height) {
		this((int) width, (int) height);
	}

	/**
	 * Set using values
	 *
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @return this
	 */
	public Dimension setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Set exactly provided value
	 *
	 * @param d
	 *            the value
	 * @return this
	 */
	public Dimension setSize(Dimension d) {
		return setSize(d.width, d.height);
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Set the width, truncated to int
	 *
	 * @param width
	 *            the width
	 * @return this
	 */
	public Dimension setWidth(double width) {
		this.width = (int) width;
		return this;
	}

	/**
	 * Set the height, truncated to int
	 *
	 * @param height
	 *            the height
	 * @return this
	 */
	public Dimension setHeight(double height) {
		this.height = (int) height;
		return this;
	}

	/**
	 * Enlarged by the given amounts
	 *
	 * @param dw
	 *            width increase
	 * @param dh
	 *            height increase
	 * @return this
	 */
	public Dimension expand(int dw, int dh) {
		width += dw;
		height += dh;
		return this;
	}

	/**
	 * Enlarged by the given dimension
	 *
	 * @param d
	 *            the increase
	 * @return this
	 */
	public Dimension expand(Dimension d) {
		return expand(d.width, d.height);
	}

	/**
	 * Enlarged by the width and height of the insets
	 *
	 * @param insets
	 *            the increase
	 * @return this
	 */
	public Dimension expand(Insets insets) {
		return expand(insets.getWidth(), insets.getHeight());
	}

	/**
	 * Whether the given dimension fits into this one
	 *
	 * @return true if neither its width nor its height is larger
	 */
	public boolean contains(Dimension d) {
		return width >= d.width && height >= d.height;
	}

	/**
	 * Enlarged copy
	 *
	 * @param dw
	 *            width increase
	 * @param dh
	 *            height increase
	 * @return new object
	 */
	public Dimension getExpanded(int dw, int dh) {
		return new Dimension(this).expand(dw, dh);
	}

	/**
	 * Scaled component wise, rounding down
	 *
	 * @param k
	 *            scaling factor
	 * @return this
	 */
	public Dimension scale(double k) {
		width = (int) Math.floor(width * k);
		height = (int) Math.floor(height * k);
		return this;
	}

	/**
	 * Scaled copy
	 *
	 * @param k
	 *            scaling factor
	 * @return new object
	 */
	public Dimension getScaled(double k) {
		return new Dimension(this).scale(k);
	}

	/**
	 * Enlarged to the larger width and the larger height of both
	 *
	 * @param d
	 *            the other dimension
	 * @return this
	 */
	public Dimension union(Dimension d) {
		width = Math.max(width, d.width);
		height = Math.max(height, d.height);
		return this;
	}

	/**
	 * Negated component wise
	 *
	 * @return this
	 */
	public Dimension negate() {
		width = -width;
		height = -height;
		return this;
	}

	/**
	 * Copy
	 *
	 * @return new object
	 */
	public Dimension getCopy() {
		return new Dimension(this);
	}

	/**
	 * Negated copy
	 *
	 * @return new object
	 */
	public Dimension getNegated() {
		return new Dimension(-width, -height);
	}

	/**
	 * Transposed copy, width and height swapped
	 *
	 * @return new object
	 */
	public Dimension getTransposed() {
		return new Dimension(height, width);
	}

	/**
	 * If width or height is not positive
	 *
	 * @return true if the latter
	 */
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	/**
	 * If width and height are both 0
	 *
	 * @return true if the latter
	 */
	public boolean isBothEmpty() {
		return width == 0 && height == 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Dimension) {
			final Dimension d = (Dimension) o;
			return d.width == width && d.height == height;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return "Dimension(" + width + ", " + height + ")";
	}
}
