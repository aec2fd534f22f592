package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.IImageNames;
import de.evbenia.model.ui.transactions.IMMTransaction;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

/**
 * Necessary UI facades are managed by {@link MMEditorController}. It is possible to in- and exclude elements 
 * from the visual representation via a filter.
 */
public class MMEditorController extends UndoManager implements IImageNames, IElementManager {

	/**
	 * Rebuild the type and relation facades from the meta-model before querying them; both lists
	 * start empty.
	 */
	public final Environment env;
	public MetaModelManager mmm;
	public VariablesManager vmgr;
		
	private boolean isActive;

	/** List of all displayed entity types**/
	public final TransactionalList<TypeFacade> allTypes = new TransactionalList<>();
	public TransactionalList<TypeFacade> visibleTypes = new TransactionalList<>();
	
	/** List of all displayed relations**/
	private TransactionalList<RelationFacade> relations = new TransactionalList<>();
	public TransactionalList<RelationFacade> visibleRelations = new TransactionalList<>();
		
	public final BooleanProperty editEnabled = new SimpleBooleanProperty();
	
	public boolean keepActive;

	private ChangeListener<Boolean> adminListener;

	private ListRefreshHelper<TypeDefinition,TypeFacade> typeRefresher = new ListRefreshHelper<TypeDefinition,TypeFacade>() {
		@Override
		public TypeFacade createNewFacade(TypeDefinition object) {
			return new TypeFacade(MMEditorController.this, object);
		}		
	};
	
	public MMEditorController()
	{
		// Keeps centerOfBoundingBox bound to the location of every visible type, so the center is
		// recomputed when a visible type moves or the visible set changes.
		visibleTypes.addListener((ListChangeListener<TypeFacade>)c -> {
			while (c.next()) {
				for (TypeFacade type : c.getRemoved()) {
					centerOfBoundingBox.unbind(type.loc);
				}
				for (TypeFacade type : c.getAddedSubList()) {
					centerOfBoundingBox.bind(type.loc);
				}
			}
			centerOfBoundingBox.invalidate();
		});
		
		env = StartUpManager.getDefault().getEnv();
		if(env != null)
		{
			mmm = (MetaModelManager)env.getComponent("MetaModelManager");
			vmgr = (VariablesManager)env.getComponent("VariablesManager");
		}
		
		// Must run after mmm is looked up, because the listener is registered on
		// mmm.updateTrigger.
		if (mmm != null) {
			hookListeners();
		}
		
		// Both lists are derived from the backing lists by filter: types flagged dontShow and
		// protected relations are never visible.
		ListBinding.bind(allTypes,visibleTypes,type -> {return !type.dontShow;});
		ListBinding.bind(relations, visibleRelations, rel -> { return !rel.isProtected(); } );
	}
	
	/**
	 * The controller acts as its own undo manager.
	 */
	@Override
	public UndoManager getUndoManager() {
		return this;
	}

	public TypeFacade getTypeFacade(TypeDefinition td)
	{
		for (TypeFacade type:allTypes) {
			// Matches by identity of the definition, not by equality.
			if (type.td == td) {
				return type;
			}
		}
		return null;
	}
	
	public TypeFacade getTypeFacade(String name)
	{
		for (TypeFacade type:allTypes) {
			// The name lookup ignores case and returns the first match in allTypes.
			if (type.td.getName().toLowerCase().equals(name.toLowerCase())) {
				return type;
			}
		}
		return null;
	}
	
	public List<II18nMsg> getTypeLabels()
	{
		List<String> labels = new ArrayList<>();
		List<II18nMsg> labelMsgs = new ArrayList<>();
		for (TypeFacade type : visibleTypes) {
			labels.add(type.getName());
		}
		Collections.sort(labels);
		// The blank entry is inserted after sorting, so it always stays first.
		labels.add(0,"");
		for (String txt : labels) {
			labelMsgs.add(new I18NWrapper(txt));
		}
		return labelMsgs;
	}
	
	List<RelationFacade> getAllRelations()
	{
		List<RelationFacade> all = new ArrayList<>();
		// The relation list may change while it is read; on ConcurrentModificationException the
		// partial result is dropped and the walk restarts. Composite facades are flattened into
		// their members.
		var relLoop = false;
		do {
			try {
				for (RelationFacade rel:relations) {
					if (rel instanceof RelationCompositeFacade) {
						for (RelationFacade member : ((RelationCompositeFacade)rel).members.getElementsWithoutNew()) {
							all.add(member);
						}
					} else {
						all.add(rel);
					}
				}
				relLoop = true;
			} catch (ConcurrentModificationException e) {
				all.clear();
				relLoop = false;
			}
		} while (!relLoop);
		
		return all;
	}

