/*
 * Wraps a single boolean as a primitive element and coerces loosely typed input into it. The same
 * flag drives the number value (1 or 0), the hash and the checksum. The localized true or false
 * label supplies the text.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

public class BooleanElement implements IPrimitiveElement {

	public static final BooleanElement DEFAULT = new BooleanElement(false);
	public boolean value;

	public BooleanElement(boolean b) {
		this.value = b;
	}

	public BooleanElement(Object value) {
		// Null input leaves the field at its default false.
		if (value == null) return;
		if (value instanceof IEntryWrapper) {
			value = ((IEntryWrapper) value).getValue();
		}

		if (value instanceof Boolean) {
			this.value = (Boolean) value;

		} else if (value instanceof IElement) {
			this.value = ((IElement) value).getBooleanValue();

		} else if (value instanceof Number) {
			// Any nonzero number is true, so 0.5 gives true and 0 gives false.
			this.value = ((Number) value).doubleValue() != 0;

		} else {
			// Text is trimmed and lowercased. "wahr", "yes" and "ja" mean true, and anything else
			// goes to Boolean.parseBoolean, so "1" or "no" give false.
			final String s = value.toString().trim().toLowerCase();
			if ("wahr".equals(s) || "yes".equals(s) || "ja".equals(s)) {
				this.value = true;

			} else {
				this.value = Boolean.parseBoolean(s);
			}
		}
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getBooleanType();
	}

	@Override
	public Object getValue() {
		return Boolean.valueOf(value);
	}

	@Override
	public boolean getBooleanValue() {
		return value;
	}

	@Override
	public Number getNumberValue() {
		return value ? 1 : 0;
	}

	@Override
	public String getStringValue() {
		return toString();
	}

	@Override
	public boolean isIntegerType() {
		return false;
	}

	@Override
	public boolean isDefault() {
		return !value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BooleanElement)) return false;

		if (this.value == ((BooleanElement) obj).value) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}

	@Override
	public int getCheckSum() {
		return this.value ? 1 : 0;
	}

	@Override
	public String toString() {
		String text = value ? I18NKeys.trueValue.getText() : I18NKeys.falseValue.getText();

		// Falls back to the plain "true" or "false" when the looked-up label begins with
		// "Boolean".
		if (text.startsWith("Boolean")) {
			text = value+"";
		}
		return text;
	}

	@Override
	public int compareTo(IElement o) {
		final boolean other = o.getBooleanValue();
		// Orders false before true; equal flags give 0.
		return other == this.value ? 0 :
				value ? 1 : -1;
	}
}
