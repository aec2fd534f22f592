package de.evbenia.admin.access.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Anonymous representation of an {@link Role}. 
 */
public class ImportedRole {
	
	public List<ImportedRole> rolesList = new ArrayList<>();
	
	public String name = "";
	public List<User> users = new ArrayList<>();
	public List<AccessGroup> groups = new ArrayList<>();

	/**
	 * The default constructor.
	 */
	public ImportedRole() {}
	
	/**
	 * Copies the relations from the supplied instance of {@link Role}.
	 * 
	 * @param role an existing instance
	 */
	public ImportedRole(Role role) {
		name = role.name;
		for (User user : role.users) {
			if (user != null)
				users.add(user);
		}
		for (AccessGroup grp : role.groups) {
			if (grp != null)
				groups.add(grp);
		}
	}
}
