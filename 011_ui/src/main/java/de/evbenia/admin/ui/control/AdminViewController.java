/*
 * Acts as the shared view model for user, role and group administration and as its own undo
 * manager. initialize() must run first: it fetches the managers, hooks refresh() and update() to
 * the access control manager's triggers, and loads the lists. refresh() copies store entities into
 * three facade lists and relinks them, while update() writes facades back into the store. Facades
 * with pending undo changes are skipped by refresh(), so edits are not overwritten. isAllowed()
 * vetoes specific delete, edit and reorder commands.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.access.process.SessionManager;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This controller represents the view model for administration based UI dialogs. There is only one view-model
 * handling all functionality, which is caused by the relations between user, role and access group.
 *
 */
public class AdminViewController extends UndoManager implements IElementManager {

	/**
	 * Package-private and null until initialize() assigns it.
	 */
	Environment env;

	AccessControlManager acm;
	private SessionManager sessionMgr;

	public TransactionalList<UserFacade> usersList = new TransactionalList<>();

	public TransactionalList<RoleFacade> rolesList = new TransactionalList<>();

	public TransactionalList<GroupFacade> groupsList = new TransactionalList<>();

	/**
	 * Initializes the tableView data models and listeners.
	 */
	public void initialize() {
		// Every later method depends on acm and sessionMgr, so nothing works before this runs.
		env = StartUpManager.getDefault().getEnv();
		// Init all helper classes.
		acm = (AccessControlManager) env.getComponent(AccessControlManager.class.getSimpleName());
		sessionMgr = (SessionManager) env.getComponent("SessionManager");
		acm.setUndoManager(this);

		// A null element yields a facade with no backing entity; update() leaves such facades out
		// through isNew() or getElementsWithoutNew().
		usersList.enableNewElement(ctx->userRefresher.createNewFacade(null));
		rolesList.enableNewElement(ctx->roleRefresher.createNewFacade(null));
		groupsList.enableNewElement(ctx->groupRefresher.createNewFacade(null));

		// Listeners are attached before the first refresh(), so store changes from then on reach
		// the lists.
		hookListeners();
		refresh();
	}

	public void dispose() {
	}

	@Override
	protected void undoListChanged() {
		// The admin lock stays set while undo transactions exist and is released once none remain.
		sessionMgr.setUserAdminLock(hasUndoTransactions());
		super.undoListChanged();
	}

	public List<II18nMsg> checkLockFiles() {
		return sessionMgr.checkLockFiles();
	}

	/**
	 * Allows one to check an element of unit column for a NoReadUnit from {@link AccessControlDataStore}.
	 * @param unit to be checked
	 * @return true if unit equals a NoReadGroup related unit
	 */
	public boolean isNoReadUnit(Object unit) {
		// Without a no-read group, no unit can match.
		AccessGroup noReadGroup = acm.getStore().noReadGroup;
		if (noReadGroup == null) {
			return false;
		}
		// Accepts either a rule or a bare unit; a rule is reduced to its unit before comparison.
		if (unit instanceof AccessRule) {
			unit = ((AccessRule) unit).getUnit();
		}

		for (AccessRule r : noReadGroup.rules) {
			// Units are compared by identity, not equals().
			if(r.getUnit() == unit)
				return true;
		}

		return false;
	}

	private ListRefreshHelper<User, UserFacade> userRefresher = new ListRefreshHelper<User, UserFacade>() {
		@Override
		public UserFacade createNewFacade(User elem) {
			return new UserFacade(elem, AdminViewController.this);
		}
	};

	private ListRefreshHelper<AccessGroup, GroupFacade> groupRefresher = new ListRefreshHelper<AccessGroup, GroupFacade>() {
		@Override
		public GroupFacade createNewFacade(AccessGroup elem) {
			return new GroupFacade(elem, AdminViewController.this);
		}
	};

	private ListRefreshHelper<Role, RoleFacade> roleRefresher = new ListRefreshHelper<Role, RoleFacade>() {
		@Override
		public RoleFacade createNewFacade(Role elem) {
			return new RoleFacade(elem, AdminViewController.this);
		}
	};

