package de.evbenia.admin.access.entities;

import de.evbenia.core.bindings.TransactionalList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data structure for all access control entities.
 * <p/>
 * It also initializes the whole data cluster with a default administrator role {@link #adminRole},
 * a import manager role {@link #importRole} and a protected access group {@link #noReadGroup} containing all elements
 * no other user shall read.
 */
public class AccessControlDataStore {
	
	public static final String PERSONAL = "_personal";
	public static final String GUEST_USERID = "guest";
	public static final String NOREAD_GROUP = "PROTECTED";
	public static final String ORPHANED_VIEWS = "orphaned views";
	
	private final List<User> users = new ArrayList<>();
	private final Map<Integer,User> userMap = new HashMap<>();
	
	private final List<Role> roles = new ArrayList<>();
	private final Map<Integer,Role> roleMap = new HashMap<>();
	
	private final TransactionalList<AccessGroup> groups = new TransactionalList<>();
	private final Map<Integer,AccessGroup> groupMap = new HashMap<>();
	
	public final Role adminRole = new Role();
	public final Role importRole;
	
	public final AccessGroup noReadGroup;
	
	/**
	 * The default constructor just initializes the roles and default groups.
	 */
	public AccessControlDataStore() {
		adminRole.id = 1;
		adminRole.name = "Administrator";
		add(adminRole);

		importRole = new Role();
		importRole.id = 2;
		importRole.name = "Import Manager";
		add(importRole);
		
		noReadGroup = new AccessGroup();
		noReadGroup.name = NOREAD_GROUP;
		noReadGroup.id = 0;
		add(noReadGroup);
	}
	
	/**
	 * Clears all data and reinitializes with default roles and groups.
	 */
	public void clear() {
		users.clear();
		userMap.clear();

		roles.clear();
		roleMap.clear();
		
		groups.clear();
		groupMap.clear();
		
		adminRole.users.clear();
		add(adminRole);
		
		importRole.users.clear();
		add(importRole);
		
		noReadGroup.rules.clear();
		add(noReadGroup);
	}
	
	/*
	 * User handling
	 */
	
	/**
	 * Tries to find an user with the supplied netId and creates a new instance if none was found.
	 * 
	 * @param netId the requested netID
	 * @return the existing or newly generated instance of {@link User}
	 */
	public User findOrCreateUser(String netId) {
		User user = null;
		String lowerCaseNetId = netId.toLowerCase();
		for (User u : users) {
			if (u != null && u.netId.toLowerCase().equals(lowerCaseNetId)) {
				user = u;
				break;
			}
		}
		
		if (user == null) {
			user = new User();
			user.netId = netId;
			user.activeSince = (new Date()).getTime();

			if (!GUEST_USERID.equals(netId)) {
				add(user);
			}
		}
		return user;
	}
	
	/**
	 * Return an already existing instance of {@link User} with the supplied netId or <code>null</code> if
	 * there was no match.
	 * 
	 * @param netId the searched netId
	 * @return an existing instance or <code>null</code>
	 */
	public User getUser(String netId) {
		if (netId == null)
			return null;
		
		netId = netId.toLowerCase();
		for (User u : users) {
			if (u != null && u.netId.toLowerCase().equals(netId))
				return u;
		}
		return null;
	}
	
	/**
	 * Returns a copy of the internal user list.
	 * 
	 * @return a copy of the user list
	 */
	public List<User> getUsers() {
		List<User> list = new ArrayList<>();
		for (User user : users) {
			if (user != null)
				list.add(user);
		}
		return list;
	}
	
	/**
	 * Tries to find an {@link User} instance with the supplied id. If no match is found, a new instance is generated.
	 *  
	 * @param id the requested user id
	 * @return an existing or newly generated instance
	 */
	public User findOrCreateUser(int id) {
		User user = userMap.get(id);
		if (user == null) {
			user = new User();
			user.id = id;
			add(user);
		}
		return user;
	}
	
	/**
	 * Returns a {@link User} instance with the supplied id or <code>null</code> if no match is found.
	 * 
	 * @param id the searched user id
	 * @return an instance or <code>null</code>
	 */
	public User getUser(int id) {
		return userMap.get(id);
	}
	
	/**
	 * Sets the internal user list to the contents of the supplied list.
	 * <p/>
	 * The content is distributed among both the list and the map version of the internal structure.
	 * The method returns a list of no longer used entries.
	 * 
	 * @param list a list of new user entries
	 * 
	 * @return a list of no longer used entries
	 */
	public List<User> setUsers(List<User> list) {
		User candidate;
		List<User> existing = new ArrayList<>(users);
		users.clear();
		
		for (User nUser : list) {
			add(nUser);
			
			Iterator<User> it = existing.iterator();
			while (it.hasNext()) {
				candidate = it.next();
				if (candidate.equals(nUser)) {
					it.remove();
					break;
				}
			}
		}
		
		for (User user : existing) {
			remove(user);
		}
		
		return existing;
	}
	
	/**
	 * Adds the supplied user safely to the users collection, assigning a random unused id if the id is negative.
	 * 
	 * @param user the user to be added
	 */
	public void add(User user) {
		if (user.id >= 0)
			userMap.put(user.id, user);
		while (user.id < 0) {
			int id = (int) (Math.random() * 10000);
			if (userMap.containsKey(id)) continue;
		
			userMap.put(user.id = id, user);
		}
		
		users.add(user);
	}
	
	/**
	 * Removes the supplied user entry safely and resets related entries like assigned roles.
	 * @param user the user to be removed
	 */
	public void remove(User user) {
		users.remove(user);
		userMap.remove(user.id);
		
		for (Role role : user.roles) {
			if (role != null)
				role.users.remove(user);
		}
	}
	
	/**
	 * @return the number of internally stored users
	 */
	public int getUserCount() {
		return users.size();
	}
	
	/**
	 * Returns the user with the supplied id. If there is none and no users are loaded, a new user with
	 * the administrator and import manager roles is created. Otherwise a guest account is returned.
	 */
	public User initCurrentUser(String userId) {
		User currentUser = getUser(userId);
		if (currentUser == null) {
			if (users.isEmpty()) {
				currentUser = findOrCreateUser(userId);
				relateUserAndRole(adminRole, currentUser);
				relateUserAndRole(importRole, currentUser);
			} else {
				currentUser = findOrCreateUser(GUEST_USERID);
			}
		}
		return currentUser;
	}
	
	/*
	 * Role handling
	 */
	
	/**
	 * Returns a copy of the internal role list.
	 * 
	 * @return a copy of the list
	 */
	public List<Role> getRoles() {
		List<Role> list = new ArrayList<>();
		for (Role role : roles) {
			if (role != null)
				list.add(role);
		}
		return list;
	}
	
	/**
	 * Returns a {@link Role} instance or <code>null</code> with the supplied id.
	 * 
	 * @param id the requested role id
	 * @return an instance or <code>null</code>
	 */
	public Role getRole(int id) {
		return roleMap.get(id);
	}
	
	/**
	 * Replaces the internal stored role with the contents of the list.
	 * 
	 * @param list the list of new roles
	 */
	public void setRoles(List<Role> list) {
		List<Role> existing = new ArrayList<>(roles);
		roles.clear();
		
		for (Role nRole : list) {
			add(nRole);
			
			Iterator<Role> it = existing.iterator();
			while (it.hasNext()) {
				Role candidate = it.next();
				if (candidate.equals(nRole)) {
					it.remove();
					break;
				}
			}
		}
		
		for (Role user : existing) {
			remove(user);
		}
	}
	
	/**
	 * A safe method to access the roles list adapting negative ids.
	 * 
	 * @param role the role to be added
	 */
	public void add(Role role) {
		if (role.id >= 0)
			roleMap.put(role.id, role);
	
		while (role.id < 0) {
			int id = (int) (Math.random() * 10000);
			if (id<20 || roleMap.containsKey(id)) continue;
			
			roleMap.put(role.id = id, role);
		}
		roles.add(role);
	}
	
	/**
	 * A safe method to remove a supplied {@link Role} instance from the internal data structure.
	 * This method also removes all relations to the role internally.
	 * 
	 * @param role the role to be removed
	 */
	public void remove(Role role) {
		roles.remove(role);
		roleMap.remove(role.id);
		
		for (User user : role.users) {
			if (user != null)
				user.roles.remove(role);
		}
		for (AccessGroup group : role.groups) {
			if (group != null)
				group.roles.remove(role);
		}
	}
	
	/**
	 * @return the number of stored roles
	 */
	public int getRoleCount() {
		return roles.size();
	}
	
	/**
	 * Sort the list of roles, keeping the administrator and import manager roles first.
	 */
	public void sortRoles() {
		roles.remove(adminRole);
		roles.remove(importRole);
		Collections.sort(roles);
		roles.add(0,importRole);
		roles.add(0,adminRole);
	}
	
	/*
	 * Group handling
	 */
	
	/**
	 * Returns a copy of the internal groups list.
	 * 
	 * @return a copy of the list
	 */
	public List<AccessGroup> getGroups() {
		List<AccessGroup> list = new ArrayList<>();
		for (AccessGroup group : groups) {
			if (group != null)
				list.add(group);
		}
		return list;
	}
	
	/**
	 * A read only view on deleted group entries that will disappear on commit.
	 * 
	 * @return a view on deleted group entries
	 */
	public Set<AccessGroup> getDeletedGroups() {
		return groups.getDeletedEntries();
	}
	
	/**
	 * Returns an instance of {@link AccessGroup} with the same id or <code>null</code> if there was no match.
	 * 
	 * For id <code>0</code> the protected group {@link #noReadGroup} is returned.
	 * 
	 * @param id the requested group id
	 * @return an instance or <code>null</code> 
	 */
	public AccessGroup getGroup(int id) {
		if (id == 0)
			return noReadGroup;
		
		return groupMap.get(id);
	}
	
	/**
	 * Replaces the internal data store with the contents of the supplied list. Old entries are removed
	 * and replaced. Personal groups are included if they are not part of the list.
	 * 
	 * @param list the list of new entries
	 */
	public void setGroups(List<AccessGroup> list) {
		List<AccessGroup> existing = new ArrayList<>(groups);
		groups.clear();
		
		for (AccessGroup nGroup : list) {
			add(nGroup);
			
			Iterator<AccessGroup> it = existing.iterator();
			while (it.hasNext()) {
				AccessGroup candidate = it.next();
				if (candidate.equals(nGroup)) {
					it.remove();
					break;
				}
			}
		}
		
		Iterator<AccessGroup> it = existing.iterator();
		while (it.hasNext()) {
			AccessGroup group = it.next();
			if (group.name.endsWith(PERSONAL)) {
				add(group);
				it.remove();
			}
		}
		
		for (AccessGroup group : existing) {
			remove(group);
		}
	}
	
	/**
	 * A safe way to access the internal group collection. 
	 * 
	 * @param group the group to be added.
	 */
	public void add(AccessGroup group) {
		AccessGroup old = groupMap.get(group.id);
		if (old != null && old != group) {
			old.rules.clear();
			for (AccessRule rule : group.rules) {
				if (rule != null)
					old.rules.add(rule);
			}
			if (!groups.contains(old))
				groups.add(old);
			return;
		}
		
		if (group.id >= 0)
			groupMap.put(group.id, group);
		else
			adaptGroupId(group);
		
		groups.add(group);
	}
	
	/**
	 * Assigns a random, unused and non-zero id to a group with a negative id.
	 * 
	 * @param group a group without valid id
	 */
	private void adaptGroupId(AccessGroup group) {
		while (group.id < 0) {
			int id = (int) (Math.random() * 10000);
			if (id == 0 || groupMap.containsKey(id)) continue;
			
			groupMap.put(group.id = id, group);
		}
	}
	
	/**
	 * A safe way to remove a {@link AccessGroup} instance from the internal data structure.
	 * <p>
	 * All relations to this group are destroyed as well.
	 * 
	 * @param group the group to be removed.
	 */
	public void remove(AccessGroup group) {
		groups.remove(group);
		groupMap.remove(group.id);
		
		for (Role role : group.roles) {
			if (role != null)
				role.groups.remove(group);
		}
	}
	
	/**
	 * @return the number of stored groups
	 */
	public int getGroupCount() {
		return groups.size();
	}
	
	/**
	 * Sorts the internal list.
	 */
	public void sortGroups() {
		Collections.sort(groups);
	}
	
	/*
	 * Relation handling
	 */
	
	/**
	 * Creates a relation between the supplied {@link User} instance and a {@link Role}. 
	 * 
	 * @param role the assigned role
	 * @param user the user receiving this role
	 */
	public void relateUserAndRole(Role role, User user) {
		if (role==null || user==null) return;
		
		if (!role.users.contains(user)) role.users.add(user);
		if (!user.roles.contains(role)) user.roles.add(role);
	}
	
	/**
	 * Removes a previously set relation between the supplied {@link User} instance and a {@link Role}.
	 * 
	 * @param role the assigned role
	 * @param user the user receiving this role
	 */
	public void unrelateUserAndRole(Role role, User user) {
		if (role==null || user==null) return;
		
		role.users.remove(user);
		user.roles.remove(role);
	}
	
	/**
	 * Establishes a relation between the supplied {@link AccessGroup} and the {@link Role} instance.
	 * 
	 * @param role the assigned role
	 * @param group the accessible group by the role
	 */
	public void relateRoleAndGroup(Role role, AccessGroup group) {
		if (group==null || role == null) return;
		
		if (!group.roles.contains(role)) group.roles.add(role);
		if (!role.groups.contains(group)) role.groups.add(group);
	}
	
	/**
	 * Removes a relation between the {@link Role} instance and the supplied {@link AccessGroup}.
	 * 
	 * @param role the assigned role
	 * @param group the removed group
	 */
	public void unrelateRoleAndGroup(Role role, AccessGroup group) {
		if (role==null || group==null) return;
		
		role.groups.remove(group);
		group.roles.remove(role);
	}	
}
