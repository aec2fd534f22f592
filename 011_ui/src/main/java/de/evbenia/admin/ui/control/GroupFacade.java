/*
 * Wraps an AccessGroup entity for the admin view. It keeps a localized display name, a privilege
 * list that is the entity's own rule list, and a list of linked role facades. relate and unrelate
 * add or remove roles and rules, and return (element, list) pairs naming each list that changed.
 * Removing a rule from the no-read group also strips matching rules from every other group in the
 * controller. updateRelations writes the facade-level role links back into the entity. Marking the
 * facade deleted also marks each of its rules deleted.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IMonitoredListElement;
import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Pair;

/**
 * Facade to keep access rights for the admin view clean as well as to implement
 * additional behaviors.
 */
public class GroupFacade extends ManagedElement implements IFacade<AccessGroup>, IRelatable, IMonitoredListElement, Comparable<GroupFacade> {

	public final AdminViewController controller;

	public AccessGroup group;

	/**
	 * The setter does nothing when the value equals the current one. It accepts a value only for
	 * an ordinary group and only when the value is neither blank nor the localized default name,
	 * and it then mirrors the value into group.name. Otherwise it binds the property to the
	 * protected-group label or the default-name label, so the text follows the active language.
	 */
	public StringProperty name = new SimpleStringProperty() {
		@Override
		public void set(String newValue) {
			String old = get();
			if (!newValue.equals(old)) {
				if (!isNoReadGroup() && !newValue.trim().isEmpty() && !isDefaultName(newValue)) {
					// A bound JavaFX property throws when set, so the binding made by the branches
					// below or by use/refresh must be released first.
					unbind();
					super.set(newValue);
					group.name = newValue;
				} else if (isNoReadGroup()) {
					bind(I18NKeys.protectedGroup.text());
				} else {
					bind(de.evbenia.admin.ui.I18NKeys.defaultGroupName.text());
				}
			}
		}
	};

	/**
	 * A group whose entity name is the literal "PROTECTED" shows the localized protected label.
	 * Any other name goes through the setter above, so a stored name equal to the default-name
	 * text ends up bound to that label again.
	 */
	public void refresh() {
		if ("PROTECTED".equals(group.name)) {
			name.bind(I18NKeys.protectedGroup.text());
		} else {
			name.unbind();
			name.set(group.name);
		}
	}

	/**
	 * This is the same list object as group.rules, assigned in the constructor, so adding or
	 * removing here changes the entity's rules directly.
	 */
	public TransactionalList<AccessRule> privileges;

	/**
	 * Role links held only at facade level; they reach the entity only when updateRelations is
	 * called.
	 */
	public final TransactionalList<RoleFacade> roles = new TransactionalList<>();

	/**
	 * A null group is replaced by a fresh AccessGroup, so the constructor never stores null. Each
	 * existing rule gets a delete listener here; rules added later get theirs in addPrivileges.
	 */
	public GroupFacade(AccessGroup group, AdminViewController controller) {
		if (group == null) {
			group = new AccessGroup();
		}
		this.group = group;
		this.privileges = group.rules;
		this.controller = controller;

		for (AccessRule rule : privileges) {
			addDeleteListener(rule);
		}
	}

	@Override
	public AccessGroup getElement() {
		return group;
	}

	public String getName() {
		return name.get();
	}	

	public boolean isNoReadGroup() {
		return controller.acm.isNoReadGroup(group);
	}

	private boolean isDefaultName(String txt) {
		return de.evbenia.admin.ui.I18NKeys.defaultGroupName.getText().equals(txt);
	}

	public II18nMsg getListMessage() {
		return de.evbenia.admin.ui.I18NKeys.groupList;
	}

	public II18nMsg getDescription() {
		return !isDefaultName(name.get()) ? new I18NMessage(de.evbenia.admin.ui.I18NKeys.groupDescription, name) : de.evbenia.admin.ui.I18NKeys.newGroupDesc;		
	}

	/**
	 * When the inherited use returns true, the name starts out bound to the localized default
	 * group name.
	 */
	@Override
	public boolean use(UndoManager mgr) {
		boolean was = super.use(mgr);
		if (was) {
			name.bind(de.evbenia.admin.ui.I18NKeys.defaultGroupName.text());
		}
		return was;
	}