	private synchronized void refresh() {
		// Facades with pending undo changes; their relation lists are left as edited.
		Set<Object> dirties = getDirties();
		AccessControlDataStore store = acm.getStore();

		refreshSequence:{
			// All three lists are refreshed before relinking, because the loops below look up
			// facades in them. Groups come from getVisibleGroups(), not the full store.
			userRefresher.refreshWithSequence(store.getUsers(), usersList);
			roleRefresher.refreshWithSequence(store.getRoles(), rolesList);
			groupRefresher.refreshWithSequence(acm.getVisibleGroups(), groupsList);
		}

		// Each user's roles map to role facades by identity. A role with no facade in rolesList is
		// dropped. Each lookup is a linear scan.
		for (UserFacade fUser : usersList) {
			if (dirties.contains(fUser))
				continue;
			if (fUser.user != null) {
				{
					List<RoleFacade> list = new ArrayList<>();
					for(Role r : fUser.user.roles) {
						RoleFacade fRole = null;
						for(RoleFacade f : rolesList) {
							if(f!=null && f.getElement() == r) {
								fRole = f;
								break;
							}
						}
						if(fRole!=null)
							list.add(fRole);
					}
					fUser.roles.setAll(list);
				}
			}
		}
		// Same identity mapping for each role's users and groups.
		for (RoleFacade fRole : rolesList) {
			if (dirties.contains(fRole))
				continue;
			if (fRole.role != null) {
				{
					List<UserFacade> list = new ArrayList<>();
					for(User u : fRole.role.users) {
						UserFacade fUser = null;
						for(UserFacade f : usersList) {
							if(f!=null && f.getElement() == u) {
								fUser = f;
								break;
							}
						}
						if(fUser!=null)
							list.add(fUser);
					}
					fRole.users.setAll(list);
				}
				{
					List<GroupFacade> list = new ArrayList<>();
					for(AccessGroup g : fRole.role.groups) {
						GroupFacade fGroup = null;
						for(GroupFacade f : groupsList) {
							if(f!=null && f.getElement() == g) {
								fGroup = f;
								break;
							}
						}
						if(fGroup!=null)
							list.add(fGroup);
					}
					fRole.groups.setAll(list);
				}
			}
		}
		// Same identity mapping for each group's roles.
		for (GroupFacade fGroup : groupsList) {
			if (dirties.contains(fGroup))
				continue;
			if (fGroup.group != null) {
				{
					List<RoleFacade> list = new ArrayList<>();
					for(Role r : fGroup.group.roles) {
						RoleFacade fRole = null;
						for(RoleFacade f : rolesList) {
							if(f!=null && f.getElement() == r) {
								fRole = f;
								break;
							}
						}
						if(fRole!=null)
							list.add(fRole);
					}
					fGroup.roles.setAll(list);
				}
			}
		}
	}

