package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.persistence.AccessControlLoader;
import de.evbenia.admin.access.persistence.AccessControlSaver;
import de.evbenia.admin.access.protection.PropertyProtector;
import de.evbenia.admin.access.protection.TypeProtector;
import de.evbenia.admin.access.protection.ViewProtector;
import de.evbenia.admin.history.process.AdminDataRecord;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.SetChangeListener;

/**
 * Main manager instance for all access control management tasks.
 */
public class AccessControlManager implements IApplicationComponent {

	//----------------------------------------------------------- Fields ------------------------------------------------------------//

	//---------------- Property UPDATE TRIGGER ---------------//
	public final ChangeTrigger<Void> updateTrigger = new ChangeTrigger<>();

	//----------------- Property REFRESH TRIGGER ---------------//
	public final ChangeTrigger<Void> refreshTrigger = new ChangeTrigger<>();

	//------------------- Property CURRENT USER MANAGER -------------------//
	public CurrentUserManager cum;

	//---------------------------------------------------------- Internal ---------------------------------------------------------//

	//------------------- Property LOADER -------------------//
	/**
	 * To load access control data.
	 */
	private AccessControlLoader loader;

	//------------------ Property SAVER -----------------//
	public AccessControlSaver saver;

	//--------------- Property STORE ----- ---------------//
	private final AccessControlDataStore store = new AccessControlDataStore();

	//------------- Property ORIG STORE ------------//
	private AccessControlDataStore origStore = new AccessControlDataStore();

	//------------------------------------------------------------- Other ------------------------------------------------------------//

	//------------------- Property UNDO MANAGER -------------------//
	/**
	 * May be <code>null</code>.
	 */
	private UndoManager undoManager;

	//----------------------------- Property ENV -----------------------//
	public Environment env;

	public String origUserId;

	public boolean usersDeleted;

	//----------------------------------------------------- Component implementation -----------------------------------------------------//

	/**
	 * @see IApplicationComponent#getId()
	 */
	@Override
	public String getId() {
		return "AccessControlManager";
	}

	/**
	 * @see IApplicationComponent#getPriorityLevel()
	 */
	@Override
	public double getPriorityLevel() {
		return 1;
	}

	/**
	 * @see IApplicationComponent#initialize(Environment)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void initialize(Environment env) {
		this.env = env;
		cum = (CurrentUserManager) env.getComponent("CurrentUserManager");
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		loader = new AccessControlLoader(this);
		saver = new AccessControlSaver(this);

		// Without a repository persistor, the loader and saver are created but never registered.
		if (pers != null) {
			pers.registerDataLoader(loader);
			pers.registerDataSaver(saver);
		}

		// This must run after the loader is created, because the data-loaded hook is attached only
		// when the loader is not null.
		hookListeners();
	}

	/**
	 * @see IApplicationComponent#start()
	 */
	@Override
	public void start() {
	}

	/**
	 * @see IApplicationComponent#dispose()
	 */
	@Override
	public void dispose() {
	}

	//--------------------------------------------------------------- Access -------------------------------------------------------------//

