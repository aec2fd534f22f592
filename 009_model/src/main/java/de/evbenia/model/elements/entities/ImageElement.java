/*
 * Represents an image by an integer id alone. Equality, hash, checksum, ordering among images and
 * the number value all come from that id.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.io.IOException;

public class ImageElement implements IPrimitiveElement {


	public int id;

	/**
	 * The body throws nothing, but the declared IOException still forces callers to catch or
	 * declare it.
	 */
	public ImageElement(int id) throws IOException {
		this.id = id;
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getImageType();
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public boolean getBooleanValue() {
		return false;
	}

	@Override
	public Number getNumberValue() {
		return id;
	}

	@Override
	public boolean isIntegerType() {
		return true;
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	@Override
	public String getStringValue() {
		return toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ImageElement)) return false;

		if (this.id == ((ImageElement) obj).id) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	@Override
	public int getCheckSum() {
		return this.id;
	}

	@Override
	public int compareTo(IElement o) {
		if (o instanceof ImageElement) {
			return id < ((ImageElement) o).id ? -1 :
					id == ((ImageElement) o).id ? 0 : 1;
		}
		// Any non-image element sorts before an image.
		return 1;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Yields the localized image-type label followed by the id, for example label(7).
		sb.append(I18NKeys.imageType.getText()).append("(").append(id).append(")");

		return sb.toString();
	}

}