	/**
	 * Each call registers one more listener; the rule's deleted flag then follows the facade's
	 * deleted flag.
	 */
	private void addDeleteListener(AccessRule rule) {
		deletedProp().addListener( (observable, oldValue, newValue) -> rule.setDeleted(newValue) );
	}

	/**
	 * Only the first element's type picks the branch, and ref is cast to match that branch. An
	 * empty list or an unknown element type returns null rather than an empty list.
	 */
	public List<Pair<Object, TransactionalList<?>>> relate(List<?> list, Object ref) {
		if (!list.isEmpty()) {
			if (list.get(0) instanceof RoleFacade) {
				return addRoles(list, (RoleFacade) ref);
			} else if (list.get(0) instanceof IProtectedUnit) {
				return addPrivileges(list, (AccessRule) ref);
			} else if (list.get(0) instanceof PropertyFacade) {
				return addPrivileges(list, (AccessRule) ref);
			} else if (list.get(0) instanceof AccessRule) {
				return addPrivileges(list, (AccessRule) ref);
			} else if (list.get(0) instanceof MMComponentProposal) {
				return addPrivileges(list, (AccessRule) ref);
			}
		}
		return null;
	}

	/**
	 * The no-read group takes no roles, and built-in roles are skipped; both cases can yield an
	 * empty result. The back-link in role.groups is added for every role, but only the first newly
	 * made back-link is reported. Each role becomes the insertion reference for the next one,
	 * which keeps the input order.
	 */
	public List<Pair<Object, TransactionalList<?>>> addRoles(List<?> toAdd, RoleFacade ref) {
		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<>();
		boolean first = true;
		if (!isNoReadGroup()) {
			this.roles.startTransaction();
			for (Object o : toAdd) {
				if (o instanceof RoleFacade && !((RoleFacade) o).isBuiltInRole()) {
					RoleFacade role = (RoleFacade) o;
					if (CollectionsUtil.addIfNew(role.groups, this) && first) {
						successful.add(new Pair<>(this, role.groups));
						first = false;
					}
					if (CollectionsUtil.add(this.roles, role, ref, true)) {
						successful.add(new Pair<Object, TransactionalList<?>>(role, this.roles));
					}
					ref = role;
				}
			}
			this.roles.commitTransaction();
		} 
		return successful;
	}

	/**
	 * Role removal works on both sides and reports both pairs, whether or not the link existed.
	 * Removing a rule from the no-read group first recurses into every other group to remove that
	 * group's rules on the same unit.
	 */
	public List<Pair<Object, TransactionalList<?>>> unrelate(List<?> list) {
		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<Pair<Object, TransactionalList<?>>>();		
		for (Object rel : list) {			
			if (rel instanceof RoleFacade) {
				RoleFacade role = (RoleFacade) rel;
				role.groups.remove(this);
				successful.add(new Pair<>(this, role.groups));
				this.roles.remove(role);
				successful.add(new Pair<Object, TransactionalList<?>>(role, this.roles));
			} else if (rel instanceof AccessRule) {
				AccessRule rule = (AccessRule) rel;
				// first remove from all the rules required by the item to remove.
				if (this.isNoReadGroup()) {
					for (GroupFacade ofacade : controller.groupsList) {
						if (ofacade == this) continue;

						List<AccessRule> rules = new ArrayList<>();
						for (AccessRule rule2 : ofacade.privileges) {
							// A rule is collected when it targets the identical unit and its level
							// is at most the default level for that unit; rules above that level
							// stay in the other group.
							if (rule2.getUnit() == rule.getUnit() && rule2.getPrivilege() <= AccessRule.getDefaultLevel(rule.getUnit())) {
								rules.add(rule2);
							}
						}
						successful.addAll(ofacade.unrelate(rules));
					}
				}
				// This commits the controller's transaction before this group's own rule is
				// removed.
				controller.commitTransaction();
				this.privileges.remove(rule);
				successful.add(new Pair<Object, TransactionalList<?>>(rule, this.privileges));
			}
		}
		return successful;
	}

