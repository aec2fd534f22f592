package de.evbenia.core.graphics;

/**
 * Mutable integer insets, as {@link javafx.geometry.Insets} does not provide setting or addition operations.
 */
public class Insets {

	/** The top */
	public int top;

	/** The left */
	public int left;

	/** The bottom */
	public int bottom;

	/** The right */
	public int right;

	/**
	 * Instantiates to 0
	 */
	public Insets() {
	}

	/**
	 * Instantiates a copy
	 *
	 * @param i
	 *            to copy
	 */
	public Insets(Insets i) {
		// The copy is independent, so later changes to either object do not affect the other.
		this(i.top, i.left, i.bottom, i.right);
	}

	/**
	 * Instantiates equal values
	 *
	 * @param i
	 *            the value
	 */
	public Insets(int i) {
		this(i, i, i, i);
	}

	/**
	 * Instantiates using given values.
	 *
	 * @param top
	 *            the top
	 * @param left
	 *            the left
	 * @param bottom
	 *            the bottom
	 * @param right
	 *            the right
	 */
	public Insets(int top, int left, int bottom, int right) {
		super();
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/**
	 * Set using values
	 *
	 * @param top
	 *            top
	 * @param left
	 *            starting direction
	 * @param bottom 3rd
	 * @param right end
	 * @return this
	 */
	public Insets set(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		return this;
	}

	/**
	 * Set exactly provided value
	 *
	 * @param insets
	 *            the value
	 * @return this
	 */
	public Insets set(Insets insets) {
		top = insets.top;
		left = insets.left;
		bottom = insets.bottom;
		right = insets.right;
		return this;
	}

	/**
	 * Added component wise
	 *
	 * @param insets
	 *            including values
	 * @return this
	 */
	public Insets add(Insets insets) {
		// The sums are plain int addition and overflow silently.
		top = top + insets.top;
		left = left + insets.left;
		bottom = bottom + insets.bottom;
		right = right + insets.right;
		return this;
	}

	/**
	 * Added as a copy
	 *
	 * @param insets
	 *            including values
	 * @return copy
	 */
	public Insets getAdded(Insets insets) {
		// Unlike add, this leaves this instance unchanged.
		return new Insets(this).add(insets);
	}

	/**
	 * Width defined by left plus right component
	 *
	 * @return value
	 */
	public int getWidth() {
		// Example: Insets(1,2,3,4) gives width 2+4=6 and height 1+3=4.
		return left + right;
	}

	/**
	 * Height defined by top and bottom component
	 *
	 * @return value
	 */
	public int getHeight() {
		return top + bottom;
	}

	/**
	 * Dimension composed of height and width method calls
	 *
	 * @return new object
	 */
	public Dimension getDimension() {
		return new Dimension(getWidth(), getHeight());
	}

	/**
	 * Scaled value composed of height and width method calls
	 *
	 * @param k scaling factor
	 * @return new object
	 */
	public Dimension getScaled(double k) {
		return getDimension().scale(k);
	}

	/**
	 * Transposed inset values
	 *
	 * @return this
	 */
	public Insets transpose() {
		// This swaps top with left and bottom with right. Example: (t=1,l=2,b=3,r=4) becomes
		// (t=2,l=1,b=4,r=3). Applying it twice restores the original.
		int temp = top;
		top = left;
		left = temp;
		temp = right;
		right = bottom;
		bottom = temp;
		return this;
	}

	/**
	 * Transposed copy
	 *
	 * @return new object
	 */
	public Insets getTransposed() {
		return new Insets(this).transpose();
	}

	/**
	 * If all components have zero values
	 *
	 * @return true if the latter
	 */
	public boolean isEmpty() {
		if (left == 0 && right == 0 && top == 0 && bottom == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Any subclass instance with the same four values also compares equal.
		if (o instanceof Insets) {
			final Insets i = (Insets) o;
			if (i.top == top && i.bottom == bottom
					&& i.left == left
					&& i.right == right) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// This is consistent with equals, but distinct insets can collide. Example:
		// Insets(2,0,0,0) and Insets(0,7,0,0) both hash to 14. The fields are mutable, so changing
		// an instance used as a hash key loses it.
		return top * 7 + left * 2 + bottom * 31 + right * 37;
	}

	@Override
	public String toString() {
		return new StringBuilder("Insets(t=").append(top).append(
				", l=").append(left).append(", b=").append(
						bottom).append(", r=").append(right).append(
								")").toString();
	}

}
