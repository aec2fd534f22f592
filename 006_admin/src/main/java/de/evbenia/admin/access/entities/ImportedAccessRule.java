package de.evbenia.admin.access.entities;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.views.table.entities.TableDescription;

/**
 * Anonymous representation of a {@link AccessRule}. 
 */
public class ImportedAccessRule {

	public String name = "";
	public int type;
	public int privilege;
	
	/**
	 * The default constructor.
	 */
	public ImportedAccessRule() {
		// nothing to do
	}
	
	/**
	 * Copy constructor.
	 * <p>
	 * The name of the represented object is the primary identification for a rule. If necessary,
	 * an checking method has to decide, if that object is managed internal.
	 * 
	 * @param rule an external rule.
	 */
	public ImportedAccessRule(AccessRule rule) {
		type = rule.type;
		privilege = rule.getPrivilege();
		switch (rule.type) {
			case AccessRule.VIEWDESC : name = ((TableDescription)rule.getUnit()).getName(); break;
			case AccessRule.TYPE : name = ((TypeDefinition)rule.getUnit()).getName(); break;
			case AccessRule.PROPERTY : name = ((PropertyDefinition)rule.getUnit()).getPropName(); break;
		}
	}
}
