package de.evbenia.admin.access.protection;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;

/**
 * This class handles the access control of an {@link TypeDefinition}.
 */
public class TypeProtector implements IProtector {

	/** Backreference to the {@link AccessControlManager}. */
	private final AccessControlManager acm;

	/** The {@link TypeDefinition unit} controlled by this protector. */
	private final TypeDefinition td;

	/** List of all {@link AccessRule}s that have this {@link #td} as their unit. */
	private final Set<AccessRule> rules = new HashSet<>();

	/** The rule of the no-read group, if any. */
	private AccessRule hiddenRule;

	/** The effective privilege level of all current roles. */
	private int level;

	/**
	 * Listener for changes of {@link AccessControlObservables#currentRole}. This change implies a
	 * change of the whole access level for this unit.
	 */
	InvalidationListener roleListener = o -> {
		evaluatePrivilegeLevel();
	};

	/**
	 * Listener for the change of the deleted attribute of this object. If it changes, all {@link #rules}
	 * in here will change their status as well.
	 */
	ChangeListener<Boolean> deletedListener = (o, was, deleted) -> {
		for (AccessRule r : rules) {
			r.setDeleted(deleted);
		}
	};

	/**
	 * Contructor.
	 */
	public TypeProtector(final AccessControlManager acm, final TypeDefinition td) {
		this.acm = acm;
		this.td = td;
		td.setProtector(this);

		// Listen to changes of important entities.
		BindUtils.addAndRunListener(AccessControlObservables.currentRole, roleListener);
		// Only the type's own deleted flag is followed. There is no owner listener here.
		BindUtils.addAndRunListener(td.deletedProp(), deletedListener);
	}

	/**
	 * Adds a new rule for this protector's {@link #td}.
	 * @param r The new {@link AccessRule}
	 * @param created whether the rule was newly created and needs a default privilege
	 */
	public void addRule(final AccessRule r, final boolean created) {
		r.setUnit(td);

		// New rule is added, change everything according to the addition of this rule.
		if (rules.add(r)) {
			if (acm.isNoReadGroup(r.group)) {
				if (hiddenRule == null) {
					hiddenRule = r;
					if (created) {
						r.setPrivilege(AccessRule.NO_READ);
					}
				} else {
					System.out.println("hiddenRule added again");
				}
			}else if (created) {
				// A new ordinary rule defaults to read (2) while an active hidden rule exists,
				// otherwise to edit (3).
				r.setPrivilege(hiddenRule != null && !hiddenRule.isDeleted() ? AccessRule.READ_ONLY : AccessRule.READ_WRITE);
			}
			// Listen to the deleted status of the added rule. Update if necessary.
			r.deletedProp().addListener((o, was, deleted) -> {evaluatePrivilegeLevel();});

			// Listen to the access level of this rule. Update if necessary.
			BindUtils.addAndRunListener(r.privilege, o -> {evaluatePrivilegeLevel();});
		}
	}

	/**
	 * Check all rules for a current role. The correct privilege level according to these rules is
	 * determined in here.
	 */
	private int evaluatePrivilegeLevel() {

		Role role = acm.cum.currentRole.get();
		if (role != null) {
			// A dependent type is also hidden when its host type is not readable.
			boolean hidden = hiddenRule != null && !hiddenRule.isDeleted()
					|| (td.isDependent() && !td.hostType.getProtector().isReadEnabled());
			level = hidden ? AccessRule.NO_READ : AccessRule.READ_ONLY;

			// A readable dependent type takes its host's level and ignores its own rules. This
			// recurses up the host chain.
			if (!hidden && td.isDependent()) {
				// This also refreshes the host protector's level field.
				level = ((TypeProtector) td.hostType.getProtector()).evaluatePrivilegeLevel();
			} else {
				// Also reached when hidden, so a group rule above 1 can still lift a hidden type.
				for (AccessRule r : rules) {
					if (!r.isDeleted() && role.groups.contains(r.group)) {
						level = Math.max(level, r.getPrivilege());
					}
				}
			}
		}

		return level;
	}

	/**
	 * @return true if the current role has the privilege 'read' or 'admin' on this unit.
	 */
	@Override
	public boolean isReadEnabled() {
		// Unlike properties, read here does not depend on a host or owner.
		if (acm.cum.isAdminRole()|| level >= AccessRule.READ_ONLY) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if the current role has the privilege 'edit' or 'admin' on this unit.
	 */
	@Override
	public boolean isEditEnabled() {
		if (acm.cum.isAdminRole() || level >= AccessRule.READ_WRITE) {
			return true;
		}
		// Edit falls back to the host type, recursively.
		if (td.hostType != null) {
			return td.hostType.getProtector().isEditEnabled();
		}
		return false;
	}

	/**
	 * @return true if the current role has the privilege 'remove' or 'admin' on this unit.
	 */
	public boolean isDeleteEnabled() {
		if (acm.cum.isAdminRole() || level >= AccessRule.DELETE) {
			return true;
		}
		return false;
	}
}
