/*
 * Wraps a double and coerces numbers, elements, booleans and text into it. Text is parsed by a
 * lazily created NumberFormatter shared with getStringValue, with Double.parseDouble as the
 * fallback. toString, by contrast, gives Java's raw double text.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

public class DecimalElement implements IPrimitiveElement {

	public static final DecimalElement DEFAULT = new DecimalElement(0.0d);

	public double value;

	public DecimalElement(double d) {
		this.value = d;
	}

	public DecimalElement(Object value) {
		if (value instanceof IEntryWrapper) {
			value = ((IEntryWrapper) value).getValue();
		}

		if (value instanceof Number) {
			this.value = ((Number) value).doubleValue();

		} else if (value instanceof IElement) {
			this.value = ((IElement) value).getNumberValue().doubleValue();

		} else if (value instanceof Boolean) {
			// true becomes 1 and false becomes 0.
			this.value = ((Boolean) value) ? 1 : 0;

		} else {
			try {
				this.value = parseNumber(value);

			} catch (NumberFormatException e) {
				// Text that neither parser accepts yields 0 instead of an exception.
				this.value = 0;
			}
		}
	}

	public static double parseNumber(Object value) {
		if (value == null) return 0;

		String txt = value.toString().trim();

		if (txt.contains("\u00A0")) {
			txt = txt.replaceAll("\u00A0", "");
		}

		if (dflt == null) {
			dflt = new NumberFormatter(null, false);
		}

		Object parsed = dflt.parse(txt);
		if (parsed instanceof Number) {
			return ((Number) parsed).doubleValue();
		}

		// Used only when the formatter returns no Number; this can throw NumberFormatException,
		// which the Object constructor catches but direct callers must handle.
		return Double.parseDouble(txt);
	}


	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getDecimalType();
	}

	@Override
	public Number getValue() {
		return value;
	}

	@Override
	public boolean getBooleanValue() {
		return this.value != 0;
	}

	@Override
	public Number getNumberValue() {
		return this.value;
	}

	@Override
	public boolean isIntegerType() {
		return false;
	}

	/**
	 * Created on first use by parseNumber or getStringValue, then shared by all instances.
	 */
	private static NumberFormatter dflt;

	@Override
	public String getStringValue() {
		if (dflt == null) {
			dflt = new NumberFormatter(null, false);
		}
		return dflt.format(this);
	}

	@Override
	public boolean isDefault() {
		return this.value == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DecimalElement)) return false;

		// Uses ==, so 0.0 equals -0.0 and NaN never equals itself; compareTo, using
		// Double.compare, instead puts -0.0 below 0.0.
		if (value == ((DecimalElement) obj).value) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Truncates toward zero, so 1.2 and 1.9 both hash to 1.
		return (int) value;
	}

	@Override
	public int getCheckSum() {
		// Hashes the Java text of the double, for example "1.0".
		return (value+"").hashCode();
	}

	@Override
	public int compareTo(IElement o) {
		return Double.compare(this.value, o.getNumberValue().doubleValue());
	}

	@Override
	public String toString() {
		return value+"";
	}
}