	public boolean isEditEnabled()
	{
		return editEnabled.get();
	}
	
	@Override
	public boolean isAllowed(CommandType cmd, JobContext ctx)
	{	
		// While editing is disabled, meta-model transactions, SetValueJob and DeleteElementJob,
		// including their subclasses, are refused; every other command is allowed.
		if (!isEditEnabled() && 
				((IMMTransaction.class.isAssignableFrom(cmd.clazz)) || (SetValueJob.class.isAssignableFrom(cmd.clazz) || DeleteElementJob.class.isAssignableFrom(cmd.clazz)))) {
			return false;
		}
		return true;
	}

	public boolean isActive()
	{
		return isActive;
	}
	
	/**
	 * Activates the {@link MMEditorController} and the according UI facades. <code>showMsg</code> may be used to give users an explanation.
	 * 
	 * @param toBeActive	whether the editor becomes active
	 * @param showMsg		whether a multi-user message may be shown
	 */
	public void setActive(boolean toBeActive, boolean showMsg)
	{
		// keepActive blocks only deactivation; activation always proceeds.
		if (!toBeActive && keepActive) {
			return;
		}
		
		isActive = toBeActive;
		if (toBeActive) {
			checkEditEnabled(showMsg);
		} else {
			// analyseMMChanges is reached only when undo transactions exist. Deactivation releases
			// editing only if nothing is pending; otherwise the undo list is kept.
			if ((!hasUndoTransactions() || !analyseMMChanges())) {
				clearUndoList();
				ExecutionEngine.runInNewThread(() -> {
					AccessControlObservables.editingMMFinished.changed();	
				});
			}
		}
	}
	
	/**
	 * Forces the MM-editor  to check whether changes on the MM can be performed.
	 * @param showMsg whether a multi-user message may be shown
	 */
	public void checkEditEnabled(boolean showMsg)
	{
		 // Editing stays disabled until the asynchronous check below grants it.
		 editEnabled.set(false);
		 ExecutionEngine.runInNewThread(() -> 
		 {
			 synchronized (editEnabled) {
			 if (adminListener != null) {
				 AccessControlObservables.isAdministrator.removeListener(adminListener);
			 }
			 // The listener runs at once and again on every change of administrator status, so
			 // rights are re-evaluated when that status changes.
			 adminListener = (observable,oldValue,isAdmin) -> 
			 {
				var enabled = false;
				 if(isActive && isAdmin)
				 {
					// lock meta-model and check for multi-user access
					var isMultipleUsers = AccessControlObservables.multipleUsersChecker.changed();
					// An unknown multi-user state counts as several users, and editing stays
					// disabled.
					if(isMultipleUsers == null || isMultipleUsers)
					{
						if (showMsg) {
							Logger.showMessage(I18NKeys.multiUser);
						}
					}
					else
					{
						enabled = AccessControlObservables.aboutToEditMM.changed();
					}
				 }
				 else if (!isAdmin) {
					ExecutionEngine.runInNewThread(() -> 
					{
						AccessControlObservables.editingMMFinished.changed();
					});
				}
				 
				 editEnabled.set(enabled);
			};
			 BindUtils.addAndRunListener(AccessControlObservables.isAdministrator, adminListener);
			 }
		 });
	}
	
	public boolean checkMultiUser()
	{
		var isMultipleUsers = AccessControlObservables.multipleUsersChecker.changed();
		// Here, unlike checkEditEnabled, an unknown multi-user state counts as a single user.
		if(isMultipleUsers != null && isMultipleUsers)
		{
			Logger.showMessage(I18NKeys.multiUser);
		}
		return isMultipleUsers != null && isMultipleUsers;
	}
	
	/**
	 * Synchronizes the type and relation facades with the meta-model.
	 */
	public void refresh()
	{
		if (mmm != null) {
			// Refreshes allTypes itself: each new facade's name is adapted against the facades
			// added before it, so a stored "Order_#2" stays "Order_#2" next to "Order".
			typeRefresher.refresh(mmm.getMetaModel().types, allTypes);
		}
		refreshRelations();
	}
	
	/**
	 * Calculates current bounding box of the entity types visualization. 
	 * @return the bounding box of all visible types
	 */
	public Rectangle getBoundingBox()
	{
		// With no visible types the default Rectangle is returned. Each type adds only a
		// default-sized rectangle at its location, so the box spans locations, not type sizes.
		Rectangle box = new Rectangle();
		var it = visibleTypes.iterator();
		if (it.hasNext()) {
			TypeFacade facade = it.next();
			box.setLocation(facade.getLocationInt());
		} 
		while (it.hasNext()) {
			TypeFacade facade = it.next();
			Rectangle box1 = new Rectangle();
			box1.setLocation(facade.getLocationInt());
			box.union(box1);
		}
		return box;
	}
	
