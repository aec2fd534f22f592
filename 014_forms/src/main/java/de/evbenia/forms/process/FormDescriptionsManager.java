package de.evbenia.forms.process;

import de.evbenia.core.commands.elements.IViewDescriptionController;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.forms.history.ReportHistoryAnalyser;
import de.evbenia.forms.persistence.FormDescriptionSaver;
import de.evbenia.forms.persistence.FormDescriptionsLoader;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.process.FormDescriptionManager;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.process.ViewManagerBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;

/**
 * Provides access to form and report descriptions stored in a repository. Forms are handled by the
 * inherited {@link FormDescriptionManager}, report descriptions by this class.
 */
public class FormDescriptionsManager extends FormDescriptionManager implements IApplicationComponent, IViewExplorerEvents {
	
	
	/** type identifying report descriptions for undo management. */
	public static final int VIEW_TYPE = 2;
	
	public ViewDescriptionsManager tMgr;
	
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
	 * @see FormDescriptionManager
	 */
	public void initialize(Environment env) {
		super.initialize(env);
		// Loader, saver, analyzer and the registration are only set up when a repository persistor
		// exists. Without one, load does nothing, while copyFormDescription and
		// persistFormDescriptions need the saver and loader set.
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		
		tMgr = (ViewDescriptionsManager) env.getComponent("ViewsManager");
		
		if(pers != null) {
			pers.registerDataLoader(loader = new FormDescriptionsLoader(this,tMgr));
			pers.registerDataSaver(saver = new FormDescriptionSaver(this));
			analyzer = new ReportHistoryAnalyser(tMgr, pers);
			tMgr.loaders.add(loader);
			tMgr.savers.add(saver);
			// Copies of reports made in the view explorer (CopyElementJob) are made by this manager.
			tMgr.registerViewManager(ReportDescription.class, new ViewManagerBase<ReportDescription>() {
				public String getId() { return FormDescriptionsManager.this.getId(); }
				public double getPriorityLevel() { return FormDescriptionsManager.this.getPriorityLevel(); }
				public void initialize(Environment env) {}
				protected ReportDescription doNewViewDescription() { return new ReportDescription(); }
				protected void adaptNewView(ReportDescription desc) {}
				public ReportDescription copyViewDescription(ReportDescription desc) { return copyFormDescription(desc); }
			});
		}
	}

	@Override
	public void start() {}
	@Override
	public void dispose() {}
	
	/**
	 * Populates the ReportDescription argument.
	 * 
	 * @param desc
	 * 		ReportDescription to fill from backend storage
	 */
	public void load(ReportDescription desc) {
		if(loader != null) {
			loader.fillFormDescription(desc);
		}
	}
	
	/**
	 * Creates a new ReportDescription from identification and name. The configuration gets inserted at the given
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
	 * 	 newly create ReportDescription
	 */
	public ReportDescription newFormDescriptionFromCR(int id, String section, int pos, String name) {
		ReportDescription desc = new ReportDescription();
		desc.id = id;
		desc.setName(name);
		desc.state = 2;
		
		// pos must lie between 0 and the list size.
		List<IViewDescription> list = tMgr.getSection(section).allEntries;
		list.add(pos, desc);
		
		Notifier.notify(UPDATED,desc);
		
		return desc;
	}
	
	/**
	 * Commits the open form editors and assigns ids to new report descriptions. Report descriptions
	 * are registered directly in the dirty set of this manager (see {@link #fireModified}).
	 */
	@Override
	public void commitDirtyElements() {
		super.commitDirtyElements();
		// The open report editors with changes write them into their descriptions, which are
		// then saved.
		for(UndoManager undoMgr : viewUndoMgrs) {
			if(undoMgr.getType() == VIEW_TYPE && undoMgr.hasUndoTransactions()
					&& undoMgr instanceof IViewDescriptionController
					&& ((IViewDescriptionController<?>) undoMgr).commitChanges()) {
				dirties.add((ReportDescription) ((IViewDescriptionController<?>) undoMgr).getViewDescription());
			}
		}
		tMgr.assignIds();
	}
	
	/** report descriptions changed but not yet stored. */
	public final Set<ReportDescription> dirties = new HashSet<ReportDescription>();
	
	/** undo managers of the open report editors. */
	public final Set<UndoManager> viewUndoMgrs = new HashSet<UndoManager>();
	
	/** holds {@link #isDirty()}; invalidated whenever dirty elements or report undo managers change. */
	public final BooleanBinding reportsDirty = Bindings.createBooleanBinding(this::isDirty);
	
	/**
	 * Marks a report description as changed and tells the listeners.
	 */
	public void fireModified(ReportDescription desc) {
		dirties.add(desc);
		reportsDirty.invalidate();
		Notifier.notify(MODIFIED, desc);
	}
	
