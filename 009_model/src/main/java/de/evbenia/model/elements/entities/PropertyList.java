package de.evbenia.model.elements.entities;

import de.evbenia.core.collections.ThreadsafeList;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.List;

/**
 * This class represents a one-to-many state-based property.<br>
 * It has a reference to the particular type-element, with which the list is associated.<br>
 * field-value/IFieldEntry is used to store objects of this type.
 */
public class PropertyList implements IFieldEntry {

	public final TypedElement te;
	public final PropertyDefinition pd;
	/**
	 * Holds the entries of the to-many property; the property value is reachable only through this
	 * list.
	 */
	public final List<IListEntry> list = new ThreadsafeList<IListEntry>() {
	};

	public PropertyList(TypedElement te, PropertyDefinition pd) {
		this.te = te;
		this.pd = pd;
	}

	@Override
	public Object getValue() {
		// Always throws; read the entries from list instead.
		throw new de.evbenia.core.utils.InternalError("getValue() should not be called on a PropertyList.");
	}

	@Override
	public int getCheckSum() {
		// The sum ignores entry order, so reordered lists give the same checksum; int overflow
		// wraps around.
		int sum = 0;
		for (IListEntry entry : list) {
			sum += entry.getCheckSum();
		}
		return sum;
	}

	@Override
	public String toString() {
		return "PropertyList for "
				+ (te != null ? te : "noTE") + "."
				+ ((pd != null) ? pd.getName() : "noPd")
				+ " "
				+ "(" + list.size() + ") members.";
	}

}