	/**
	 * Recomputed lazily; the visibleTypes listener in the constructor invalidates it.
	 */
	public final ObjectBinding<Point> centerOfBoundingBox = new ObjectBinding<>(() -> getBoundingBox().getCenter());
	/**
	 * Calculates current center point of the entity types visualization. 
	 * @return the center of the bounding box
	 */
	public Point getCenterOfBoundingBox()
	{
		return centerOfBoundingBox.get();
	}

	public RelationFacade getRelation(TypeFacade type1, TypeFacade type2)
	{
		for (RelationFacade rel:relations) {
			// Direction is ignored; the first facade joining the two types wins, which may be a
			// composite.
			if ((rel.end1 == type1 && rel.end2 == type2) || (rel.end1 == type2 && rel.end2 == type1)) {
				return rel;
			}
		}
		return null;
	}
	
	public void registerRelation(RelationFacade rel)
	{
		relations.add(rel);
	}

	/**
	 * Ensures consistency between the {@link #relations} and the relations defined in the {@link #mmm meta-model}.   
	 */
	private void refreshRelations()
	{
		// Snapshot of the previous facades, taken before relations is cleared, so existing facades
		// can be reused with their state.
		List<RelationFacade> temp = new ArrayList<>();		
		temp.addAll(getAllRelations());
		
		synchronized (allTypes) {
			relations.startTransaction();
			relations.clear();
			for (TypeFacade type:allTypes) 
			{
				// Types without a definition, hidden types and deleted types get no relation
				// facades.
				if (type.td == null || type.dontShow || type.isDeleted()) {
					continue;
				} else {
					l1:
					for (PropertyDefinition pd : type.td.getRelations()) 
					{
						// check, whether an equivalent facade already exists
						RelationFacade rel = null;
						// A property already used as either side of a facade is skipped, so the
						// reverse end of a bidirectional relation creates no second facade.
						for (RelationFacade candidate : relations) {
							if (candidate.getPd1() == pd || candidate.getPd2() == pd) {
								continue l1;
							}
						}
						
						// element is new
						if (pd.getOwner() == pd.getType()) {
							// type==owner
							PropertyDefinition pd2 = pd.reverse;
							type.prntChld = pd2 == null || pd.isToMany() != pd2.isToMany() ? RelationFacade.TO_ONE : RelationFacade.TO_MANY;
						} else {
							// reuse a previous facade for this property, if any
							rel = null;
							for (RelationFacade candidate : temp) {
								if (candidate.getPd1() == pd || candidate.getPd2() == pd) {
									rel = candidate;
									// Removed from the snapshot, so a previous facade is reused at
									// most once.
									temp.remove(rel);
									break;
								}
							}
							
							for (RelationFacade candidate : relations) {
								// A further relation between the same two types, in either
								// direction, is merged into a composite.
								if ((candidate.end1.td == pd.getOwner() && candidate.end2.td == pd.getType()) ||
									(candidate.end1.td == pd.getType() && candidate.end2.td == pd.getOwner())	
								) {
									// composite
									createCompositeFacade(candidate,pd);
									continue l1;
								}
							}
						
							if (rel == null) {
								rel = new RelationFacade(this);
							}
							
							// A facade whose initialization fails is dropped, even a reused one.
							if(rel.initialize(pd))
								relations.add(rel);
						}
					} // for pds
					} // valid type facade
				} // for types
				relations.commitTransaction();
			} // sync
	}

	/**
	 * Called when a {@link RelationCompositeFacade} has to be created based on the given <code>other</code> relation.
	 * @param other		the existing relation between the same types
	 * @param pd		the property definition of the additional relation
	 */
	private void createCompositeFacade(RelationFacade other, PropertyDefinition pd)
	{
		RelationFacade rel = new RelationFacade(this);
		rel.initialize(pd);
		// Reversed so the new member runs in the same direction as the existing relation.
		if (other.end1.td == pd.getType())
			rel.reverse();

		RelationCompositeFacade wrapper = null;
		if (other instanceof RelationCompositeFacade) {
			wrapper = (RelationCompositeFacade)other;
			wrapper.members.add(rel);
		} else {
			// create a wrapper facade
			wrapper = new RelationCompositeFacade(this);
			wrapper.end1 = other.end1;
			wrapper.end2 = other.end2;
			wrapper.members.add(other);
			wrapper.members.add(rel);
			// The wrapper takes over the ends of the existing relation and replaces it in the
			// list.
			relations.remove(other);
			relations.add(wrapper);
		}
	}
	
