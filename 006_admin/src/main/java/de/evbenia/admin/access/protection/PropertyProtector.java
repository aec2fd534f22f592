package de.evbenia.admin.access.protection;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;

/**
 * This class handles the access control of a {@link PropertyDefinition}.
 */
public class PropertyProtector implements IProtector {
	
	/** Backreference to the {@link AccessControlManager}. */
	private final AccessControlManager acm;

	/** The {@link PropertyDefinition unit} controlled by this protector. */
	private final PropertyDefinition pd;

	/** List of all {@link AccessRule}s that have this {@link #pd} as their unit. */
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
		evaluatePrivilegeLevel(false);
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
	 * Constructor.
	 */
	public PropertyProtector(final AccessControlManager acm, final PropertyDefinition pd) {
		this.acm = acm;
		this.pd = pd;
		// The protector is registered on the property before the listeners below run their first
		// evaluation.
		pd.setProtector(this);

		// Listen to changes of important entities.
		BindUtils.addAndRunListener(AccessControlObservables.currentRole, roleListener);
		BindUtils.addAndRunListener(pd.deletedProp(), deletedListener);
		// Deleting either the property or its owner type marks all rules deleted. Whichever of the
		// two changed last decides the rules' state.
		BindUtils.addAndRunListener(pd.getOwner().deletedProp(), deletedListener);
	}

	/**
	 * Adds a new rule for this protector's {@link #pd}.
	 * @param r The new {@link AccessRule}
	 * @param created whether the rule was newly created and needs a default privilege
	 */
	public void addRule(final AccessRule r, final boolean created) {
		r.setUnit(pd);

		// New rule is added, change everything according to the addition of this rule.
		if (rules.add(r)) {
			// Only the first no-read rule is kept as hiddenRule. Later ones stay in rules and only
			// take part in the max below.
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
			r.deletedProp().addListener((o, was, deleted) -> {evaluatePrivilegeLevel(false);});

			// Listen to the access level of this rule. Update if necessary
			BindUtils.addAndRunListener(r.privilege, o -> {evaluatePrivilegeLevel(false);});
		}
	}

	/**
	 * Check all rules for a current role. The correct privilege level according to these rules is
	 * determined in here.
	 */
	private int evaluatePrivilegeLevel(final boolean reverse) {

		Role role = acm.cum.currentRole.get();
		// Without a role, the previous level is kept and returned.
		if (role != null) {
			boolean typesHidden = false;
			// A null anywhere in this chain leaves typesHidden false.
			try {
				typesHidden = !pd.getOwner().getProtector().isReadEnabled()
						|| !pd.getType().isBaseType() && !pd.getType().getProtector().isReadEnabled();
			} catch (NullPointerException e) {}

			boolean hidden = hiddenRule != null && !hiddenRule.isDeleted();
			// Base level is 1 with an active hidden rule or a hidden type, else 2. Rules can only raise it.
			level = hidden || typesHidden ? AccessRule.NO_READ : AccessRule.READ_ONLY;

			if (!typesHidden) {
				// A property with no rules of its own takes the level of its reverse. The reverse
				// is evaluated with reverse=true so it never bounces back here.
				if (reverse || !rules.isEmpty() || pd.reverse == null)  {
					for (AccessRule r : rules) {
						if (!r.isDeleted() && role.groups.contains(r.group)) {
							level = Math.max(level, r.getPrivilege());
						}
					}
				} else {
					// This also overwrites the level field of the reverse protector.
					level = ((PropertyProtector) pd.reverse.getProtector()).evaluatePrivilegeLevel(true);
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
		// Read also needs the owner type to be readable. Admin skips both checks.
		if (acm.cum.isAdminRole() || level >= AccessRule.READ_ONLY && pd.getOwner().getProtector().isReadEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if the current role has the privilege 'edit' or 'admin' on this unit.
	 */
	@Override
	public boolean isEditEnabled() {
		if (acm.cum.isAdminRole()) {
			return true;
		}
		if (internalIsEditEnabled(pd)) {
			return true;
		}
		if (pd != null && pd.reverse != null) {
			// The reverse property is checked against this protector's level, not its own.
			return internalIsEditEnabled(pd.reverse);
		}
		return false;
	}

	private boolean internalIsEditEnabled(PropertyDefinition pd) {
		if (level >= AccessRule.READ_WRITE) {
			return true;
		}
		// A property pointing to a dependent type can be edited whenever its owner type can.
		if (pd != null && pd.isPointingToADependentType()) {
			return pd.getOwner().getProtector().isEditEnabled();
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
