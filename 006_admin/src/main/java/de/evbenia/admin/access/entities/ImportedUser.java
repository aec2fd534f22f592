package de.evbenia.admin.access.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Anonymous representation of a {@link User}. 
 */
public class ImportedUser {

	public List<ImportedUser> usersList = new ArrayList<>();
	
	public String netId = "";
	public String name = "";
	public String firstName = "";
	public String businessUnit = "";
	public String adminNotice = "";
	public boolean admin, sessionAdmin, imEnabled;
	
	public List<Role> roles = new ArrayList<>();
	
	/**
	 * The default constructor.
	 */
	public ImportedUser() {}
	
	/**
	 * Copies the name attributes, business unit, admin notice and roles from the supplied instance of {@link User}.
	 * 
	 * @param user an existing instance
	 */
	public ImportedUser(User user) {
		netId = user.netId;
		name = user.name;
		firstName = user.firstName;
		businessUnit = user.businessUnit;
		adminNotice = user.adminNotice;
		roles = user.roles;
	}
}