	/**
	 * Returns the levels a user may choose for the rule. The no-read group offers NO_READ only.
	 * Otherwise a no-read unit adds READ_ONLY, any non-view unit adds READ_WRITE, and a
	 * TypeDefinition adds DELETE. Example: for a property rule on a unit that is not no-read, the
	 * list is [READ_WRITE], and it is emptied if the rule is already READ_WRITE, because there is
	 * nothing to choose.
	 */
	public List<Number> getPrivilegeLevels(AccessRule rule) {
		List<Number> levels = new ArrayList<>();
		if (isNoReadGroup()) {
			levels.add(Integer.valueOf(AccessRule.NO_READ));
		} else {		
			if (controller.isNoReadUnit(rule)) {
				levels.add(Integer.valueOf(AccessRule.READ_ONLY));
			}		
			if (!(rule.getUnit() instanceof IViewDescription)) {
				levels.add(Integer.valueOf(AccessRule.READ_WRITE));
			}
			if (rule.getUnit() instanceof TypeDefinition) {
				levels.add(Integer.valueOf(AccessRule.DELETE));
			}
		}
		if (levels.size() == 1 && levels.get(0).equals(rule.getPrivilege())) levels.clear();
		return levels;
	}

	/**
	 * Each input is normalized to a protected unit before a rule is made. An AccessRule not yet in
	 * this list yields its unit, so a rule from another group is copied by unit. A proposal yields
	 * its type definition, or else its property definition. A facade yields its element. A unit
	 * that already has a matching rule, or one for which createRule returns null, is skipped. Each
	 * new rule becomes the insertion reference for the next.
	 */
	private List<Pair<Object, TransactionalList<?>>> addPrivileges(List<?> units, AccessRule ref) {
		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<>();
		this.privileges.startTransaction();
		for (Object unit : units) {
			if (unit == null) continue;
			int oldIndex = this.privileges.indexOf(unit);			
			if (unit instanceof AccessRule && oldIndex < 0) {
				unit = ((AccessRule) unit).getUnit();
			}
			if (unit instanceof MMComponentProposal) {
				MMComponentProposal p = (MMComponentProposal) unit;
				if (p.td != null) { unit = p.td;}
				else if (p.pd != null) { unit = p.pd; }
			}
			if (unit instanceof IFacade) {
				unit = ((IFacade<?>) unit).getElement();
			}
			AccessRule rule = null;
			if (unit instanceof IProtectedUnit) {
				boolean matched = false;
				for (AccessRule rule2 : this.privileges) {
					if (rule2.matchUnit((IProtectedUnit) unit)) {
						matched = true;
						break;
					}
				}
				// a rule for this unit already exists
				if (matched) continue;
				rule = createRule((IProtectedUnit) unit);
			}
			if (rule == null) continue;

			CollectionsUtil.add(this.privileges, rule, ref, true);
			addDeleteListener(rule);
			successful.add(new Pair<>(rule, this.privileges));
			ref = rule;
		}
		this.privileges.commitTransaction();
		return successful;
	}

	/**
	 * Returns null for unit kinds other than type, property and view. It also returns null, after
	 * showing a message, for a property pointing to a dependent type whose unit is no-read, and
	 * for a view in the no-read group.
	 */
	private AccessRule createRule(IProtectedUnit source) {
		AccessRule aRule = null;
		if (source instanceof TypeDefinition) {			
			aRule = controller.acm.createNewTypeRule((TypeDefinition) source, this.group);			
		} else if (source instanceof PropertyDefinition) {	
			PropertyDefinition aProp = (PropertyDefinition) source;
			if (aProp.isPointingToADependentType() && controller.isNoReadUnit(aProp)) {
				Logger.showMessage(de.evbenia.admin.ui.I18NKeys.noNeedForDependentRule);
				return null;
			}
			aRule = controller.acm.createNewPropertyRule((PropertyDefinition) source, this.group);			
		} else if (source instanceof IViewDescription) {
			if (this.isNoReadGroup()) {
				Logger.showMessage(de.evbenia.admin.ui.I18NKeys.noNeedForProtectedRule);
				return null;
			}
			aRule = controller.acm.createNewViewRule((IViewDescription) source, this.group);
		}
		return aRule;
	}

	/**
	 * Rebuilds group.roles from scratch; role facades whose role is still null are left out.
	 */
	public void updateRelations() {
		if (this.group == null) return;
		
		this.group.roles.clear();

		for (RoleFacade fRole : this.roles) {
			if (fRole.role != null) group.roles.add(fRole.role);
		}
	}

	/**
	 * Orders groups by the displayed, possibly localized, name rather than by the entity name.
	 */
	@Override
	public int compareTo(GroupFacade o) {
		return getName().compareTo(o.getName());
	}

	@Override
	public String toString() {
		return new StringBuilder("GroupFacade: '").append(group != null ? group.name : "no name").append("'").toString();
	}
}
