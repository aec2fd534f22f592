package de.evbenia.admin.access.entities;

import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ThreadsafeList;
import de.evbenia.core.facades.ManagedElement;

import javafx.beans.InvalidationListener;

/**
 * The {@link AccessGroup} implements a bundle of objects and permits the replication of these rights to other managed
 * elements like a {@link Role} through relations. This makes it easier for administrators to manage access rights.
 */
public class AccessGroup extends ManagedElement implements Comparable<AccessGroup> {

	/**
	 * A standard constructor that establishes listeners to detect empty personal groups.
	 */
	public AccessGroup() {
		rules.addListener((InvalidationListener)o -> {
			if (isPersonal())
				setDeleted(rules.isEmpty());
		});
	}
	
	/** 
	 * The id is used to recognize a group. 
	 * 
	 * @see AccessControlDataStore#getGroup(int)
	 */
	public int id = -1;
	
	/** 
	 * The readable name of the group to be managed. 
	 * 
	 * @see AccessControlDataStore#getGroups()
	 */
	public String name = "";
	
	/** @see AccessRule */
	public final TransactionalList<AccessRule> rules = new TransactionalList<>();
	
	/**
	 * The list of relations with roles, held in a thread safe list.
	 */
	public final ThreadsafeList<Role> roles = new ThreadsafeList<Role>() {};
	
	public boolean isPersonal() {
		return name.endsWith(AccessControlDataStore.PERSONAL);
	}
	
	/**
	 * Tries to find a rule that matches the supplied object.
	 * 
	 * @param unit the searched object
	 * @return <code>true</code> if there was a match; <code>false</code> otherwise
	 */
	public boolean contains(IProtectedUnit unit) {
		for (AccessRule rule : rules) {
			if (rule.matchUnit(unit))
				return true;
		}
		return false;
	}
	
	@Override public int compareTo(AccessGroup o) {
		return name.compareTo(o.name);
	}
	
	@Override public boolean equals(Object obj) {
		if (	obj == this 
			||  (obj instanceof AccessGroup && id>=0 && id==((AccessGroup)obj).id)) 
			return true;
		return false;
	}
	
	public boolean equalsFields(AccessGroup o) {
		if (   id == o.id
			&& name.equals(o.name))
				return true;
		return false;
	}
	
	@Override public int hashCode() {
		return id;
	}
	
	@Override public String toString() {
		return "Group(" + id + ") '" + name + "'"; 
	}
}
