package de.evbenia.admin.access.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Anonymous representation of an {@link AccessGroup}. 
 */
public class ImportedAccessGroup {
	
	public List<ImportedAccessGroup> groupList = new ArrayList<>();
	
	public String name = "";
	public List<Role> roles = new ArrayList<>();
	public List<ImportedAccessRule> rules = new ArrayList<>();

	/**
	 * The default constructor.
	 */
	public ImportedAccessGroup() {
		// nothing to do
	}
	
	/**
	 * Copies the attributes and relations from the supplied {@link AccessGroup} object.
	 * <p>
	 * Only rules with a facaded object are copied.
	 * 
	 * @param group an {@link AccessGroup} instance
	 */
	public ImportedAccessGroup(AccessGroup group) {
		name = group.name;
		for (Role role : group.roles) {
			if (role != null)
				roles.add(role);
		}
		for (AccessRule rule : group.rules) {
			if (rule != null && rule.getUnit() != null)
				rules.add(new ImportedAccessRule(rule));
		}
	}
}
