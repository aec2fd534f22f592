package de.evbenia.admin.access.entities;

import de.evbenia.admin.I18NKeys;
import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * An {@link AccessRule} is a simple bundle of a managed element and it's related privilege level within a group.
 * <p>
 * Every rule has a privilege level from no read privilege up to delete privilege. Rules act as instructions
 * for users to access a provided information or not. Managed objects include all views, types and
 * properties and might be restricted for read or full access.
 * 
 * <p/>As a facade object, this entity holds a {@link IViewDescription}, a {@link TypeDefinition} 
 * or a {@link PropertyDefinition} instance within the order listed above.
 * 
 * @see AccessGroup
 */
public class AccessRule extends ManagedElement {
	
	public static final int NO_READ = 1, READ_ONLY = 2, READ_WRITE = 3, DELETE = 4;
	public static final int VIEWDESC = 1, TYPE = 2, PROPERTY = 3;
	public static final II18nMsg[] labels = {I18NKeys.ruleNoRead, I18NKeys.ruleReadOnly, I18NKeys.ruleReadWrite,
			I18NKeys.ruleDelete};
	public static final List<Number> levels = new ArrayList<>(Arrays.asList(NO_READ, READ_ONLY, READ_WRITE, DELETE));
	
	/** The set privilege level */
	public IntegerProperty privilege = new SimpleIntegerProperty(READ_ONLY);

	/** The facaded object {@link #VIEWDESC}, {@link #TYPE} or {@link #PROPERTY}. */
	public int type;
	
	/** 
	 * Database key for the facaded element, cf. {@link IViewDescription#getID()}, {@link TypeDefinition#id} or 
	 * the encoded property key of {@link #setPropertyKey(int, int)}. 
	 */
	public int key;
	
	/** {@link AccessGroup} that stores the rule. */
	public AccessGroup group;
	
	/** Cached facaded object {@link IViewDescription}, {@link TypeDefinition} or {@link PropertyDefinition}. */
	private IProtectedUnit unit;
	
	/** Readable description property for the facaded object. */
	public StringBinding unitProp = Bindings.createStringBinding(
			() -> unit != null ? unit.toString() : "(n/a) " + key
		);
	
	/** 
	 * Creates a copy of this rule.
	 * 
	 * @return a copy of this object
	 */
	public AccessRule getCopy() {
		AccessRule newRule = new AccessRule();
		newRule.key = key;
		newRule.type = type;
		newRule.setPrivilege(getPrivilege());
		newRule.setUnit(unit);
		
		return newRule;
	}
	
	/**
	 * @return a suggested privilege level when treating with the supplied class
	 */
	public static int getDefaultLevel(Object pu) {
		return (pu instanceof IViewDescription) ? NO_READ : READ_ONLY;
	}
	
	/**
	 * @return the set privilege level.
	 */
	public int getPrivilege() {
		return privilege.get();
	}
	
	public void setPrivilege(int privilege) {
		this.privilege.set(privilege);
	}
	
	/**
	 * @return the {@link II18nMsg} representation of the privilege level, cf. {@link AccessRule#labels}.
	 */
	public II18nMsg getPrivilegeMsg() {
		return labels[levels.indexOf(getPrivilege())];
	}
	
	public IProtectedUnit getUnit() {
		return unit;
	}
	
	public void setUnit(IProtectedUnit unit) {
		this.unit = unit;
		unitProp.invalidate();
	}
	
	/** Searches for a rule's match against the supplied object. */
	public boolean matches(IViewDescription table) {
		if (type == VIEWDESC && table.getID() == key) 
			return true;
		return false;
	}
	
	/** Searches for a rule's match against the supplied object. */
	public boolean matches(TypeDefinition td) {
		if (type == TYPE && td.id == key)
			return true;
		return false;
	}
	
	/** Searches for a rule's match against the supplied object. */
	public boolean matches(PropertyDefinition pd) {
		if (type != PROPERTY)
			return false;
		
		// key: lower 8 bits are the property key, the higher bits the type key
		int tKey = key >> 8;
		int pKey = key & 0xff;
		if (pd.getOwner().id == tKey && pd.id == pKey)
			return true;
		
		return false;
	}
	
	/**
	 * Sets the key of an property descriptor.
	 * <p>
	 * The lower 8 bits hold the property key, the higher bits hold the type key.
	 */
	public void setPropertyKey(int tKey, int pKey) {
		key = (tKey<<8) + pKey;
	}
	
	/**
	 * @return the raw key of the represented object according to the type of the facade
	 */
	public int getKey() {
		if (unit != null) {
			switch (type) {
				case VIEWDESC : return ((IViewDescription)unit).getID();
				case TYPE : return ((TypeDefinition)unit).id;
				case PROPERTY : 
					PropertyDefinition pd = (PropertyDefinition) unit;
					return (pd.getOwner().id << 8) + pd.id;
			}
		}
		return key;
	}
	
	/** Checks if the supplied unit, or the reverse of a supplied property, is the facaded object. */
	public boolean matchUnit(IProtectedUnit unit) {
		if (this.unit == unit)
			return true;
		if (unit instanceof PropertyDefinition && this.unit != null &&
				this.unit == ((PropertyDefinition)unit).reverse)
			return true;
		return false;
	}
	
	@Override public boolean equals(Object obj) {
		if(!(obj instanceof AccessRule)) {
			return false;
		}
		AccessRule o = (AccessRule) obj;
		if (getPrivilege() == o.getPrivilege() && type == o.type && key == o.key)
			return true;
		
		return false;
	}
	
	public II18nMsg getDescription() {
		return new I18NWrapper(unit != null ? unit.toString() : "NO UNIT");
	}
	
	@Override public String toString() {
		String ts = "no valid type";
		switch (type) {
			case VIEWDESC : ts = "View description"; break;
			case TYPE : ts = "Type"; break;
			case PROPERTY : ts = "Property"; break;
		}
		return "Rule: "+ts+" privLevel:"+getPrivilege()+" for "+key+"("+getDescription().getKey()+")";
	}
}
