package de.evbenia.admin.access.protection;

import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.startup.SystemConfigManager;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * This class handles the access control of an {@link IViewDescription}.
 */
public class ViewProtector implements IViewProtector {
	
	/** Backreference to the {@link AccessControlManager}. */
	private final AccessControlManager acm;
	
	/**
	 * Not final because exchangeUnit replaces the view while keeping the rules.
	 */
	private IViewDescription desc;
	
	/** list of all {@link AccessRule}s that have this {@link #desc view} as their unit. */
	private final Set<AccessRule> rules = new HashSet<>();
	
	/** The rule of the current user's personal group, if any. */
	private AccessRule personal;

	public final BooleanProperty personalProp = new SimpleBooleanProperty();
	
	/** The effective privilege level of all current roles. */
	private int level;

	/** Is there any rule assigned to a foreign group? */
	private AccessGroup foreignGroup;
	
	/*
	 * Listener for changes of {@link AccessControlObservables#currentRole}. This change implies a
	 * change of the whole access level for this unit.
	 */
	private InvalidationListener roleListener = o -> {
		evaluatePrivilegeLevel();
	};

	/*
	 * Listener for the change of the deleted attribute of this object. If it changes, all {@link #rules}
	 * in here will change their status as well.
	 */
	private ChangeListener<Boolean> deletedListener = (o, was, deleted) -> {
		// The personal rule is not in rules, so it needs its own update.
		if (personal != null) {
			personal.setDeleted(deleted);
		}
		for (AccessRule r : rules) {
			r.setDeleted(deleted);
		}
	};

	/*
	 * Listener for changes of {@link AccessControlObservables.loginMode}
	 */
	private ChangeListener<Number> loginModeListener = new ChangeListener<Number>() {
		@Override
		public void changed(final ObservableValue<? extends Number> o, final Number was, final Number is) {
			if (is.intValue() > 0) {
				// One-shot: the listener detaches on the first positive login mode.
				o.removeListener(this);
				boolean another = true;
				if (was != null) {
					// A view without shared rules gets a personal rule. With shared rules,
					// personalProp is left untouched.
					if (rules.isEmpty()) {
						acm.createPersonalViewRule(desc);
					} else {
						another = false;
					}
				}
				if (foreignGroup == null && another) {
					personalProp.set(true);
				}
			}
		}
	};
	
	/* Notifies listeners about changes of the protection of the view. */
	public ChangeTrigger<Void> protectionTrigger = new ChangeTrigger<>();
	
	/**
	 * Constructor.
	 */
	public ViewProtector(final AccessControlManager acm, final IViewDescription desc) {
		this.acm = acm;
		exchangeUnit(desc);

		// Listen to changes of important entities.
		BindUtils.addAndRunListener(AccessControlObservables.currentRole, roleListener);
		BindUtils.addAndRunListener(AccessControlObservables.loginMode, loginModeListener);
	}

	/**
	 * Sets a new view as the unit for this protector, keeping the existing rules.
	 * @param other the new {@link #desc}
	 */
	public void exchangeUnit(final IViewDescription other) {
		if (desc != null) {
			// Detaching the old view keeps its deletion from changing these rules.
			desc.deletedProp().removeListener(deletedListener);
		}
		desc = other;
		other.setProtector(this);
		// Runs at once, so the rules take over the new view's deleted state.
		BindUtils.addAndRunListener(other.deletedProp(), deletedListener);
		for (AccessRule r : rules) {
			r.setUnit(other);
		}
	}

