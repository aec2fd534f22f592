package de.evbenia.model.elements.entities;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This object is an instance of Type. It contains its property-values by
 * property definition.
 */
public class TypedElement implements IEntryWrapper, IElement {

	/**
	 * The TypeManager, which administrates this element.
	 */
	private final TypeManager tm;

	/**
	 * All property-values by definition-entities.
	 */
	private final Map<PropertyDefinition, IFieldEntry> fields = new HashMap<PropertyDefinition, IFieldEntry>();

	/**
	 * All foreignKeys of this element which have to be managed to not allow any
	 * faulty relations.
	 */
	public MapOfLists<PropertyDefinition, Integer> foreignKeys = new MapOfLists<PropertyDefinition, Integer>();

	/**
	 * Primary key of this object.
	 */
	public int pk = -1;

	/**
	 * Constructor for an element with primary key.
	 * 
	 * @param tm
	 */
	public TypedElement(TypeManager tm, int primaryKey) {
		this(tm);
		// Without this constructor pk stays -1.
		pk = primaryKey;
	}

	public TypedElement(TypeManager tm) {
		this.tm = tm;
	}

	public String getStringRepresentation() {
		TypeDefinition td = getType();
		return (td == null ? "noType" : (td.getName() == null ? "noTypeName" : td.getName())) + "(" + pk + ")";
	}

	public IFieldEntry getProperty(PropertyDefinition pd) {

		IFieldEntry value = fields.get(pd);

		// A missing to-many property creates and stores an empty list as a side effect. A missing
		// to-one property returns the type default without storing it.
		if (value == null) {
			if (pd.isToMany())
				value = newPropertyList(pd);
			else {
				value = pd.getType().getDefaultValue();
			}

		}
		return value;
	}

	public IFieldEntry getValueIfExist(PropertyDefinition pd) {
		return fields.get(pd);
	}

	public boolean hasProperty(PropertyDefinition pd) {
		return fields.containsKey(pd);
	}

	public PropertyList newPropertyList(PropertyDefinition pd) {
		PropertyList list = new PropertyList(this, pd);
		fields.put(pd, list);
		return list;
	}

	/**
	 * only changes or applies state-based properties
	 */
	public boolean setProperty(PropertyDefinition pd, IFieldEntry entry) {
		// Precedence makes this pd == null || (toMany && entry != null), so a to-many property
		// with a null entry passes.
		if (pd == null || pd.isToMany() && entry != null)
			throw new de.evbenia.core.utils.InternalError("setProperty() can only be used for toOne properties.");

		// accept null / no references / IEntryWrapper (not existing value)
		IFieldEntry adapted = pd.getType().adaptValue(entry);
		IFieldEntry old = fields.get(pd);

		// Nothing stored and nothing to store means no change. A required-type value equal to the
		// stored one also reports no change.
		if (adapted == null && old == null) return false;

		// compare if references are not to be used
		if (adapted != null && pd.getType().isRequiredType(adapted) && adapted.equals(old))
			return false;

		setPropertyInternal(pd, adapted);
		return true;
	}

	/**
	 * Only creates or changes state-based property. All checks are to be
	 * processed before!
	 */
	public boolean setPropertyInternal(PropertyDefinition pd, IFieldEntry entry) {
		if (pd == null) return false;

		// Null, or a non-wrapper equal to the type default, removes the key, so defaults are never
		// stored. Returns true only if something was removed; wrappers are always stored.
		if (entry == null || !(entry instanceof IEntryWrapper) && entry.equals(pd.getType().getDefaultValue())) {
			if (fields.remove(pd) != null) return true;
			return false;
		} else {

			IFieldEntry put = fields.put(pd, entry);

			// Replacing a value with an equal one reports no change.
			if (put != null && entry.equals(put)) return false;
			return true;
		}
	}

	/**
	 * Stores a property value without any checks while loading.
	 * 
	 * @param pd
	 * @param entry
	 */
	public void loadProperty(PropertyDefinition pd, IFieldEntry entry) {
		// Skips the default-removal rule, so default values may be stored here.
		fields.put(pd, entry);
	}

	public void relateForTest(PropertyDefinition pd, TypedElement entry) {
		if (!pd.isToMany())
			setPropertyInternal(pd, entry);
		else {
			List<IListEntry> list = ((PropertyList) getProperty(pd)).list;
			list.add(entry);
		}

		// Links the reverse side too, so both ends of the relation stay consistent.
		PropertyDefinition rpd = pd.reverse;
		if (rpd == null) return;

		if (!rpd.isToMany())
			entry.setPropertyInternal(rpd, this);
		else {
			List<IListEntry> reverseList = ((PropertyList) entry.getProperty(rpd)).list;
			reverseList.add(this);
		}
	}

	public Set<PropertyDefinition> getAllExistingFields() {
		// This is the live key view of the map, so it reflects later changes.
		return fields.keySet();
	}

	public List<TypedElement> checkUnique(PropertyDefinition pd, Object ref) {
		return tm.checkUnique(this, pd, ref);
	}

	@Override
	public TypeDefinition getType() {
		return tm != null ? tm.getType() : null;
	}

	/**
	 * Returns the delete state.
	 * 
	 * @return value for checking if element is deleted.
	 */
	public boolean isDeleted() {
		if (tm != null && tm.isDeleted(this)) return true;
		return false;
	}

	/**
	 * Marks this delete.
	 */
	public void delete() {
		// Passes the element, whereas erase passes only pk.
		tm.deleteElement(this);
	}

	/**
	 * Erases this element from the TypeManager by its primary key.
	 */
	public void erase() {
		tm.deleteElement(pk);
	}

	/**
	 * Marks undelete.
	 */
	public void unDelete() {
		tm.unDeleteElement(this);
	}

	public void markDirty() {
		tm.markDirty();
	}

	@Override
	public TypedElement getEntry() {
		// A deleted element reads as a null entry.
		return !isDeleted() ? this : null;
	}

	@Override
	public Object getValue() {
		return getEntry();
	}

	@Override
	public boolean getBooleanValue() {
		return false;
	}

	@Override
	public Number getNumberValue() {
		return 0;
	}

	@Override
	public boolean isIntegerType() {
		return false;
	}

	@Override
	public String getStringValue() {
		return toString();
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	@Override
	public int getCheckSum() {
		return pk;
	}

	@Override
	public String toString() {
		TypeDefinition td = getType();
		return (td == null ? "noType" : (td.getName() == null ? "noTypeName" : td.getName())) + "(" + pk
				+ (isDeleted() ? ", deleted" : "") + ")";
	}

	@Override
	public int compareTo(IElement o) {
		if (o instanceof TypedElement) {
			TypeDefinition oType = ((TypedElement) o).getType();
			TypeDefinition xtype = getType();
			// Elements of the same type are ordered by pk, and otherwise by type id.
			if (xtype == oType) return pk - ((TypedElement) o).pk;
			return xtype.id - oType.id;
		}

		// A wrapper is compared through its entry; anything else sorts after this.
		if (o instanceof IEntryWrapper) return compareTo((IElement) ((IEntryWrapper) o).getEntry());
		return -1;
	}

}
