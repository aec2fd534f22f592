/*
 * Wraps a single int as a primitive model element, converting arbitrary input to an integer on
 * construction and exposing it as number, boolean, string and checksum. Equality, hash code and
 * checksum all use the int itself, and zero counts as the default value.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/*
 * class representing integer elements
 */
public class IntegerElement implements IPrimitiveElement {

	// use this for all zero-values, compare by == !
	public static final IntegerElement DEFAULT = new IntegerElement(0);

	public int value;

	public IntegerElement(int value) {
		this.value = value;
	}

	/**
	 * An IEntryWrapper is unwrapped first, then Integer is taken as is and Boolean maps to 1 or 0.
	 * Other input is converted through the element's number value, a Number, or
	 * DecimalElement.parseNumber, and a parse failure leaves 0.0, giving 0.
	 */
	public IntegerElement(Object value) {
		if (value instanceof IEntryWrapper)
			value = ((IEntryWrapper) value).getValue();

		if (value instanceof Integer)
			this.value = (int) value;
		else if (value instanceof Boolean)
			this.value = (Boolean) value ? 1 : 0;
		else {
			// The result is rounded half up by Math.round, so 2.5 gives 3 and -2.5 gives -2.
			Number num = 0.0;
			if (value instanceof IElement) {
				num = ((IElement) value).getNumberValue();
			} else if (value instanceof Number) {
				num = (Number) value;
			} else {
				try {
					num = DecimalElement.parseNumber(value);
				} catch (NumberFormatException e) {
					// ignore and take default
				}
			}
			// round to the nearest integer
			this.value = Long.valueOf(Math.round(num.doubleValue())).intValue();
		}
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getIntegerType();
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public boolean getBooleanValue() {
		return value != 0;
	}

	@Override
	public Number getNumberValue() {
		return value;
	}

	@Override
	public boolean isIntegerType() {
		return true;
	}

	@Override
	public String getStringValue() {
		return toString();
	}

	@Override
	public boolean isDefault() {
		return value == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntegerElement)) return false;

		if (value == ((IntegerElement) obj).value) return true;
		return false;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public int getCheckSum() {
		return value;
	}

	@Override
	public String toString() {
		return "" + value;
	}

	@Override
	public int compareTo(IElement o) {
		// The other element's number is truncated to int, so a decimal 2.9 is compared as 2.
		return Integer.compare(this.value, o.getNumberValue().intValue());
	}
}
