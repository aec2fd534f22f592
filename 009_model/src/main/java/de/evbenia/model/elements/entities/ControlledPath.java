package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Value of a controlled path property: the chain of parent elements an element was placed below,
 * nearest parent first. Its string form is ControlledPath(Type(pk), Type(pk), ...), which
 * {@link ControlledPathTypeDefinition} parses back.
 */
public class ControlledPath implements IPrimitiveElement, Iterable<TypedElement> {

	public final ControlledPathTypeDefinition type;

	private final List<TypedElement> segments = new ArrayList<>();

	/**
	 * Pairs of type id and primary key as read from a file, until the path is initialized after
	 * loading (see ControlledPathManager).
	 */
	public final List<Integer> loadedPath = new ArrayList<>();

	public ControlledPath(ControlledPathTypeDefinition type) {
		this.type = type;
	}

	/**
	 * Appends a segment.
	 * @param te the next element of the path
	 */
	public void addSegment(TypedElement te) {
		segments.add(te);
	}

	/**
	 * Appends a segment read from a file, resolved after loading.
	 * @param typeId id of the element's type
	 * @param pk primary key of the element
	 */
	public void addSegment(int typeId, int pk) {
		loadedPath.add(typeId);
		loadedPath.add(pk);
	}

	/**
	 * Removes all segments.
	 */
	public void clear() {
		segments.clear();
		loadedPath.clear();
	}

	/**
	 * @return true if the path is resolved and all its elements exist
	 */
	public boolean isValid() {
		if (!loadedPath.isEmpty()) return false;
		for (TypedElement te : segments) {
			if (te == null || te.isDeleted()) return false;
		}
		return true;
	}

	/**
	 * @return the elements of the path, nearest first
	 */
	public TypedElement[] getPathElements() {
		return segments.toArray(new TypedElement[segments.size()]);
	}

	@Override
	public Iterator<TypedElement> iterator() {
		return segments.iterator();
	}

	@Override
	public TypeDefinition getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public boolean getBooleanValue() {
		return !segments.isEmpty();
	}

	@Override
	public Number getNumberValue() {
		return segments.size();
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
		return segments.isEmpty() && loadedPath.isEmpty();
	}

	@Override
	public int getCheckSum() {
		int sum = 0;
		for (TypedElement te : segments) {
			sum = 31 * sum + (te != null ? te.getCheckSum() : 0);
		}
		return sum;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ControlledPath)) return false;
		ControlledPath other = (ControlledPath) obj;
		return segments.equals(other.segments) && loadedPath.equals(other.loadedPath);
	}

	@Override
	public int hashCode() {
		return getCheckSum();
	}

	@Override
	public int compareTo(IElement o) {
		return getStringValue().compareTo(o.getStringValue());
	}

	@Override
	public String toString() {
		// format: ControlledPath(Type(pk), Type(pk), ...)
		StringBuilder sb = new StringBuilder(ControlledPathTypeDefinition.NAME).append("(");
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0) sb.append(", ");
			TypedElement te = segments.get(i);
			sb.append(te != null ? te.getStringRepresentation() : "null");
		}
		return sb.append(")").toString();
	}
}
