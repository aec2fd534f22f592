package de.evbenia.forms.process;

import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.forms.entities.FormDescription;
import de.evbenia.forms.history.ReportHistoryAnalyser;
import de.evbenia.forms.persistence.FormDescriptionSaver;
import de.evbenia.forms.persistence.FormDescriptionsLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.tableview.I18NKeys;
import de.evbenia.tableview.entities.IViewDescription;
import de.evbenia.tableview.process.IDescriptionsManager;
import de.evbenia.tableview.process.TableDescriptionChangeEvent;
import de.evbenia.tableview.process.TableDescriptionChangeEventKey;
import de.evbenia.tableview.process.TableDescriptionsManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to form and report descriptions stored in a repository.
 */
public class FormDescriptionsManager implements IApplicationComponent, IDescriptionsManager, IViewExplorerEvents {
	
	
	/** type identifying report descriptions for undo management. */
	public static final int VIEW_TYPE = 2;
	
	public TableDescriptionsManager tMgr;
	
	/** form descriptions loader. */
	public FormDescriptionsLoader loader;
	/** form descriptions saver. */
	public FormDescriptionSaver saver;
	
	/** id */
	public String getId() {
		return "FormsManager";
	}
	
	/** priority level in application startup */
	public double getPriorityLevel() {
		return 6.5;
	}
	
	/**
	 * Initializes the component. 
	 * 
	 * @see IDescriptionsManager
	 */
	public void initialize(Environment env) {
		// Loader, saver, analyzer and the registration are only set up when a repository persistor
		// exists. Without one, load does nothing, while copyFormDescription and
		// persistFormDescriptions need the saver and loader set.
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		
		tMgr = (TableDescriptionsManager) env.getComponent("ViewsManager");
		
		if(pers != null) {
			pers.registerDataLoader(loader = new FormDescriptionsLoader(this,tMgr));
			pers.registerDataSaver(saver = new FormDescriptionSaver(this));
			analyzer = new ReportHistoryAnalyser(tMgr);
			tMgr.registerOtherViewManager(this);
		}
	}

	@Override
	public void start() {}
	@Override
	public void dispose() {}
	
	/**
	 * Populates the FormDescription argument.
	 * 
	 * @param desc
	 * 		FormDescription to fill from backend storage
	 */
	public void load(FormDescription desc) {
		if(loader != null) {
			loader.fillFormDescription(desc);
		}
	}
	
	/**
	 * Creates a new FormDescription from identification and name. The configuration gets inserted at the given
	 * position of the section.
	 * 
	 * @param id
	 * 	 unique id of the configuration
	 * @param section
	 * 	 name of section containing the configuration
	 * @param pos
	 *   position of the report description
	 * @param name
	 * 	 original name of the configuration
	 * @return
	 * 	 newly create FormDescription
	 */
	public FormDescription newFormDescriptionFromCR(int id, String section, int pos, String name) {
		FormDescription desc = new FormDescription();
		desc.id = id;
		desc.name = name;
		desc.state = 2;
		
		// pos must lie between 0 and the list size. Unlike newFormDescription, this records no
		// undo event.
		List<IViewDescription> list = tMgr.explorerEntries.getList(section);
		list.add(pos, desc);
		
		Notifier.notify(UPDATED,desc);
		
		return desc;
	}
	
	/**
	 * Moves all form descriptions from the dirty set of the table view manager to the dirty set of this manager.
	 */
	public void commitDirtyElements() {
		// Ids are assigned before the form descriptions move to this manager's set.
		tMgr.assignIds();
		if(tMgr.dirties != null) {
			//move all form descriptions to this manager's list
			Iterator<IViewDescription> it = tMgr.dirties.iterator();
			// Removal goes through the iterator so the set can change during iteration. Entries
			// that are not form descriptions stay with the table view manager.
			while(it.hasNext()) {
				IViewDescription desc = it.next();
				if(desc instanceof FormDescription) {
					dirties.add((FormDescription) desc);
					it.remove();
				}
			}
		}
	}
	
	public final Set<FormDescription> dirties = new HashSet<FormDescription>();
	
	/**
	 * returns true, if there are dirty elements or report undo managers with undo transactions.	
	 */
	public boolean isDirty() {
		boolean dirty = !dirties.isEmpty();
		// There is no early exit. Any report undo manager holding undo transactions marks the
		// manager dirty, as do pending dirty elements.
		for(UndoManager mgr : tMgr.viewUndoMgrs) {
			if(mgr.getType() == VIEW_TYPE) {
				dirty |= mgr.hasUndoTransactions();
			}
		}
		return dirty;
	}
	