	/**
	 * returns true, if there are dirty elements or report undo managers with undo transactions.	
	 */
	public boolean isDirty() {
		boolean dirty = !dirties.isEmpty();
		// There is no early exit. Any report undo manager holding undo transactions marks the
		// manager dirty, as do pending dirty elements.
		for(UndoManager mgr : viewUndoMgrs) {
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
		for(Iterator<UndoManager> it = viewUndoMgrs.iterator(); it.hasNext();) {
			UndoManager mgr = it.next();
			if(mgr.getType() == VIEW_TYPE) {
				mgr.clearUndoList();
				it.remove();
			}
		}
		reportsDirty.invalidate();
	}

	
	public boolean finalDirty;
	/**
	 * Saves all form descriptions passed in the set argument. 
	 * 
	 * @param affectedViews
	 * 	 set affected by save operation
	 */
	public void persistFormDescriptions(Set<ReportDescription> affectedViews) {
		for(ReportDescription desc : affectedViews)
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
		viewUndoMgrs.add(undoMgr);
		reportsDirty.invalidate();
	}

	/**
	 * Unregister undo listener.
	 * 
	 * @param undoMgr
	 * 	 the undo manager to unregister
	 */
	public void unregisterViewUndoListener(UndoManager undoMgr) {
		viewUndoMgrs.remove(undoMgr);
		reportsDirty.invalidate();
	}
	
	/**
	 * Returns a map of all form descriptions (id, form description).
	 * 
	 * @return
	 * 	 map of form descriptions
	 */
	public Map<Integer,ReportDescription> getAllFormDescriptions() {
		Map<Integer,ReportDescription> map = new HashMap<Integer,ReportDescription>();
		for(IViewDescription desc : tMgr.allViews) {
			if(desc instanceof ReportDescription) {
				// If two descriptions share an id, the later one replaces the earlier in the map.
				map.put(desc.getID(), (ReportDescription) desc);
			}
		}
		return map;
	}
	
	public ReportDescription newFormDescription(String section) {
		return newFormDescription(section,true);
	}
	
	public ReportDescription newImportedFormDescription(String section, IViewDescription ref) {
		// With a reference, the import goes directly behind it. isNew false leaves the name unset;
		// the import is marked modified here.
		ReportDescription desc = ref != null ? newFormDescription(ref, false) : newFormDescription(section, false);
		fireModified(desc);	
		return desc;
	}
	
	private ReportDescription newFormDescription(String section, boolean isNew) {
		boolean addEnd = false;
		
		// No undo step is recorded here; in the view explorer the creating job records it (see
		// NewViewElementJob).
	
		// Without a section, a default section is created when there are no entries yet, or the
		// last visible section is used. The description is then appended at the end. A given
		// section gets the description at the top.
		if(section == null) {
			if(tMgr.allSections.isEmpty()) {
				section = I18NMessages.getMessage(I18NKeys.defltSectionName);
				if(tMgr.newSection((Section) null) == null)
					return null;
			} else {
				section = tMgr.getLastVisibleSection().getOrigName();
			}
			addEnd = true;
		}

		ReportDescription desc = new ReportDescription();
		if(isNew)
			desc.setName(I18NMessages.getMessage(de.evbenia.forms.I18NKeys.newReportName));
		desc.state = 2;

		// The insertion happens under one lock on the sections, so the index matches the list.
		synchronized(tMgr.allSections) {
			List<IViewDescription> list = tMgr.getSection(section).allEntries;
			if(addEnd)
				list.add(desc);
			else
				list.add(0, desc);
		}
						
		// Ids are assigned after the insertion, so the new description gets its id
		// before listeners are notified.
		tMgr.assignIds();
		
		tMgr.viewCreated.changed(desc);
		if(isNew) {
			fireModified(desc);
		}
		
		return desc;
	}
	
	public ReportDescription newFormDescription(IViewDescription ref) {
		return newFormDescription(ref,true);
	}

	private ReportDescription newFormDescription(IViewDescription ref, boolean isNew) {
		if(ref == null)
			return newFormDescription((String) null);
		
		ReportDescription desc = new ReportDescription();
		if(isNew)
			desc.setName(I18NMessages.getMessage(de.evbenia.forms.I18NKeys.newReportName));
		desc.state = 2;

		synchronized(tMgr.allSections) {
			Section section = tMgr.getSection(ref);

			// If ref is in no section, creation stops with an internal error.
			if(section == null)
				throw new de.evbenia.core.utils.InternalError("new form description cannot be created without ref: " + ref.getName());
			List<IViewDescription> list = section.allEntries;

			// The new description goes directly behind ref.
			int pos = list.indexOf(ref);
			list.add(pos + 1, desc);
		}
						
		tMgr.assignIds();
		
		tMgr.viewCreated.changed(desc);
		if(isNew) {
			fireModified(desc);
		}
		
		return desc;
	}

	/**
	 * Creates a copy of the ReportDescription passed as argument and inserts the copy behind the original
	 * description.
	 * 
	 * @param desc
	 *   configuration to copy
	 *   
	 * @return
	 *   new configuration
	 */
	public ReportDescription copyFormDescription(ReportDescription desc) {
		ReportDescription copyDesc = loader.copyFormDescription(desc);
		
		String msg = I18NMessages.getMessage(de.evbenia.forms.I18NKeys.copyOfPrefix,desc.getName());
		copyDesc.setName(msg);
		copyDesc.state = 2;
		
		synchronized(tMgr.allSections) {
			List<IViewDescription> list = tMgr.getSection(desc).allEntries;
			int pos = list.indexOf(desc);
			list.add(pos + 1, copyDesc);
		}
		
		tMgr.assignIds();
		
		fireModified(copyDesc);

		return copyDesc;
	}

	
	public ReportHistoryAnalyser analyzer;
}
