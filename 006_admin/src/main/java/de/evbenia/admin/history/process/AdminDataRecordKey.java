package de.evbenia.admin.history.process;

import de.evbenia.admin.access.entities.AccessRule;

/**
 * The kinds of administration history entries.
 */
public enum AdminDataRecordKey {
	/**
	 * Constant order is persisted, because marshal stores ordinal() and load indexes values() with
	 * it. Appending new constants keeps existing files readable.
	 */
	roleSequence, roleNew, roleNameChange, roleRemoved,
	userSequence, userNew, userDataChange, userDataChangeWpers, userRemoved,
	groupSequence, groupNew, groupNameChange, groupRemoved,
	ruleSequence, ruleNew, rulePrivilegeSet, ruleRemoved,
	assignedUserRole, removedUserRole, assignedGroupRole, removedGroupRole;

	/**
	 * Creates a new instance of the {@code AdminDataRecord} type.
	 * 
	 * @return The instance created.
	 */
	public AdminDataRecord createRecord() {
		// Records without a payload carry bool set to true; load creates the sequence keys through
		// this method.
		return new AdminDataRecord(this, true);
	}

	/**
	 * Creates a new instance of the {@code AdminDataRecord} type.
	 * 
	 * @param param0 A {@link String} parameter.
	 * @return The instance created.
	 */
	public AdminDataRecord createRecord(String param0) {
		return new AdminDataRecord(this, param0);
	}

	/**
	 * Creates a new instance of the {@code AdminDataRecord} type.
	 * 
	 * @param param0 A {@link String} parameter.
	 * @param param1 A {@link String} parameter.
	 * @return The instance created.
	 */
	public AdminDataRecord createRecord(String param0, String param1) {
		return new AdminDataRecord(this, param0, param1);
	}

	/**
	 * Creates a new instance of the {@code AdminDataRecord} type.
	 * @param param0 A {@link String} parameter.
	 * @param bool A {@link Boolean} parameter.
	 * @return The instance created.
	 */
	public AdminDataRecord createRecord(String param0, boolean bool) {
		return new AdminDataRecord(this, bool, param0);
	}

	/**
	 * Creates a new instance of the {@code AdminDataRecord} type.
	 * @param rule The new {@link AccessRule}.
	 * @param name The referenced unit name.
	 * @return The instance created.
	 */
	public AdminDataRecord createRecord(AccessRule rule, String name) {
		// Fills rule and param0. marshal writes param0 only for ruleNew and ruleRemoved.
		return new AdminDataRecord(this, rule, name);
	}

};