	/**
	 * Creates proper entity type name, based on the given <code>name</code>.
	 * 
	 * @param name			input name
	 * @param target		may be <code>null</code>
	 * @return a type name not used by any other type
	 */
	public String adaptTypeName(String name, TypeFacade target)
	{
		// Example: "Order_#3" loses its suffix. If "Order" exists, the result is "Order_#2". A
		// suffix that is not a number, as in "A_#b", is kept, with the marker removed: "Ab".
		name = MetaModelManager.adaptName(name);
		name = StringUtil.firstUpperCase(name);
		int pos = name.lastIndexOf("_#");
		int appendix = -1;
		if (pos >= 0) {
			try {
				appendix = Integer.parseInt(name.substring(pos+"_#".length()));
				name = name.substring(0,pos).trim();
			} catch (NumberFormatException e) {
				// suffix is no number, thus, a valid part of the given name
			}
		}
		
		name = name.replaceAll("_#", "");
		if (appendix >= 0) {
			name+="_#"+appendix;
		}
		
		// remove suffix
		pos = name.indexOf("_#");
		// Cuts from the first "_#" on, so a numeric suffix never survives; numbering always
		// restarts from the bare name.
		if (pos >= 0) {
			name = name.substring(0,pos);
		}
		
		name = name.trim();
		int count = 1;
		String sName = name;
		List<String> names = new ArrayList<>();
		for (TypeFacade type:allTypes) {
			// The renamed type is excluded, so it may keep its current name.
			if (type != target) {
				names.add(type.getName());
			}
		}
		do {
			// The first try is the bare name, then "_#2", "_#3" and so on. The comparison is
			// case-sensitive.
			name = sName+(count>1?"_#"+count:"");
			count++;
		} while (names.contains(name));
		return name;
	}

	/**
	 * Creates a proper property name based on the given <code>name</code>. Names of all types, of the properties of
	 * <code>base</code> and of the relations attached to <code>base</code> are taken into account.
	 * 
	 * @param name				input name
	 * @param base				the type owning the property
	 * @param target			the property facade, which has to be renamed; may be <code>null</code>.
	 * @return a property name not used yet
	 */
	public String adaptPropertyName(String name, TypeFacade base, PropertyFacade target)
	{
		// Unlike type names, the first letter is not upper-cased.
		name = MetaModelManager.adaptName(name);
		int pos = name.lastIndexOf("_#");
		int appendix = -1;
		if (pos >= 0) {
			try {
				appendix = Integer.parseInt(name.substring(pos+"_#".length())); 
				name = name.substring(0,pos).trim();
			} catch (NumberFormatException e) {
				// suffix is no number, thus, a valid part of the given name
			}
		}

		name = name.replaceAll("_#", "");
		if (appendix >= 0) {
			name+="_#"+appendix;
		}
		
		pos = name.indexOf("_#");
		if (pos >= 0) {
			name = name.substring(0,pos);
		}
		
		name = name.trim();
		int count = 1;
		String sName = name;
		List<String> names = new ArrayList<>();
		// All type names are reserved, including the name of base itself.
		for (TypeFacade type:allTypes) {
				names.add(type.getName());
		}
		for (PropertyFacade prop:base.getPropertiesAndCPaths()) {
			if (prop != target) {
				names.add(prop.getName());
			}
		}
		for (RelationFacade rel:getAllRelations()) {
			if (rel.end1 == base) {
				names.add(rel.name1Prop.get());
			}
			if (rel.end2 == base) {
				names.add(rel.name2Prop.get());
			}
		}
		do {
			name = sName+(count>1?"_#"+count:"");
			count++;
		} while (names.contains(name));
		return name;
	}
	