	/**
	 * Clears all dirty elements and clears and removes all report undo managers.
	 */
	public void clearDirty() {
		dirties.clear();
		// Only report undo managers are cleared and removed. Undo managers of other types stay
		// registered.
		for(Iterator<UndoManager> it = tMgr.viewUndoMgrs.iterator(); it.hasNext();) {
			UndoManager mgr = it.next();
			if(mgr.getType() == VIEW_TYPE) {
				mgr.clearUndoList();
				it.remove();
			}
		}
	}

	
	public boolean finalDirty;
	/**
	 * Saves all form descriptions passed in the set argument. 
	 * 
	 * @param affectedViews
	 * 	 set affected by save operation
	 */
	public void persistFormDescriptions(Set<FormDescription> affectedViews) {
		for(FormDescription desc : affectedViews)
			saver.persistFormDescription(desc);
		// The flag is set even when the set is empty.
		finalDirty = true;
	}
	
	/**
	 * Register undo listener.
	 * 
	 * @param undoMgr
	 * 	 the undo manager to register
	 */
	public void registerViewUndoListener(UndoManager undoMgr) {
		tMgr.viewUndoMgrs.add(undoMgr);
	}

	/**
	 * Unregister undo listener.
	 * 
	 * @param undoMgr
	 * 	 the undo manager to unregister
	 */
	public void unregisterViewUndoListener(UndoManager undoMgr) {
		tMgr.viewUndoMgrs.remove(undoMgr);
	}
	
	/**
	 * Returns a map of all form descriptions (id, form description).
	 * 
	 * @return
	 * 	 map of form descriptions
	 */
	public Map<Integer,FormDescription> getAllFormDescriptions() {
		Map<Integer,FormDescription> map = new HashMap<Integer,FormDescription>();
		for(IViewDescription desc : tMgr.explorerEntries.getAllElements()) {
			if(desc instanceof FormDescription) {
				// If two descriptions share an id, the later one replaces the earlier in the map.
				map.put(desc.getID(), (FormDescription) desc);
			}
		}
		return map;
	}
	
	@Override
	public FormDescription newFormDescription(String section) {
		return newFormDescription(section,true);
	}
	
	@Override
	public FormDescription newImportedFormDescription(String section, IViewDescription ref) {
		// With a reference, the import goes directly behind it. isNew false leaves the name unset
		// and skips fireModified.
		FormDescription desc = ref != null ? newFormDescription(ref, false) : newFormDescription(section, false);
		tMgr.registerImportedView(desc);	
		return desc;
	}
	
	private FormDescription newFormDescription(String section, boolean isNew) {
		boolean addEnd = false;
		
		// The cover event opens the transaction. The nested events commit into it, and
		// commitTransaction below closes it, so one undo step reverts the whole creation.
		FormDescriptionChangeEvent event = new FormDescriptionChangeEvent(FormDescriptionChangeEventKey.newReportDescriptionCover,this);
		tMgr.undoMgr.addTransaction(event);
	
		// Without a section, a default section is created when there are no entries yet, or the
		// last visible section is used. The description is then appended at the end. A given
		// section gets the description at the top.
		if(section == null) {
			if(tMgr.explorerEntries.isEmpty()) {
				section = I18NMessages.getMessage(I18NKeys.defltSectionName);
				if(tMgr.newSection(section) == null)
					return null;
			} else {
				section = tMgr.getLastVisibleSection();
			}
			addEnd = true;
		}

		FormDescription desc = new FormDescription();
		if(isNew)
			desc.name = I18NMessages.getMessage(de.evbenia.forms.I18NKeys.newReportName);
		// The cover event is created before the description exists, so its desc is attached here.
		// getMsg needs it to read the name.
		event.desc = desc;
		desc.state = 2;

		tMgr.undoMgr.addAndCommitTransaction (
				new FormDescriptionChangeEvent(FormDescriptionChangeEventKey.newReportDescription, this, section, desc)
				);

		// The insertion and its move event happen under one lock on explorerEntries, so the
		// recorded index matches the list. For example, appending to a section of three entries
		// records a move from -1, meaning not yet listed, to index 3, and from no section to
		// section.
		synchronized(tMgr.explorerEntries) {
			List<IViewDescription> list = tMgr.explorerEntries.getList(section);
			if(addEnd)
				list.add(desc);
			else
				list.add(0, desc);
			
			tMgr.undoMgr.addAndCommitTransaction (
					new TableDescriptionChangeEvent(TableDescriptionChangeEventKey.moveDescription, tMgr, desc, -1, addEnd ? list.size() - 1 : 0, new String[]{null,section})
					);
		}
						
		tMgr.undoMgr.commitTransaction();
		
		// Ids are assigned after the transaction is committed, so the new description gets its id
		// before listeners are notified.
		tMgr.assignIds();
		
		Notifier.notify (
				CONFIG_CREATED,
				desc
				);
		if(isNew) {
			tMgr.fireModified(desc);
		}
		
		return desc;
	}
	
