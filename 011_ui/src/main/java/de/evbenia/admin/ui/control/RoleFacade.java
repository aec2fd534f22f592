/*
 * Wraps a Role entity for the admin view. It keeps a localized, editable name and two facade lists
 * of linked users and groups, each kept in step with the back-link lists on the other side. relate
 * and unrelate change these links and return (element, list) pairs for every list touched. refresh
 * pulls the name from the entity. updateElement and updateRelations push the name and links back
 * into the entity.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IMonitoredListElement;
import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.CollectionsUtil;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Pair;

/**
 * Managed facade for Roles enabling undo/redo features of workflows.
 */
public class RoleFacade extends ManagedElement implements Comparable<RoleFacade>, IFacade<Role>, IRelatable, IMonitoredListElement {

	public final AdminViewController controller;

	public Role role;

	/**
	 * Built-in roles cannot be renamed: any new value rebinds the built-in label. A blank value or
	 * the default-name text binds the localized default name. An accepted value stays in the
	 * property only until updateElement copies it to role.name.
	 */
	public StringProperty name = new SimpleStringProperty() {
		@Override
		public void set(String newValue) {
			String old = get();
			if (!newValue.equals(old)) {
				if (!isBuiltInRole() && !newValue.trim().isEmpty() && !isDefaultName(newValue)) {
					unbind();
					super.set(newValue);
				} else if (isBuiltInRole()) {
					bindBuildInNames();
				} else {
					name.bind(I18NKeys.defaultRoleName.text());
				}
			}
		}
	};

	public TransactionalList<UserFacade> users = new TransactionalList<>();

	public TransactionalList<GroupFacade> groups = new TransactionalList<>();

	/**
	 * While true, refresh leaves the displayed name untouched.
	 */
	public boolean dirty;

	public RoleFacade(Role role, AdminViewController controller) {
		this.role = role;
		this.controller = controller;
	}

	@Override
	public Role getElement() {
		return role;
	}

	public boolean isBuiltInRole() {
		return controller.acm.isBuiltInRole(role);
	}

	private boolean isDefaultName(String txt) {
		return I18NKeys.defaultRoleName.getText().equals(txt);
	}	

	public II18nMsg getListMessage() {
		return I18NKeys.roleList;
	}

	public II18nMsg getDescription() {
		return !isDefaultName(name.get()) ? new I18NMessage(I18NKeys.roleDescription, name) : I18NKeys.newRoleDesc;		
	}

	@Override
	public boolean use(UndoManager mgr) {
		boolean was = super.use(mgr);
		if (was) {
			name.bind(I18NKeys.defaultRoleName.text());
		}
		return was;
	}

	public List<Pair<Object, TransactionalList<?>>> relate(List<?> list, Object ref) {
		if (!list.isEmpty()) {
			if (list.get(0) instanceof UserFacade) {
				return addUsers(list, (UserFacade) ref);
			} else if (list.get(0) instanceof GroupFacade) {
				return addGroups(list, (GroupFacade) ref);
			}
		}
		return null;
	}

	/**
	 * Items that are not UserFacade are skipped. Every newly made back-link in user.roles is
	 * reported, and each user becomes the insertion reference for the next one.
	 */
	public List<Pair<Object, TransactionalList<?>>> addUsers(List<?> toAdd, UserFacade ref) {
		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<>();
		this.users.startTransaction();
		for (Object o : toAdd) {
			if (!(o instanceof UserFacade)) continue;
			UserFacade user = (UserFacade) o;
			if (CollectionsUtil.addIfNew(user.roles, this)) {
				successful.add(new Pair<>(this, user.roles));
			}
			if (CollectionsUtil.add(this.users, user, ref, true)) {
				successful.add(new Pair<Object, TransactionalList<?>>(user, this.users));
			}
			ref = user;
		}
		this.users.commitTransaction();
		return successful;
	}

	/**
	 * A built-in role gets no groups, and no-read groups are skipped; each group added becomes the
	 * insertion reference for the next.
	 */
	public List<Pair<Object, TransactionalList<?>>> addGroups(List<?> toAdd, GroupFacade ref) {
		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<>();
		if (!isBuiltInRole()) {
			this.groups.startTransaction();
			for (Object o : toAdd) {
				if (o instanceof GroupFacade && !((GroupFacade) o).isNoReadGroup()) {
					GroupFacade group = (GroupFacade) o;
					if (CollectionsUtil.addIfNew(group.roles, this)) {
						successful.add(new Pair<>(this, group.roles));
					}
					if (CollectionsUtil.add(this.groups, group, ref, true)) {
						successful.add(new Pair<Object, TransactionalList<?>>(group, this.groups));
					}
					ref = group;
				}
			}
			this.groups.commitTransaction();
		} 
		return successful;
	}

	/**
	 * Both directions are removed for each user or group, and both pairs are reported even when
	 * nothing was linked; other element types are ignored.
	 */
	public List<Pair<Object, TransactionalList<?>>> unrelate(List<?> list) {
		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<Pair<Object, TransactionalList<?>>>();
		for (Object rel : list) {
			if (rel instanceof UserFacade) {
				UserFacade user = (UserFacade) rel;
				user.roles.remove(this);
				successful.add(new Pair<>(this, user.roles));
				this.users.remove(user);
				successful.add(new Pair<Object, TransactionalList<?>>(user, this.users));
			} else if (rel instanceof GroupFacade) {
				GroupFacade group = (GroupFacade) rel;
				group.roles.remove(this);
				successful.add(new Pair<>(this, group.roles));
				this.groups.remove(group);
				successful.add(new Pair<Object, TransactionalList<?>>(group, this.groups));
			}
		}
		return successful;
	}	

	/**
	 * Built-in roles get their localized label; other roles copy the entity name through the
	 * setter, which rebinds the default label when that name is blank or equals the default-name
	 * text.
	 */
	public void refresh() {
		// role may be null in some cases for new initialized roles
		if (role != null && !dirty) {
			if (isBuiltInRole()) {
				bindBuildInNames();
			} else {
				name.unbind();
				name.set(role.name);
			}
		}
	}

	/**
	 * Only the two literal names "Administrator" and "Import Manager" are recognized; any other
	 * built-in role keeps whatever the name property already holds.
	 */
	private void bindBuildInNames() {
		if ("Administrator".equals(role.name)) {
			name.bind(de.evbenia.admin.I18NKeys.adminRole.text());
		} else if ("Import Manager".equals(role.name)) {
			name.bind(de.evbenia.admin.I18NKeys.importRole.text());
		}
	}

	/**
	 * A missing Role is created before use, so the role check and the name copy run on an empty
	 * entity for new facades.
	 */
	public void updateElement() {
		if (this.role == null) {
			this.role = new Role();
		}
		if (!isBuiltInRole()) {
			this.role.name = this.name.get();
		}
	}

	/**
	 * Both entity lists are cleared and refilled from the facades, skipping facades whose entity
	 * is null.
	 */
	public void updateRelations() {
		if (this.role == null) return;
		
		this.role.users.clear();
		for (UserFacade fUser : this.users) {
			if (fUser.user != null) this.role.users.add(fUser.user);
		}
		this.role.groups.clear();
		for (GroupFacade fGroup : this.groups) {
			if (fGroup.group != null) this.role.groups.add(fGroup.group);
		}
	}

	@Override
	public int compareTo(RoleFacade o) {
		return name.get().compareTo(o.name.get());
	}

	@Override
	public String toString() {
		return new StringBuilder("RoleFacade: '").append(role != null ? role.name : "no name").append("'").toString();
	}
}