	/**
	 * Creates a proper name based on the given <code>name</code>; <code>rel</code> is taken into account for name parts, but 
	 * not an exact name equality. <code>type</code> contains information about the base facade. 
	 *  
	 * @param name				input name
	 * @param rel				the relation to be renamed; may be <code>null</code>.
	 * @param type				the base element for existing names
	 * @return a relation name not used yet
	 */
	public String adaptRelationName(String name, RelationFacade rel, TypeFacade type)
	{
		name = MetaModelManager.adaptName(name);
		int pos = name.lastIndexOf("_#");
		int appendix = -1;
		if (pos >= 0) {
			try {
				appendix = Integer.parseInt(name.substring(pos+"_#".length()));
				name = name.substring(0,pos).trim();
			} catch (NumberFormatException e) {
				// suffix is no number, thus, a valid part of the given name
			}
		}
		
		name = name.replaceAll("_#", "");
		if (appendix >= 0) {
			name+="_#"+appendix;
		}
		
		// remove suffix
		pos = name.indexOf("_#");
		if (pos >= 0) {
			name = name.substring(0,pos);
		}
		
		name = name.trim();
		int count = 1;
		String sName = name;
		List<String> names = new ArrayList<>();
		for (TypeFacade type2 : allTypes) {
			names.add(type2.getName());
		}
		// All properties of type are reserved; only the relation being renamed is excluded.
		for (PropertyFacade prop : type.getPropertiesAndCPaths()) {
			names.add(prop.getName());
		}
		for (RelationFacade rel2 : getAllRelations()) {
			if (rel2 != rel) {
				if (rel2.end1 == type) {
					names.add(rel2.name1Prop.get());
				}
				if (rel2.end2 == type) {
					names.add(rel2.name2Prop.get());
				}
			}
		}
		do {
			name = sName+(count>1?"_#"+count:"");
			count++;
		} while (names.contains(name));
		return name;
	}
	
	public void activateAllRules()
	{
	}
	
	public void updatePaths()
	{
	}

	private MetaModelModifier modifier;
	private Task implementTask;
	
	private void hookListeners()
	{
		// Waits for a running implementation, so two implementations never overlap.
		mmm.updateTrigger.addListener(v -> {
			// the meta-model was updated: wait for a running implementation and apply pending changes
			if (implementTask != null) {
				ExecutionEngine.join(implementTask);
			}
			implementChanges(null);
			
			if (!isActive) {
				ExecutionEngine.runInNewThread(() -> {
					AccessControlObservables.editingMMFinished.changed();	
				});
			}
		});
	}
	
	/**
	 * Analyses the pending {@link MMHistoryDataRecord meta-model changes}.
	 * 
	 * @return <code>true</code>, if there are changes to be implemented
	 */
	public boolean analyseMMChanges()
	{
		// Runs on every call, even when a modifier from an earlier analysis is reused.
		for (TypeFacade facade:allTypes) {
			facade.aboutToImplementChanges();
		}
		
		// A pending modifier counts as pending changes without a new analysis; implementChanges
		// clears it, and cleanup when the changes are not applied.
		if (modifier != null) {
			return true;
		}
		
		modifier = new MetaModelModifier(this);
		boolean doit =  modifier.analyseMMChanges();
		if (!doit) {
			modifier = null;
		}
		return doit;
	}
	
	public void implementChanges(Task task)
	{
		if (analyseMMChanges()) {
			List<MMHistoryDataRecord> records = modifier.implementChanges(task);
			// Nothing is saved and finalDirty stays unchanged when the modifier yields no records.
			if (!records.isEmpty()) {
				mmm.saveChanges(records);
				mmm.finalDirty = true;
			}
			modifier = null;
		}
	}
	
	public void opened()
	{
		// The meta-model counts as dirty exactly while the undo list is non-empty.
		mmm.dirty.bind(undoList.notEmpty());
	}
	
	public boolean cleanup()
	{
		// Skips confirmation, waiting and rollback entirely.
		if (dontSaveOnClose) {
			return true;
		}
		
		if (implementTask != null) {
			ExecutionEngine.join(implementTask); // wait for a running implementation task
		}
		
		if (hasUndoTransactions()) {
			Message confirm = Message.createConfirmMessage(I18NKeys.confirmMMChanges);
			confirm.noText = I18NKeys.denyMMChanges;
			confirm.canCancel = true;
			// Without pending changes no confirmation is shown and shallSave is false, so the undo
			// list is rolled back.
			boolean shallSave =  (analyseMMChanges() && Logger.logMessage(confirm));
			if (confirm.canceled) {
				// Cancelling is the only path that returns false and keeps the editor open.
				modifier = null;
				return false;
			}
			if (shallSave) {
				// Runs asynchronously; cleanup returns before the changes are written. The task
				// clears implementTask itself, and later joins wait on it.
				implementTask = new Task(I18NKeys.implementChangesTask, true) {
					@Override
					public void execute() {
						implementChanges(this);
						implementTask = null;
					}						
				};
				ExecutionEngine.runInNewThread(implementTask);
			} else {
				rollBackAll();
				modifier = null;
			}
		}
		return true;
	}

	public boolean dontSaveOnClose;

}