	/**
	 * @param undoManager
	 *            UNDO MANAGER to set
	 */
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
		// A JavaFX bind replaces any earlier binding, so setting a new undo manager moves dirty
		// over to it. Passing null throws here.
		dirty.bind(undoManager.undoList.notEmpty());
	}

	/**
	 * Clears the store.
	 */
	public void clear() {
		store.clear();
	}

	/**
	 * @return STORE
	 */
	public AccessControlDataStore getStore() {
		return store;
	}

	//--------------------------------------------------------------- Status -------------------------------------------------------------//

	private MappingBooleanBinding rulesDirty = new MappingBooleanBinding(this, "rulesDirty", false);

	/**
	 * Set when groups were adapted during loading, so the data has to be stored although no undoable change was made.
	 */
	public boolean finalDirty;

	/**
	 * @return DIRTY RULES ON THE FLY
	 */
	public boolean isRulesDirtyOnTheFly() {
		return rulesDirty.get();
	}

	/**
	 * Indicates whether there are uncommitted modifications, i.e. whether the undo list is not empty.
	 */
	public BooleanProperty dirty = new SimpleBooleanProperty();

	/**
	 * Report of rules removed because no protected unit was found for them.
	 */
	public StringBuilder orphanedRules;

	//----------------------------------------------------------- Persistor -------------------------------------------------------------//

	/**
	 * Synchronizes the access control data store with its original version.
	 */
	public void resetOriginalState() {
		loader.synchronizeStores(origStore, store, false, false);
	}

	/**
	 * Fires the update trigger if there are undo transactions, ensures there is an administrator, clears the undo list and resets the dirty rules.
	 *
	 * @return <code>true</code> if the data was dirty before committing.
	 */
	public boolean commitDirtyElements() {
		boolean isDirty = (undoManager != null && undoManager.hasUndoTransactions());
		if (isDirty) {
			updateTrigger.changed();
		}
		// The first value only decides whether the update trigger fires. The returned value comes
		// from dirty, which follows the undo list, so it must be read before clearUndoList below
		// empties that list and turns dirty false.
		isDirty = dirty.get();

		boolean hasAdmin = false;
		// Roles are compared by identity with the store's built-in admin role. The labelled break
		// stops at the first match.
		loop: for (User user : store.getUsers()) {
			for (Role role : user.roles) {
				if (role == store.adminRole) {
					hasAdmin = true;
					break loop;
				}
			}
		}

		// Ensure there always is an administrator.
		if (!hasAdmin && cum != null) {
			// If no user holds the administrator role, the current user is given it, so the stored
			// data never ends up without an administrator. Without a current user manager this
			// step is skipped.
			store.relateUserAndRole(store.adminRole, cum.getCurrentUser());
		}

		if (undoManager != null) {
			undoManager.clearUndoList();
		}
		// Rule triggers are reset together with the undo list, so the next check starts clean.
		rulesDirty.removeAllTrueTriggers();
		return isDirty;
	}

	/**
	 * In contrast to {@link #resetOriginalState()} this method generates and returns the audit records of the synchronization.
	 * 
	 * @return The audit records to be logged.
	 */
	public List<AdminDataRecord> commitHistory() {
		// Unlike resetOriginalState, the flags passed here make the synchronisation return the
		// audit records.
		return loader.synchronizeStores(origStore, store, true, true);
	}

	//---------------------------------------------------------- Debugging --------------------------------------------------------------//

	/**
	 * Prints a readable version of the current privileges for users, roles and groups.
	 * 
	 * @param out
	 *            Print stream to output information into.
	 */
	@SuppressWarnings("nls")
	public void printAllPrivileges(PrintStream out) {
		for (User user : store.getUsers()) {
			printLine(out, "------- " + user);
			for (Role role : user.roles) {
				printLine(out, " " + role);
			}
		}
		printLine(out, "");
		for (Role role : store.getRoles()) {
			if (!isBuiltInRole(role)) {
				printLine(out, "------- " + role);
				for (AccessGroup group : role.groups) {
					printLine(out, " " + group);
				}
			}
		}
		printLine(out, "");
		for (AccessGroup group : store.getGroups()) {
			printLine(out, "------- " + group);
			for (AccessRule rule : group.rules) {
				printLine(out, " " + rule);
			}
		}
	}

	/**
	 * Prints a single line with a final line break.
	 *
	 * @param out
	 *            The stream.
	 * @param msg
	 *            The message to write.
	 */
	private void printLine(PrintStream out, String msg) {
		out.println(msg);
	}

	//----------------------------------------------------- User & Group Management ------------------------------------------------------//

	/**
	 * @param netId
	 *            Unique net id.
	 * @return Associated user.
	 */
	public User getUser(String netId) {
		return store.getUser(netId);
	}

	/**
	 * Marks all views referenced by the personal groups of the supplied users as deleted.
	 *
	 * @param deleted
	 *            The deleted users.
	 */
	public void deleteAllPersonalViews(List<User> deleted) {
		// The |= keeps the flag set once any call has deleted users. An empty list leaves it
		// unchanged.
		usersDeleted |= !deleted.isEmpty();
		for (User user : deleted) {
			AccessGroup personal = getPersonalGroup(user.netId);
			if (personal != null) {
				// All views are collected first and only then marked deleted. The rule list is
				// therefore no longer being walked while setDeleted runs.
				List<IViewDescription> views = new ArrayList<>();
				for (AccessRule rule : personal.rules) {
					if (rule.getUnit() instanceof IViewDescription) {
						views.add((IViewDescription) rule.getUnit());
					}
				}
				for (IViewDescription view : views) {
					view.setDeleted(true);
				}
			}
		}
	}

	/**
	 * @param userId
	 *            Unique compound user id.
	 * @return A string representation connecting first name, name and user id, or just the user id itself if no user was found.
	 */
	public String getUserRepresentation(String userId) {
		// The net id is the whole id when a user has it, else the part before the first underscore.
		User known = getUser(userId);
		String netId = known != null ? known.netId : userId.split("_")[0];
		for (User user : store.getUsers()) {
			if (netId.equals(user.netId)) {
				return user.firstName + " " + user.name + "(" + userId + ")";
			}
		}
		return userId;
	}

	/**
	 * Remembers the supplied user id and initializes the current user in the store.
	 *
	 * @param userId
	 *            Unique compound user id.
	 * @return the {@link User} instance.
	 */
	public User initCurrentUser(String userId) {
		origUserId = userId;
		return store.initCurrentUser(userId);
	}

	/**
	 * @param role
	 *            The role to check.
	 * @return <code>true</code> if the role is the administrator or the import role.
	 */
	public boolean isBuiltInRole(Role role) {
		if (role != null && (role == store.adminRole || role == store.importRole)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks group state only.
	 *
	 * @param group
	 *            The group to check.
	 * @return indicator.
	 */
	public boolean isNoReadGroup(AccessGroup group) {
		if (group == store.noReadGroup) {
			return true;
		}
		return false;
	}

	/**
	 * @return The built-in administrator role.
	 */
	public Role getAdminRole() {
		return store.adminRole;
	}

	/**
	 * @return The built-in import role.
	 */
	public Role getImportRole() {
		return store.importRole;
	}

	/**
	 * @return The built-in no read group.
	 */
	public AccessGroup getNoReadGroup() {
		return store.noReadGroup;
	}

	/**
	 * @return All groups, omitting the personal groups unless personal views are to be shown.
	 */
	public List<AccessGroup> getVisibleGroups() {
		boolean special = SystemConfigManager.getDefault().showPersonalViews();
		// A concurrent change to the group list aborts the pass. The list is rebuilt from scratch
		// on each attempt, so a partial result is never returned. The loop ends only after a pass
		// runs through without that exception.
		while (true) {
			// Retry as long as we get a modification exception.
			try {
				List<AccessGroup> list = new ArrayList<>();
				for (AccessGroup group : store.getGroups()) {
					if (group.name.endsWith("_personal") && !special) {
						continue;
					}
					list.add(group);
				}
				return list;
			} catch (ConcurrentModificationException e) {
			}
		}
	}

	/**
	 * @param netId
	 *            The user id.
	 * @return The personal group for this user or <code>null</code> if not found.
	 */
	@SuppressWarnings("nls")
	private AccessGroup getPersonalGroup(String netId) {
		String pName = netId + "_personal";
		for (AccessGroup group : store.getGroups()) {
			if (pName.equals(group.name)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Removes those rules from the personal group of the current user whose views are already covered by other groups and assigns all views without
	 * any rule to the orphaned views group. Stores the groups if anything changed.
	 */
	@SuppressWarnings("nls")
	public void adaptPersonalViewAssignment() {
		boolean changed = false;
		// Remove personal rules for units that are also protected by a non-personal group.
		AccessGroup personal = getPersonalGroup(cum.getCurrentUser().netId);
		if (personal != null) {
			for (AccessGroup group : store.getGroups()) {
				if (group.name.endsWith("_personal")) {
					continue;
				}
				for (AccessRule rule : group.rules) {
					if (rule == null) {
						continue;
					}
					// The iterator's remove is used because the personal rule list is changed
					// while it is being walked. The removed rule also loses its back-reference to
					// the group.
					for (Iterator<AccessRule> it = personal.rules.iterator(); it.hasNext();) {
						AccessRule pRule = it.next();
						// Units are compared by identity. Null rules in either group are skipped.
						if (pRule == null || rule.getUnit() != pRule.getUnit()) {
							continue;
						}
						changed = true;
						pRule.group = null;
						it.remove();
					}
				}
			}
		}

		// Create rules for all views not covered by any rule.
		ViewDescriptionsManager tdm = (ViewDescriptionsManager) env.getComponent("ViewsManager");
		// A view counts as covered by a rule in any group, personal ones included. Only views with
		// no rule at all go to the orphaned views group.
		views: for (IViewDescription desc : tdm.getAllViews()) {
			for (AccessGroup group : store.getGroups()) {
				for (AccessRule rule : group.rules) {
					if (rule == null) {
						continue;
					}
					if (rule.getUnit() == desc) {
						continue views;
					}
				}
			}
			createOrphanedViewRule(desc);
			changed = true;
		}
		if (changed) {
			saver.marshalAccessGroups(0);
			// This forces a store on the next commit, although no undoable change was made.
			finalDirty = true;
		}
	}

	/**
	 * Creates a rule for an orphaned view inside the dedicated group.
	 *
	 * @param desc
	 *            The orphaned view description to create the rule for.
	 */
	@SuppressWarnings("nls")
	private void createOrphanedViewRule(IViewDescription desc) {
		// Get or create permission group.
		AccessGroup group = null;
		for (AccessGroup candidate : store.getGroups()) {
			// The orphaned views group is found by name and created only once. Later orphaned
			// views reuse it.
			if (candidate.name.equals("orphaned views")) {
				group = candidate;
				break;
			}
		}
		if (group == null) {
			group = new AccessGroup();
			group.name = "orphaned views";
			store.add(group);
		}

		// Create rule.
		createNewViewRule(desc, group);
	}

	/**
	 * Removes all rules without a protected unit and records them in {@link #orphanedRules}.
	 */
	public void adaptGroups() {
		for (AccessGroup group : store.getGroups()) {
			for (Iterator<AccessRule> it = group.rules.iterator(); it.hasNext();) {
				AccessRule rule = it.next();

				// Removal goes through the iterator so the loop can continue over the same list.
				if (rule.getUnit() == null) {
					it.remove();
					// The report is created lazily and stays null when no rule was removed.
					if (orphanedRules == null) {
						orphanedRules = new StringBuilder();
					}
					orphanedRules.append("\nNo protected unit found for " + rule + " in " + group);

					// Force store on next commit.
					finalDirty = true;
				}
			}
		}
	}

	//---------------------------------------------------- Rule - Protected Unit Assignment ---------------------------------------------//

	/**
	 * @param rule
	 *            The rule to assign.
	 * @param history
	 *            Whether only the unit is set on the rule instead of adding the rule to the unit's protector.
	 */
	public void assignProtectedUnit(AccessRule rule, boolean history) {
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		// Rule type codes match the creators below: 1 is a view, 2 a type, 3 a property. Any other
		// code is ignored.
		switch (rule.type) {
			// With history, a view rule gets its unit only when the view exists. Otherwise the
			// rule goes to the view's protector.
			case AccessRule.VIEWDESC:
				IViewDescription desc = getView(rule.key);
				if (desc != null) {
					if (history) {
						rule.setUnit(desc);
					} else {
						getOrCreateProtector(desc).addRule(rule, false);
					}
				}
				break;

			// With history, the unit is set even when no type is found, which leaves the rule
			// without a unit. Without history, a missing type adds nothing.
			case AccessRule.TYPE:
				TypeDefinition td = mmm.getUserType(rule.key);
				if (history) {
					rule.setUnit(td);
				} else if (td != null) {
					getOrCreateProtector(td).addRule(rule, false);
				}
				break;

			case AccessRule.PROPERTY:
				// The rule key packs the type id above the low 8 bits and the property id into
				// them. For example, key 773 (0x305) gives tKey 3 and pKey 5.
				int tKey = rule.key >> 8;
				int pKey = rule.key & 0xff;
				// A key below 256 carries no type id. The first type that knows the property wins,
				// and the unit is set directly whatever history says.
				if (tKey == 0) {
					// Must find property in any type.
					for (TypeDefinition td2 : mmm.getMetaModel().types) {
						PropertyDefinition pd = td2.getPropDef(rule.key);
						if (pd != null) {
							rule.setUnit(pd);
							break;
						}
					}
				} else {
					TypeDefinition td2 = mmm.getUserType(tKey);
					if (td2 != null) {
						PropertyDefinition pd = td2.getPropDef(pKey);
						if (history) {
							rule.setUnit(pd);
						} else if (pd != null) {
							getOrCreateProtector(pd).addRule(rule, false);
						}
					}
				}
				break;

			default:
		}
	}

	/**
	 * @param id
	 *            The unique view id.
	 * @return The description.
	 */
	public IViewDescription getView(int id) {
		ViewDescriptionsManager tdm = (ViewDescriptionsManager) env.getComponent("ViewsManager");
		return tdm.getViewDescription(id);
	}

	/**
	 * Ensures the type has a protector and adds all matching rules without unit to it.
	 *
	 * @param td
	 *            The type definition to add the protector to.
	 */
	private void assignProtectedType(TypeDefinition td) {
		// The first call gives the type a protector even when no rule matches.
		getOrCreateProtector(td);

		// Add all associated rules.
		for (AccessGroup group : store.getGroups()) {
			for (AccessRule rule : group.rules) {
				if (rule == null) {
					continue;
				}
				// Only rules without a unit yet are attached, so a rule already bound to a unit is
				// never moved.
				if (rule.matches(td) && rule.getUnit() == null) {
					getOrCreateProtector(td).addRule(rule, false);
					rulesDirty.add(rule.deletedProp());
				}
			}
		}
	}

	/**
	 * @param td
	 *            The type.
	 * @return Protector instance.
	 */
	private TypeProtector getOrCreateProtector(TypeDefinition td) {
		// Get existing protector, if any, instead of newly created one.
		TypeProtector protector = (TypeProtector) td.getProtector();
		if (protector == null) {
			protector = new TypeProtector(this, td);
		}
		return protector;
	}

	/**
	 * Ensures the property has a protector and adds all matching rules without unit to it.
	 *
	 * @param pd
	 *            The property definition to add the protector to.
	 */
	private void assignProtectedProperty(PropertyDefinition pd) {
		getOrCreateProtector(pd);

		// Add all associated rules.
		for (AccessGroup group : store.getGroups()) {
			for (AccessRule rule : group.rules) {
				if (rule == null) {
					continue;
				}
				if (rule.matches(pd) && rule.getUnit() == null) {
					getOrCreateProtector(pd).addRule(rule, false);
					rulesDirty.add(rule.deletedProp());
				}
			}
		}
	}

	/**
	 * @param pd
	 *            The property.
	 * @return Protector instance.
	 */
	private PropertyProtector getOrCreateProtector(PropertyDefinition pd) {
		// Get existing protector, if any, instead of newly created one.
		PropertyProtector protector = (PropertyProtector) pd.getProtector();
		if (protector == null) {
			protector = new PropertyProtector(this, pd);
		}
		return protector;
	}

	/**
	 * Ensures the view has a protector and adds all matching rules without unit to it.
	 *
	 * @param desc
	 *            The view description to add the protector to.
	 */
	private void assignProtectedView(IViewDescription desc) {
		if (desc != null) {
			getOrCreateProtector(desc);

			// Add all associated rules.
			for (AccessGroup group : store.getGroups()) {
				for (AccessRule rule : group.rules) {
					if (rule.matches(desc) && rule.getUnit() == null) {
						getOrCreateProtector(desc).addRule(rule, false);
						rulesDirty.add(rule.deletedProp());
					}
				}
			}
		}
	}

	/**
	 * @param desc
	 *            The view.
	 * @return Protector instance.
	 */
	private ViewProtector getOrCreateProtector(IViewDescription desc) {
		// Get existing protector, if any, instead of newly created one.
		ViewProtector protector = (ViewProtector) desc.getProtector();
		if (protector == null) {
			protector = new ViewProtector(this, desc);
		}
		return protector;
	}

	//---------------------------------------------------- Creation of new Rules/Assignments --------------------------------------------//

	/**
	 * Creates and adds a new type rule for this type to the given group.
	 *
	 * @param td
	 *            The unit to protect.
	 * @param group
	 *            The group to add the right to.
	 * @return The new rule.
	 */
	public AccessRule createNewTypeRule(TypeDefinition td, AccessGroup group) {
		AccessRule rule = new AccessRule();
		rule.type = AccessRule.TYPE;
		rule.key = td.id;
		rule.group = group;
		group.rules.add(rule);

		// Assign rule to the type protector that is associated with this type.
		getOrCreateProtector(td).addRule(rule, true);

		// A new rule registers its negated deleted flag. Loaded rules (see assignProtectedType)
		// register the flag itself.
		rulesDirty.add(rule.deletedProp().not());
		return rule;
	}

	/**
	 * Creates and adds a new property rule for this property to the given group.
	 *
	 * @param pd
	 *            The unit to protect.
	 * @param group
	 *            The group to add the right to.
	 * @return The new rule.
	 */
	public AccessRule createNewPropertyRule(PropertyDefinition pd, AccessGroup group) {
		AccessRule rule = new AccessRule();
		rule.type = AccessRule.PROPERTY;
		rule.setPropertyKey(pd.getOwner().id, pd.id);
		rule.group = group;
		group.rules.add(rule);

		// Assign rule to the property protector that is associated with this property.
		getOrCreateProtector(pd).addRule(rule, true);

		rulesDirty.add(rule.deletedProp().not());
		return rule;
	}

	/**
	 * Convenience method adding the rule to the personal group of the current user for the supplied view description.
	 *
	 * @param desc
	 *            see other methods.
	 * @return the rule or <code>null</code> if the view ID is 0.
	 */
	public AccessRule createPersonalViewRule(IViewDescription desc) {
		// A view with id 0 gets no personal rule, and the caller receives null.
		if (desc.getID() == 0) {
			return null;
		}

		String userId = cum.getCurrentUser().netId;
		return createPersonalViewRule(desc, userId);
	}

	/**
	 * Adds the rule to the personal group of the specified user for the supplied view description, creating the group if necessary.
	 *
	 * @param desc
	 *            see other methods.
	 * @param userId
	 *            The net id of the user to add the view to.
	 * @return the new rule or a reference to an already existing rule for this view.
	 */
	@SuppressWarnings("nls")
	public AccessRule createPersonalViewRule(IViewDescription desc, String userId) {
		AccessGroup personal = getPersonalGroup(userId);
		if (personal != null) {
			// Exists already?
			for (AccessRule cand : personal.rules) {
				// Matching by key as well as by unit also finds a loaded rule whose unit is not
				// yet assigned, so no duplicate rule is created for the same view.
				if (cand.type == AccessRule.VIEWDESC && (cand.getUnit() == desc || cand.key == desc.getID())) {
					return cand;
				}
			}
		} else {
			// Create personal group.
			personal = new AccessGroup();
			// The "_personal" suffix must stay in step with getPersonalGroup, getVisibleGroups and
			// adaptPersonalViewAssignment, which all find personal groups by this name.
			personal.name = userId + "_personal";
			store.add(personal);
		}
		AccessRule rule = createNewViewRule(desc, personal);

		rulesDirty.add(rule.deletedProp().not());
		return rule;
	}

	/**
	 * Creates and adds a new view rule for this view to the given group.
	 *
	 * @param desc
	 *            The unit to protect.
	 * @param group
	 *            The group to add the view to.
	 * @return The new rule.
	 */
	public AccessRule createNewViewRule(IViewDescription desc, AccessGroup group) {
		AccessRule rule = new AccessRule();
		rule.type = AccessRule.VIEWDESC;
		rule.key = desc.getID();
		group.rules.add(rule);
		rule.group = group;

		// Assign rule to the view protector that is associated with this view.
		getOrCreateProtector(desc).addRule(rule, true);

		return rule;
	}

	//----------------------------------------------------- Type & Property Check Listeners ---------------------------------------------//

	/**
	 * Types whose property list is already observed by {@link #propertyListener}.
	 */
	private Set<TypeDefinition> observedTypes = new HashSet<>();

	/**
	 * Assigns protectors and rules to added properties.
	 */
	private ListChangeListener<PropertyDefinition> propertyListener = c -> {
		while (c.next()) {
			for (PropertyDefinition pd : c.getAddedSubList()) {
				assignProtectedProperty(pd);
			}
		}
	};

	/**
	 * Assigns protectors and rules to added types and starts observing their properties.
	 */
	private ListChangeListener<TypeDefinition> typeListener = c -> {
		while (c.next()) {
			for (TypeDefinition td : c.getAddedSubList()) {
				assignProtectedType(td);
				// The set ensures the property listener is attached to a type's property list only
				// once, even if the type is added again.
				if (observedTypes.add(td)) { // Returns true if set has changed.
					BindUtils.addAndRunListener(td.propDefs, propertyListener);
				}
			}
		}
	};

	/**
	 * Assigns protectors and rules to added views.
	 */
	private SetChangeListener<IViewDescription> viewListener = c -> assignProtectedView(c.getElementAdded());

	/**
	 * Hooks all necessary listeners.
	 */
	@SuppressWarnings("deprecation")
	private void hookListeners() {
		// Initialize current user as soon as the access control data is loaded.
		if (loader != null) {
			loader.dataLoaded.addListener((InvalidationListener) o -> {
				try {
					cum.initCurrentUser();
				} catch (Exception e) {
					// Failing to set up the current user after loading ends the application.
					StartUpManager.getDefault().emergencyExit(e);
				}
			});
		}

		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		if (mmm != null) {
			mmm.getMetaModel().types.addListener(typeListener);
		}

		ViewDescriptionsManager vMgr = (ViewDescriptionsManager) env.getComponent("ViewsManager");
		if (vMgr != null) {
			vMgr.allViews.addListener(viewListener);
			vMgr.sectionsLoaded.addListener(o -> {
				o.remove(); // listen to that exactly once
				if (AccessControlObservables.isMultiUserMode()) {
					adaptPersonalViewAssignment();
				}
			});
			vMgr.viewCreated.addListener(o -> {
				if (AccessControlObservables.isMultiUserMode()) {
					IViewDescription desc = o.getData();
					createPersonalViewRule(desc);
				}
			});
		}

		// Code 1 means the current user holds the admin role. Code 2 is refused for guests and for
		// users flagged noPersonal. Any other code is refused.
		AccessControlObservables.puChecker = (pu, type) -> {
			switch (type) {
				case AccessControlObservables.CAN_BE_ADMIN:
					return cum.getCurrentUser().roles.contains(getAdminRole());

				case AccessControlObservables.IS_REGISTERED_USER:
					if (cum.isGuest() || cum.getCurrentUser().noPersonal) {
						return false;
					}
					return true;

				default:
					return false;
			}
		};
		AccessControlObservables.pathChecker = op -> {
			boolean doit = checkSegments((IOperand) op);
			// The per-thread guard is cleared after each top-level check only, never inside
			// checkSegments. Clearing it inside would break cycle detection.
			alreadyChecking.clear(Thread.currentThread());
			return doit;
		};
	}

	/**
	 * Variables already being checked per thread, to prevent endless recursion for cyclic references.
	 */
	private MapOfSets<Thread, VariableDefinition> alreadyChecking = new MapOfSets<>();

	/**
	 * Checks an operand chain including filters, sub operands and variable paths for read access.
	 *
	 * @param segment
	 *            The segment to analyze.
	 * @return <code>true</code> if all types and properties in the chain are readable.
	 */
	private boolean checkSegments(IOperand segment) {

		// A null operand, such as a missing filter condition, counts as readable.
		for (; segment != null; segment = segment.getNextSegment()) {
			if (segment instanceof IFilterFunction) {
				// Check the conditions of all filter groups of the function's category.
				ParametricFiltersManager fMgr = (ParametricFiltersManager) env.getComponent("ParametricFiltersManager");

				for (NamedFilterGroup group : fMgr.filters.get(((IFilterFunction) segment).getCategory())) {
					// Null entries in the filter category are skipped rather than vetoing.
					if (group == null) {
						continue;
					}
					IOperand condition = group.getFilterCondition(((IFilterFunction) segment).getBaseType());
					if (!checkSegments(condition)) {
						return false; // Vetoed.
					}
				}

			} else if (segment instanceof MultiOperand) {
				for (IOperand op : ((MultiOperand) segment).operands) {
					if (!checkSegments(op)) {
						return false;
					}
				}

			} else if (segment instanceof NavigationSegment) {
				VariableDefinition var = ((NavigationSegment) segment).var;
				if (var != null) {
					// Stop on variables already being checked.
					Set<VariableDefinition> set = alreadyChecking.getList(Thread.currentThread());
					if (set.contains(var)) {
						// A variable already seen during this top-level check ends the current
						// chain with true. This stops cyclic variable paths from recursing
						// forever. The set is never pruned during a check, so any earlier visit
						// counts, not only enclosing ones.
						return true;
					}
					set.add(((NavigationSegment) segment).var);

					if (!checkSegments(((NavigationSegment) segment).var.getCorrectPath())) {
						return false;
					}
				} else {
					// Type segments are checked against the type's protector, others against the
					// property definition. A segment with neither passes.
					IProtectedUnit pu = segment.isTypeSegment() ? segment.getSegmentType() : segment.getSegmentPropDef();
					if (pu != null && !pu.getProtector().isReadEnabled()) {
						return false;
					}
				}
			}
			// Every segment's own filter is checked too, after the kind-specific check, whatever
			// kind the segment is.
			SegmentFilter filter = segment.getFilter();
			if (filter != null && !checkSegments(filter.condition)) {
				return false;
			}
		}
		return true;
	}
}
