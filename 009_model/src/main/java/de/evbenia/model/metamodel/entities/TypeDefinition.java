package de.evbenia.model.metamodel.entities;

import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.basetypes.IBaseTypeDefinition;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Class representing the type of an entity element.
 */
public class TypeDefinition extends ManagedElement implements
		IProtectedUnit, Comparable<TypeDefinition> {

	/**
	 * Data key for using in a transient data context
	 */
	public static final String PARENT_PROPNAME = "parent";
	
	/**
	 * Data key for using in a transient data context 
	 */
	public static final String CHILDREN_PROPNAME = "children";
	
	
	/**
	 * Representation for history capturing states
	 */
	public static String[] TO_HISTORY = { "", "no", "yes" };
	
	
	/** ID within the owner MetaModel of this TypeDefinition */
	public int id;

	/** name of this TypeDefinition */
	public StringProperty name = new SimpleStringProperty("T");

	
	/** host type or null */
	public transient TypeDefinition hostType;

	/**
	 * Null means no representation has been set; the getter then returns "".
	 */
	private String stringRep;
	
	
	/* auxiliary fields for visualization */
	public String info, responsible;
	public int x, y, addWidth, addHeight;
	public String color;
	
	/** history state */
	public boolean history = ModelHistoryManager.captureHistory; // default: model history settings
	
	/** PropertyDefinitions of this TypeDefinition */
	public final TransactionalList<PropertyDefinition>
		propDefs = new TransactionalList<>();

	
	/**
	 * Default value of this type.
	 */
	private transient IFieldEntry defaultValue = null;

	private IProtector protector;

	@Override
	public IProtector getProtector() {
		return protector;
	}

	public void setProtector(IProtector protector) {
		this.protector = protector;
	}
	
	
	/**
	 * returns the name of this type
	 * @return the name of this type
	 */
	public final String getName() {
		return this.name.get();
	}

	
	/**
	 * sets the name of this type; null or blank names are ignored
	 * 
	 * @param name the new name of this type
	 * 
	 */
	public final void setName(String name) {
		// Surrounding whitespace is stripped before storing. A null or blank name leaves the
		// previous name unchanged, so a type is never left without a name.
		if (name == null || "".equals(name.trim())) return;
		this.name.set(name.trim());
	}

	public String getHistory() {
		if (ModelHistoryManager.captureHistory) {
			// With capture on globally, history=true shows "" and false shows "no". With capture
			// off, true shows "yes" and false shows "". Only a difference from the global setting
			// gets a visible label.
			return TO_HISTORY[history ? 0 : 1];
		}
		return TO_HISTORY[history ? 2 : 0];
	}

	public void setHistory(String history) {
		// "" follows the global setting. Only the exact string "yes" otherwise sets history; "no" and null clear it.
		if (TO_HISTORY[0].equals(history)) {
			this.history = ModelHistoryManager.captureHistory;
			return;
		}
		this.history = TO_HISTORY[2].equals(history);
	}

	/**
	 * returns whether this type has a host type
	 * 
	 * @return true if a host type is set
	 */
	public boolean isDependent() {
		return (hostType != null);
	}

	
	
	/**
	 * string representation of this entry type
	 *
	 * @return string representation or ""
	 */
	public String getStringRep() {
		return (stringRep != null) ? stringRep : "";
	}

	/**
	 * sets a string representation for this type
	 *
	 * @param stringRep string representation or null
	 */
	public void setStringRep(String stringRep) {
		this.stringRep = stringRep;
	}

	
	
	/**
	 * returns whether the type is a base type
	 *
	 * @return true if the type marks a base type
	 */
	public boolean isBaseType() {
		return false;
	}

	
	
	/**
	 * returns the underlying java type of this type definition
	 *
	 * @return the underlying java type
	 */
	public Type getElementType() {
		return TypeDefinition.class;
	}

	
	
	/**
	 * returns the default value of this type
	 *
	 * @return the default value of this type
	 */
	public IFieldEntry getDefaultValue() {
		return this.defaultValue;
	}

	
	
	/**
	 * sets the default value of this type
	 *
	 * @param value the new default value of this type
	 */
	public void setDefaultValue(IFieldEntry value) {
		this.defaultValue = value;
	}

	/**
	 * returns the property definitions of this type
	 *
	 * @return the live list of property definitions
	 */
	public List<PropertyDefinition> getPropDefs() {
		return this.propDefs;
	}

	/**
	 * returns the property definitions that model relations
	 *
	 * @return the property definitions that model relations
	 */
	public List<PropertyDefinition> getRelations() {
		List<PropertyDefinition> relations = new ArrayList<>();
		for (PropertyDefinition pd : propDefs) {
			// A relation is any property whose type reports isBaseType() false.
			if (!(pd.getType().isBaseType()))
				relations.add(pd);
		}
		return relations;
	}

	
	
	/**
	 * return the property definitions that are rendered in
	 * the entity's fields
	 *
	 * @return the property definitions that are rendered in the entity's fields
	 */
	public List<PropertyDefinition> getSimpleProperties() {
		List<PropertyDefinition> props = new ArrayList<>();
		for (PropertyDefinition pd : this.propDefs) {
			// This test uses the IBaseTypeDefinition interface, not isBaseType().
			// ImageTypeDefinition reports a base type but does not implement the interface, so an
			// image property appears in neither this list nor getRelations().
			if (IBaseTypeDefinition.class.isAssignableFrom(pd.getType()
					.getClass())) {
				props.add(pd);
			}
		}
		return props;
	}

	
	
	/**
	 * returns a property definition searched by name
	 *
	 * @param name the name of the capsuled property definition
	 * @return the property definition with the given name or null
	 */
	public PropertyDefinition getPropDef(String name) {
		if (name == null) return null;
		for (PropertyDefinition prop : this.propDefs) {
			// The first match in list order wins. A later property with the same name is never
			// found by name.
			if (name.equals(prop.getName())) {
				return prop;
			}
		}
		return null;
	}

	
	
	/**
	 * return a property definition searched by id
	 *
	 * @param id the unique identifier of the property definition
	 * @return a property definition searched by given id
	 */
	public PropertyDefinition getPropDef(int id) {
		for (PropertyDefinition prop : this.propDefs) {
			// The first property with this id is returned; ids are not checked for uniqueness
			// here.
			if ((prop.id == id)) {
				return prop;
			}
		}
		return null;
	}

	
	
	/**
	 * adds a new property definition to this type definition
	 *
	 * @param pd the new property definition
	 */
	public void addPropDef(PropertyDefinition pd) {
		// The owner is set before the property joins the list, so listeners on propDefs already
		// see the back reference.
		pd.setOwner(this);
		this.propDefs.add(pd);
	}

	
	public void movePropDef(PropertyDefinition pd, int newPos) {
		if (pd == null) return;
		int i = this.propDefs.indexOf(pd);
		if (i < 0) return;
		// newPos is checked against the size before removal, so valid targets are 0 to size-1.
		// With three entries, newPos 2 moves pd to the end.
		if (newPos < 0 || newPos >= this.propDefs.size()) return;
		this.propDefs.remove(pd);
		this.propDefs.add(newPos, pd);
	}

	
	
	/**
	 * returns whether a property definition searched by name is contained
	 *
	 * @param name the name of the property definition
	 * @return true if the capsuled property definition is present
	 */
	public boolean containsPropDef(String name) {
		return (this.getPropDef(name) != null) ? true : false;
	}

	
	
	/**
	 * returns whether the given element is a not deleted typed element
	 * of exactly this type
	 *
	 * @param element the entry that is checked
	 * @return whether the given element is a not deleted element of this type
	 */
	public boolean isOfType(IFieldEntry element) {
		boolean result = false;
		if (element instanceof TypedElement) {
			TypedElement te = (TypedElement) element;
			// The type is compared by identity, so another TypeDefinition with the same name does
			// not match. Deleted elements are rejected even when their type matches.
			if ((te.getType() == this) && !te.isDeleted()) {
				result = true;
			}
		} else {
			result = false;
		}
		return result;
	}

	
	
	/**
	 * returns whether the given element is of the required type
	 *
	 * @param element the entry that is checked
	 * @return whether the given element is of the required type
	 */
	public boolean isRequiredType(IFieldEntry element) {
		return this.isOfType(element);
	}

	
	
	/**
	 * parses a value into its internal representation
	 *
	 * @param value the value that is parsed
	 * @return parsed value ref.
	 */
	public IFieldEntry adaptValue(Object value) {
		// Null maps to the default value, which is null unless a subclass or setDefaultValue
		// provides one.
		if (value == null)
			return this.getDefaultValue();
		return this.createEntryElement(value);
	}

	
	
	/**
	 * creates the internal representation for a new value
	 *
	 * @param obj the new value
	 * @return an IFieldEntry containing the new value
	 */
	protected IFieldEntry createEntryElement(Object obj) {
		// Only an element whose type is exactly this instance passes through. Any other object
		// silently becomes the default value instead of raising an error.
		if (obj instanceof TypedElement
				&& ((TypedElement) obj).getType() == this) {
			return (IFieldEntry) obj;
		}
		return this.getDefaultValue();
	}

	
	
	/**
	 * returns whether the field's value is the default value of this type
	 *
	 * @param value the value that is checked
	 * @return true if the value equals this type's default value
	 */
	public boolean isDefaultValue(IFieldEntry value) {
		if (value == null) {
			return (this.getDefaultValue() == null) ? true : false;
		}
		return value.equals(this.getDefaultValue());
	}


	@Override
	public int compareTo(TypeDefinition type) {
		// Orders types by ascending id.
		return this.id - type.id;
	}
	
	public II18nMsg getMsg() {
		// The property itself is passed as the argument, not its current string value.
		return new I18NMessage(I18NKeys.typeLabel,new Object[]{name});
	}

	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}
}