	/**
	 * Writes facades back into the store: users first, then groups, then roles, then the relations
	 * of every facade.
	 */
	private void update() {
		Set<Object> dirties =  getDirties();
		AccessControlDataStore store = acm.getStore();
		// update usersList
		{
			// True only when the store holds exactly one user; only then can the passwords set the
			// login mode.
			boolean noUsersYet = store.getUserCount() == 1;
			// login mode derived from whether the initial users have passwords
			byte loginMode = 0;

			List<User> uList = new ArrayList<>();
			for (UserFacade fUser : usersList) {
				if (!fUser.isNew()) {
					fUser.updateElement();
					uList.add(fUser.user);
					if (noUsersYet) {
						// A non-empty password always wins. Users A "" then B "x": A sets current
						// OS user mode, then B sets user and password mode. B then A: B sets
						// password mode, and A leaves it because loginMode is no longer 0.
						if (fUser.password.get().isEmpty() && loginMode == 0)
							loginMode = AccessControlObservables.MODE_CURRENT_OS_USER;
						else if (!fUser.password.get().isEmpty())
							loginMode = AccessControlObservables.MODE_USER_AND_PASSWORD;
					}
				}
			}
			store.setUsers(uList);

			// Zero means no mode was derived, and the login mode is left unchanged.
			if(loginMode!=0)
				AccessControlObservables.setLoginMode(loginMode);
		}

		// update groupsList

		{
			// Unlike users and roles, group facades get no updateElement() call here; their
			// current group objects are stored directly.
			boolean dirty = false;
			int oldSize = store.getGroupCount();

			List<AccessGroup> gList = new ArrayList<>();
			for (GroupFacade fGroup : groupsList.getElementsWithoutNew()) {
				dirty |= dirties.contains(fGroup);
				gList.add(fGroup.group);
			}
			store.setGroups(gList);
			// Personal view assignment is adapted only when a group facade has pending changes or
			// the group count changed.
			if(dirty || store.getGroupCount() != oldSize)
				acm.adaptPersonalViewAssignment();
		}

		// update roles

		{
			List<Role> rList = new ArrayList<>();
			for (RoleFacade fRole : rolesList) {
				if (!fRole.isNew()) {
					fRole.updateElement();
					rList.add(fRole.role);
				}
			}
			store.setRoles(rList);
		}

		// update relations between Users, Roles, AccessGroups

		// users -> ( roles )

		for (UserFacade fUser : usersList)
			fUser.updateRelations();

		// roles -> ( users, groups, permissions )

		for (RoleFacade fRole : rolesList)
			fRole.updateRelations();

		// groups -> ( roles )

		for (GroupFacade fGroup : groupsList) {
			// Runs after all three entity lists are stored. Facades still flagged as new are
			// included.
			fGroup.updateRelations();
		}
	}

	private void hookListeners() {
		// refresh() reloads from the store and update() writes to it; acm decides when each
		// trigger fires.
		acm.refreshTrigger.addListener(v -> refresh());
		acm.updateTrigger.addListener(v -> update());
	}

	public UndoManager getUndoManager() {
		return this;
	}

	/**
	 * Returns true unless a case below vetoes the command.
	 */
	public boolean isAllowed(CommandType commandType, JobContext ctx) {
		Object element = ctx.getPrimaryElement();

		// The current user, built-in roles and the no-read group cannot be deleted.
		if(commandType == DeleteElementJob.COMMAND) {
			if(element instanceof UserFacade) {
				return !((UserFacade)element).isCurrentUser();
			} else if(element instanceof RoleFacade) {
				return !((RoleFacade)element).isBuiltInRole();
			} else if(element instanceof GroupFacade) {
				return !((GroupFacade)element).isNoReadGroup();
			}
		} else if(commandType == SetValueJob.COMMAND) {
			if(element instanceof UserFacade) {
				// Refuses only edits to the netId of the logged-in user's own facade; other
				// properties stay editable.
				if(((SetValueJob.SetValueContext)ctx).prop == ((UserFacade)element).netId && acm.cum.getCurrentUser() == ((UserFacade)element).user)
					return false;
				return true;
			}
		} else if(commandType == ReorderJob.COMMAND) {
			// Boolean.parseBoolean gives false for null or any text other than "true" in any case.
			boolean onDrag = Boolean.parseBoolean(ctx.params);
			if(element instanceof UserFacade) {
				return true;
			} else if(element instanceof RoleFacade) {
				if(onDrag)
					return true;
				// A keyboard move is judged by the role below. For [A, B, builtIn], moving B
				// checks builtIn and is refused. The last role, or one not in the list, is checked
				// itself.
				int pos = rolesList.indexOf(element);
				if(pos>=0 && pos<rolesList.size()-1)
					element = rolesList.get(pos+1);
				return !((RoleFacade)element).isBuiltInRole();
			} else if(element instanceof GroupFacade) {
				// The no-read group cannot be dragged; moves without drag are allowed.
				if(onDrag && ((GroupFacade)element).isNoReadGroup())
					return false;
				return true;
			}
		}
		// Commands and element types not handled above are allowed.
		return true;
	}
}
