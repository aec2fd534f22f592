package de.evbenia.views.forms.persistence;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.entities.FormDescription;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.process.FormDescriptionManager;
import de.evbenia.views.process.ViewManagerBase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * This is the specialized loader for {@link FormDescription} objects.
 * 
 *
 */
public class FormDescriptionLoader implements ViewManagerBase.IViewLoader<FormDescription>, IAdminHistoryLoader {
	/* Members -----------------------------------------------------------------------------------*/
	
	/** Global Persistor interface. */
	private RepositoryPersistor pers;
	
	/** Reference to the form manager. */
	private final FormDescriptionManager mgr;
	
	/* Constructors ------------------------------------------------------------------------------*/
	
	/**
	 * Constructor for this loader/saver.
	 * @param mgr Reference to the form manager.
	 */
	public FormDescriptionLoader(FormDescriptionManager mgr) {
		this.mgr = mgr;
	}
	
	/* Initialization methods --------------------------------------------------------------------*/
	
	/**
	 * One stage of the initialization process is to bind the storage accessor. This is 
	 * done here while also registering the corresponding {@link NodeDefinition}s.
	 * 
	 * @param pers Global persistence interface.
	 */
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
		// The form nodes are registered into the manager's memento here, so this must run after
		// mgr.vMgr.memento exists.
		injectFormNode(pers);
	}
	
	/**
	 * This method injects special handlers into the general ViewManager.
	 * 
	 * @param pers Corresponding persistence adapter.
	 */
	@SuppressWarnings("serial")
	private void injectFormNode(RepositoryPersistor pers) {
		NodeDefinition root = mgr.vMgr.memento.getRootNode();
		NodeDefinition sectNode = root.getNode("section");

		// Inject forms
		NodeDefinition descNode = new NodeDefinition("form", "allEntries") {
			@Override
			protected Object createChildInstance(Tag c, Object o) {
				return mgr.doNewViewDescription();
			}
		};
		sectNode.addNode(descNode);
		descNode.valueClass = FormDescription.class;
		descNode.addAttribute("name");
		descNode.addAttribute("id");
		
		// Add old reportDescriptions
		NodeDefinition reportNode = new NodeDefinition("reportDescription", "allEntries") {
			@Override
			protected Object createChildInstance(Tag c, Object o) {
				return new ReportDescription();
			}
		};
		sectNode.addNode(reportNode);
		reportNode.valueClass = ReportDescription.class;
		reportNode.addAttribute("name");
		reportNode.addAttribute("id");
	}
	
	@Override
	public double getPriorityLevel() {
		return 3.5;
	}

	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.loadFormTask;
	}

	@Override
	public II18nMsg getInitDescription() {
		return I18NKeys.initFormTask;
	}

	@Override
	public void dispose() {
	}

	/* Data loading and initialization ----------------------------------------------------------*/
	
	/**
	 * This method loads all {@link FormDescription} objects from the storage.
	 */
	@Override
	public void loadData() {
		// Without a repository file nothing is loaded, and no completion flag is registered.
		if (pers.hasRepositoryFile()) {
			BooleanProperty loaded = new SimpleBooleanProperty();
			// The flag is registered before the thread starts and set only after every file is
			// handled, so the persistor can wait for this load.
			pers.longLastingLoadFinished.add(loaded);
			ExecutionEngine.runInNewThread(() -> {
				Map<Integer, FormDescription> allDesc = mgr.getAllViewDescriptions();
				List<String> suspect = new ArrayList<>();
				Stack<String> allFiles = pers.getFormDescriptionFiles();
				while(true) {
					String entryName = null;
					FormDescription form = null;
					// The pop and the claim (state 0 to 1) happen together under this loader's
					// monitor, so two loops on this loader never take the same entry. State 0 is
					// unloaded, 1 loading, 2 loaded.
					synchronized(this) {
						entryName = !allFiles.isEmpty() ? allFiles.pop() : null;
						if (entryName == null) {
							break;
						}
						try {
							// The file name must parse as a form id. A non-numeric name, or an id
							// with no known form, leaves form null, and the entry is deleted
							// below.
							form = allDesc.get(Integer.parseInt(FileUtil.getFileName(entryName)));
							if (form != null) {
								if (form.state != IViewDescription.UNLOADED) { // already loading or loaded
									// The form is already being loaded or was loaded on demand by
									// fillViewDescription, so it is skipped.
									continue;
								}
								form.state = IViewDescription.LOADING;
							}
						} catch (NumberFormatException e) {
							// no valid form id, the entry is treated as suspect below
						}
					}
					if (form != null) {
						loadContent(form);
					} else { // form has to be deleted
						pers.deleteViewDescription(entryName);
						suspect.add(entryName);
					}
				}
				loaded.set(true);
				if (!suspect.isEmpty()) {
					Logger.logInternalError(this, "The following "+suspect.size()+" view entries are suspect and were deleted: "+
							StringUtil.join(suspect, ", "), null);
					// The deletions changed the repository, so a final save is requested.
					mgr.finalDirty = true;
				}
			});
		}
	}

	@Override
	public void initializeData() {
	}

	/* Import methods ----------------------------------------------------------------------------*/
	
	@Override
	public IViewDescription importViewDescription(Section section, IViewDescription ref, File file) throws IOException {
		// Only a form file (as the export writes it) is taken; any other file is left to the next loader.
		if (!"form".equals(FileUtil.getExtension(file.getName()))) return null;
		FormDescription desc = mgr.newImportedFormDescription(section, ref);
		// The new form is named after the file name plus the localized imported text.
		desc.setName(FileUtil.getFileName(file.getName())+I18NMessages.getMessage(I18NKeys.importedText));
		desc.content = FileUtil.read(new FileInputStream(file));
		return desc;
	}
	
	/* IChangeRecord interface -------------------------------------------------------------------*/
	
	@Override
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in)
			throws IOException {
		// method not used
		return null;
	}

	@Override
	public boolean applyChangeItem(IChangeItem item, String userId, long lastModified)
			throws ApplyChangeRecordException {
		// Only form change items are handled; returning false leaves any other item to another
		// loader.
		if (item instanceof FormDescriptionChangeItem) {
			FormDescriptionChangeItem ci = (FormDescriptionChangeItem)item;
			switch(ci.getChangeType()) {
			case FormDescriptionChangeItem.FORM_CREATE:
				ci.desc = mgr.newViewDescriptionFromCR(ci.getId(), ci.section, ci.index, ci.newName, lastModified);
				break;
			case FormDescriptionChangeItem.FORM_CONTENT:
				// The content of a report is applied by the report loader of the forms part.
				if (mgr.vMgr.getViewDescription(ci.getId()) instanceof ReportDescription) {
					return false;
				}
				try {
					FormDescription desc = (FormDescription)mgr.vMgr.getViewDescription(ci.getId());
					if (desc != null) {
						// The current description is filled first, so the object replaced below
						// still holds its stored content.
						if (desc.state != IViewDescription.LOADED) {
							fillViewDescription(desc);
						}
						// A new object replaces the old one instead of changing it. State 2 stops
						// a later fill from overwriting the applied xml.
						FormDescription newDesc = new FormDescription();
						newDesc.content = ci.xml;
						pers.setFormDescription(StringUtil.toByteArray(ci.xml), ci.getId()+"", lastModified);
						pers.adaptModificationDate(ci.getId()+"", lastModified);
						newDesc.setName(desc.getName());
						newDesc.id = ci.getId();
						newDesc.state = IViewDescription.LOADED;
						mgr.vMgr.exchangeDescription(newDesc, desc);
						ci.desc = newDesc;
						ci.oldDesc = desc;
					} else {
						// This is wrapped at the catch below, like any other failure, into an
						// ApplyChangeRecordException.
						throw new RuntimeException("No form for id: "+ci.getId());
					}
				} catch (Exception e) {
					throw new ApplyChangeRecordException("Cannot load report description: "+e.getMessage());
				}
				// This is reached only when the content was applied without an exception.
				mgr.finalDirty = true;
				break;
			default:
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void finalizeChangeRecordReading() {
	}
	
	/* -------------------------------------------------------------------------------------------*/

	@Override
	public String fillViewDescription(FormDescription desc) {
		// An empty string is returned whenever this call did not itself load, so callers get
		// content only from the thread that loads it.
		int state;
		synchronized(this) {
			if (desc == null || desc.state == IViewDescription.LOADED) { // no form given or already loaded, ignore
				return "";
			}
			state = desc.state;
			desc.state = IViewDescription.LOADING; // an unloaded form is claimed, a loading form stays LOADING
		}
		if (state == IViewDescription.LOADING) { // wait if the background thread is already loading the data
			// Polls every 100 ms until the other loader sets state 2; interrupts are ignored and
			// the wait continues.
			while(desc.state == IViewDescription.LOADING) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {};
			}
			return "";
		}
		// load the data
		return loadContent(desc);
	}

	/**
	 * Internal loading of the content.
	 * @param desc form for which the data is loaded.
	 */
	private String loadContent(FormDescription desc) {
		String fxmlText = pers.getFormDescription(desc.id+"");
		// Missing stored content keeps the current content, but the state still becomes 2, so no
		// retry happens.
		if (fxmlText != null) {
			desc.content = fxmlText;
		}
		desc.state = IViewDescription.LOADED;
		return fxmlText;
	}

	@Override
	public int getAdminHistoryRecordType() {
		return 5;
	}

	@Override
	public IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in)
			throws IOException {
		// loading of this type of History items is not supported
		return null;
	}
}