	/**
	 * Adds a new rule for this protector's {@link #desc}.
	 * @param r The new {@link AccessRule}
	 * @param created whether the rule was newly created and needs a default privilege
	 */
	public void addRule(final AccessRule r, final boolean created) {
		r.setUnit(desc);
		
		if (r.group.isPersonal()) {
			// A personal group of another user is marked by a name not prefixed with this user's
			// netId plus "_". It is not stored and marks the view foreign.
			if (!r.group.name.startsWith(acm.cum.currentUser.get().netId + "_")) {
				foreignGroup = r.group;
				personalProp.set(false);
				protectionTrigger.changed();
			} else if (personal == null) {
				personal = r;
				if (created) {
					// The owner of a personal rule gets remove (4).
					r.setPrivilege(AccessRule.DELETE);
				}
				// The personal rule is never added to rules.
				BindUtils.addAndRunListener(personal.deletedProp(), (o, was, deleted) -> {evaluatePrivilegeLevel();});
			} else {
				System.out.println("personal rule added again");
			}
		} else if (rules.add(r)) {
			// Any shared rule clears the foreign mark.
			if (foreignGroup != null) {
				foreignGroup = null;
				protectionTrigger.changed();
			}
			if (created) {
				r.setPrivilege(AccessRule.READ_ONLY);
			}

			// Listen to the deleted status of the added rule. Update if necessary.
			BindUtils.addAndRunListener(r.deletedProp(), (o, was, deleted) -> {
				// If the last active shared rule of a live view is deleted, fall back to the
				// personal rule: reactivate it or create one.
				if (deleted && !desc.isDeleted()) {
					boolean isEmpty = true;
					for (AccessRule rule : rules) {
						if (!rule.isDeleted()) {
							isEmpty = false;
							break;
						}
					}
					if (isEmpty) {
						if (personal != null) {
							personal.setDeleted(false);
						} else {
							acm.createPersonalViewRule(desc);
						}
					}
					personalProp.set(isEmpty);
				} else if (!deleted) {
					// An active shared rule deactivates the personal rule. This also happens on
					// the immediate first run when a rule is added.
					personalProp.set(false);
					if (personal != null) {
						personal.setDeleted(true);
					}
				}
				evaluatePrivilegeLevel();
			});
		}
	}
	
	/**
	 * Add listener that gets notified if the protection for the corresponding view changes
	 * @param listener the listener to add
	 */
	public void addChangeListener(final de.evbenia.core.utils.ChangeTrigger.Listener<Void> listener) {
		protectionTrigger.addListener(listener);
	}
	
	/**
	 * @param listener the listener to remove
	 */
	public void removeChangeListener(final de.evbenia.core.utils.ChangeTrigger.Listener<Void> listener) {
		protectionTrigger.removeListener(listener);
	}
	
	/**
	 * Checks all rules for the current role. The correct privilege level according to these rules is determined in here.
	 */
	private void evaluatePrivilegeLevel() {
		int old = level;
		Role role = acm.cum.currentRole.get();
		if (role != null) {
			// Base is the active personal rule's privilege, else 0. A view without active rules is
			// therefore not readable.
			level = personal != null && !personal.isDeleted() ? personal.getPrivilege() : 0;
			for (AccessRule r : rules) {
				if (!r.isDeleted() && role.groups.contains(r.group)) {
					level = Math.max(level, r.getPrivilege());
				}
			}
		}
		// Listeners are notified only on an actual change.
		if (level != old) {
			protectionTrigger.changed();
		}
	}

	/**
	 * @return true if the current role has the privilege 'read' or 'admin' on this unit.
	 */
	public boolean isReadEnabled() {
		// showPersonalViews makes every view readable, foreign ones included.
		if (SystemConfigManager.getDefault().showPersonalViews() || foreignGroup == null && (acm.cum.isAdminRole() || level >= AccessRule.READ_ONLY)) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if the current role has the privilege 'edit' or 'admin' on this unit.
	 */
	public boolean isEditEnabled() {
		if (foreignGroup == null && (acm.cum.isAdminRole() || level >= AccessRule.READ_WRITE)) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if the current role has the privilege 'remove' or 'admin' on this unit.
	 */
	public boolean isDeleteEnabled() {
		// Delete ignores foreignGroup.
		if (acm.cum.isAdminRole() || level >= AccessRule.DELETE) {
			return true;
		}
		return false;
	}

	@Override
	public BooleanProperty personal() {
		return personalProp;
	}
	
	public String getOwner() {
		// Strips a trailing "_personal", e.g. "abc_personal" gives "abc". Without a personal rule
		// the result is empty.
		return personal != null ? personal.group.name.substring(0, personal.group.name.length() - "_personal".length()) : "";
	}
}