	public FormDescription newFormDescription(IViewDescription ref) {
		return newFormDescription(ref,true);
	}

	private FormDescription newFormDescription(IViewDescription ref, boolean isNew) {
		if(ref == null)
			return newFormDescription((String) null);
		
		FormDescriptionChangeEvent event = new FormDescriptionChangeEvent(FormDescriptionChangeEventKey.newReportDescriptionCover,this);
		tMgr.undoMgr.addTransaction(event);

		FormDescription desc = new FormDescription();
		if(isNew)
			desc.name = I18NMessages.getMessage(de.evbenia.forms.I18NKeys.newReportName);
		event.desc = desc;
		desc.state = 2;

		synchronized(tMgr.explorerEntries) {
			String section = (String) tMgr.explorerEntries.getContainingListKey(ref);

			tMgr.undoMgr.addAndCommitTransaction (
					new FormDescriptionChangeEvent(FormDescriptionChangeEventKey.newReportDescription, this, section, desc)
					);


			List<IViewDescription> list = tMgr.explorerEntries.getElements(section);
			// If the section of ref has no list, creation stops with an internal error.
			if(list == null)
				throw new de.evbenia.core.utils.InternalError("new form description cannot be created without ref: " + ref.getName());

			// If ref is not in the list, indexOf gives -1, so pos + 1 is 0 and the copy goes to
			// the top of the section.
			int pos = list.indexOf(ref);
			list.add(pos + 1, desc);

			tMgr.undoMgr.addAndCommitTransaction (
					new TableDescriptionChangeEvent(TableDescriptionChangeEventKey.moveDescription, tMgr,  desc, -1, pos + 1, new String[]{ null, section } ) 
					);
		}
						
		tMgr.undoMgr.commitTransaction();
		
		tMgr.assignIds();
		
		Notifier.notify (
				CONFIG_CREATED,
				desc
				);
		if(isNew) {
			tMgr.fireModified(desc);
		}
		
		return desc;
	}

	/**
	 * Creates a copy of the FormDescription passed as argument and inserts the copy behind the original
	 * description.
	 * 
	 * @param desc
	 *   configuration to copy
	 *   
	 * @return
	 *   new configuration
	 */
	public FormDescription copyFormDescription(FormDescription desc) {
		FormDescription copyDesc = loader.copyFormDescription(desc);
		
		String msg = I18NMessages.getMessage(de.evbenia.forms.I18NKeys.copyOfPrefix,desc.name);
		copyDesc.name = msg;
		copyDesc.state = 2;
		
		FormDescriptionChangeEvent event = new FormDescriptionChangeEvent(FormDescriptionChangeEventKey.copyReportDescription,this);
		event.desc = copyDesc;
		tMgr.undoMgr.addTransaction(event);
				
		synchronized(tMgr.explorerEntries) {
			String section = (String) tMgr.explorerEntries.getContainingListKey(desc);
			
			tMgr.undoMgr.addAndCommitTransaction (
					new FormDescriptionChangeEvent(FormDescriptionChangeEventKey.newReportDescription, this, section, copyDesc)
					);

			List<IViewDescription> list = tMgr.explorerEntries.getElements(section);
			int pos = list.indexOf(desc);
			list.add(pos + 1, copyDesc);

			tMgr.undoMgr.addAndCommitTransaction (
					new TableDescriptionChangeEvent(TableDescriptionChangeEventKey.moveDescription, tMgr,  copyDesc, -1, pos + 1, new String[]{ null, section } ) 
					);
		}
		
		tMgr.undoMgr.commitTransaction();
		
		tMgr.registerCopiedView(copyDesc);

		return copyDesc;
	}

	
	/**
	 * This runs on undo of newReportDescription. The imported set may be null, and then only the
	 * notification is sent.
	 */
	public void unCreateDescription(FormDescription desc) {
		if(tMgr.imported != null)
			tMgr.imported.remove(desc);
		
		Notifier.notify (
				CONFIG_CREATE_UNDONE,
				desc
				);
	}
	
	public void reCreateDescription(FormDescription desc) {
		if(tMgr.imported != null)
			tMgr.imported.add(desc);
		
		Notifier.notify (
				CONFIG_CREATED,
				desc
				);

		// Redo also reports a modification, while undo only reports the create being undone.
		Notifier.notify (
				MODIFIED,
				desc
				);
	}

	@Override
	public TableDescriptionChangeEvent getDeleteChangeEvent(IViewDescription desc, String section, int index) {
		if(desc instanceof FormDescription) {
			return new FormDescriptionChangeEvent(FormDescriptionChangeEventKey.deleteReportDescription, this, section, desc, index);
		}
		// Returns null for any description that is not a form description.
		return null;
	}

	
	public ReportHistoryAnalyser analyzer;
}
