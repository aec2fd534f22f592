/*
 * Wraps a string as a primitive model element. The constructor unwraps entries and elements, turns
 * null into an empty string and normalizes line breaks, and the accessors derive boolean and
 * numeric views from that text. Equality and hash code use the exact text, while ordering ignores
 * case.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/*
 * class representing objects of type String
 */
public class StringElement implements IPrimitiveElement {

	// use this for all zero-values, compare by == !
	public static final StringElement DEFAULT = new StringElement("");

	public final static String CRLF = System.getProperty("line.separator");

	private String value;

	/**
	 * The wrapper is unwrapped before the IElement check, so a wrapped element is also reduced to
	 * its string value.
	 */
	public StringElement(Object value) {
		if (value instanceof IEntryWrapper)
			value = ((IEntryWrapper) value).getValue();

		if (value instanceof IElement)
			value = ((IElement) value).getStringValue();
		
		if (value == null)
			value = "";

		this.value = StringUtil.normalizeLineBreaks(value.toString());
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getStringType();
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public boolean getBooleanValue() {
		// Only true, wahr, yes and ja count as true, ignoring case and surrounding whitespace: "
		// YES " gives true and "1" gives false.
		String trimmed = value.toLowerCase().trim();
		if ("true".equals(trimmed) || "wahr".equals(trimmed) || "yes".equals(trimmed) || "ja".equals(trimmed)) {
			return true;
		}
		return false;
	}

	@Override
	public Number getNumberValue() {
		// Text that DecimalElement.parseNumber rejects yields 0 instead of an exception.
		try {
			return DecimalElement.parseNumber(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean isIntegerType() {
		return false;
	}

	@Override
	public String getStringValue() {
		return value;
	}

	@Override
	public boolean isDefault() {
		return value.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StringElement)) return false;

		return value.equals(((StringElement) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public int getCheckSum() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		// The text is quoted, so toString differs from getStringValue: abc prints as "abc".
		return "\"" + this.value + "\"";
	}

	@Override
	public int compareTo(IElement o) {
		// Case is ignored, so "A" and "a" compare as 0 although equals treats them as different.
		return value.compareToIgnoreCase(o.getStringValue());
	}

}
