/*
 * Loads report descriptions from the repository and applies report items from change records.
 * loadData starts a background task that pops stored description files, matches each numeric file
 * name to a ReportDescription view of the view manager, and fills that view's content. Entries
 * without a match are deleted and logged. The state field of each description coordinates that
 * task with fillFormDescription under this loader's monitor: 0 means not loaded, 1 loading, 2
 * loaded. readChangeRecordEntry decodes create and content items in the byte layout that
 * FormDescriptionSaver.writeChangeItem produces, and applyChangeItem applies them.
 */
package de.evbenia.forms.persistence;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.forms.I18NKeys;
import de.evbenia.forms.history.FormHistoryDataRecord;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.old.entities.ReportDescriptionMemento;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.persistence.IDescriptionImporter;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FormDescriptionsLoader implements IDataLoader,IDescriptionImporter,IAdminHistoryLoader {
	/**
	 * Set by setRepositoryPersistor and used by loading, applying and storing. It must be set
	 * before loadData runs.
	 */
	private RepositoryPersistor pers;

	/**
	 * Source of all view descriptions, and of the lookup by id used when items are applied.
	 */
	private final ViewDescriptionsManager tMgr;
	private final FormDescriptionsManager mgr;

	public FormDescriptionsLoader(FormDescriptionsManager mgr, ViewDescriptionsManager tMgr) {
		this.mgr = mgr;
		this.tMgr = tMgr;
	}

	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
		// The view explorer reads report entries in a section as ReportDescription objects with
		// name and id only (node "reportDescription", injected by the form loader
		// FormDescriptionLoader). Their content is loaded later by loadContent.
	}

	public double getPriorityLevel() {
		return 3.4;
	}

	public II18nMsg getLoadDescription() {
		return I18NKeys.loadTask;
	}

	public II18nMsg getInitDescription() {
		return I18NKeys.initTask;
	}

	public void dispose() {
	}

	/**
	 * Does nothing when the repository has no file. Otherwise all work runs as one task on the
	 * ExecutionEngine.
	 */
	public void loadData() {
		if (pers.hasRepositoryFile()) {
			ExecutionEngine.execute(new Task() {
				public void execute() {
					String entryName;
					ReportDescription form = null;
					// Built once before the loop, so only reports known at this moment are
					// matched.
					Map<Integer, ReportDescription> allDesc = getAllFormDescriptions();
					List<String> suspect = new ArrayList<String>();
					Stack<String> allFiles = pers.getReportDescriptionFiles();
					do {
						entryName = null;
						form = null;
						// Same monitor as fillFormDescription, so exactly one thread moves a
						// description from state 0 to 1.
						synchronized (FormDescriptionsLoader.this) {
							entryName = (!allFiles.isEmpty()) ? allFiles.pop() : null;
							if (entryName == null)
								break;
							try {
								// The file name without extension is read as the view id. A name
								// such as "abc" throws NumberFormatException and leaves form null,
								// so the entry is handled as suspect.
								form = allDesc.get(Integer.parseInt(FileUtil.getFileName(entryName)));
								if (form != null) {
									// skip descriptions that are already being loaded or loaded
									if (form.state != 0)
										continue;
									form.state = 1;
								}
							} catch (NumberFormatException e) {
							}
						}
						if (form != null) {
							// Parsing runs outside the monitor, so other threads can pop entries
							// meanwhile.
							form = loadContent(form);
						} else {
							// Reached for non-numeric names and for ids with no ReportDescription
							// view. The stored entry is removed.
							pers.deleteViewDescription(entryName);
							suspect.add(entryName);
						}
					} while (true);
					if (!suspect.isEmpty()) {
						Logger.logInternalError(this, "The following " + suspect.size() + " view entries are suspect and were deleted: "
								+ StringUtil.join(suspect,", "), null);
						// Flags the manager so the saver's isFinalDirty reports that the
						// repository changed during loading.
						mgr.finalDirty = true;
					}
				}
			});
		}
	}

	public void initializeData() {
	}

	/**
	 * Es müssen vorher alle Tabellenbeschreibungen geladen worden sein.
	 */
	private Map<Integer, ReportDescription> getAllFormDescriptions() {
		// Only ReportDescription views enter the map, keyed by getID. With duplicate ids, the
		// later view wins.
		Map<Integer, ReportDescription> map = new HashMap<Integer, ReportDescription>();
		for (IViewDescription desc : this.tMgr.allViews)
			if (desc instanceof ReportDescription)
				map.put(desc.getID(), (ReportDescription)desc);
		return map;
	}

	@Override
	public IViewDescription importViewDescription(Section section, IViewDescription ref,
			File file) throws IOException {
		// Only a report file (as the export writes it) is taken; any other file is left to the next loader.
		if (!"report".equals(FileUtil.getExtension(file.getName()))) return null;
		// A null section passes a null section name to the manager.
		ReportDescription desc = this.mgr.newImportedFormDescription(section != null ? section.getOrigName() : null, ref);
		ReportDescriptionMemento memento = new ReportDescriptionMemento(desc);
		memento.loadAndInstantiate(new FileReader(file));
		// The new name is the file name without extension followed by the localized "imported"
		// text.
		desc.setName(FileUtil.getFileName(file.getName()) + I18NMessages.getMessage(de.evbenia.views.I18NKeys.importedText));
		desc.id = 0; //wichtig! imported desc haben ID 0.
		// Announces the imported description to the explorer as modified.
		Notifier.notify(IViewExplorerEvents.MODIFIED, desc);
		return desc;
	}

	@Override
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in)
			throws IOException {
		// Other record types return null so that another loader can read them.
		if (type != IChangeItem.FORM_DESCRIPTION_DATA)
			return null;

		// Fields are read in the order the saver writes them: create gives id, section, index and
		// name, and content gives id and XML. Any other change type returns null after only the
		// type byte is read.
		byte changeType = in.readByte();
		FormDescriptionChangeItem item;
		switch (changeType) {
		case FormDescriptionChangeItem.REPORT_CREATE: {
			int id = in.readInt();
			String section = in.readUTF();
			int index = in.readInt();
			item = new FormDescriptionChangeItem(changeType, id, section, index);
			item.newName = in.readUTF();
		} return item;
		case FormDescriptionChangeItem.FORM_CONTENT: {
			int id = in.readInt();
			item = new FormDescriptionChangeItem(changeType, id);
			item.xml = in.readUTF();
		} return item;
		default:
			return null;
		}
	}

	@Override
	public boolean applyChangeItem(IChangeItem item, String userId, long lastModified)
			throws ApplyChangeRecordException {
		// Type 6 items are shared with the form views (FormDescriptionLoader applies those); here
		// only the items of report descriptions are applied: their creation and their content.
		if (item instanceof FormDescriptionChangeItem && (((FormDescriptionChangeItem)item).getChangeType() == FormDescriptionChangeItem.REPORT_CREATE
				|| this.tMgr.getViewDescription(((FormDescriptionChangeItem)item).getId()) instanceof ReportDescription)) {
			// Set for every report item, including unknown change types.
			this.mgr.finalDirty = true;
			// Handled when the item creates a report or its id resolves to a ReportDescription
			// view.
			FormDescriptionChangeItem ci = (FormDescriptionChangeItem)item;
			switch (ci.getChangeType()) {
			case FormDescriptionChangeItem.REPORT_CREATE: {
				ci.desc = this.mgr.newFormDescriptionFromCR(ci.getId(), ci.section, ci.index, ci.newName);
				// As for the other views, the view list with the new report is stored.
				this.tMgr.saveViewList(lastModified);
			} break;
			case FormDescriptionChangeItem.FORM_CONTENT: {
				try {
					// The XML is parsed into a fresh description and stored raw under the id, with
					// the record's timestamp as its modification date. The fresh description takes
					// the old name and id, and it is marked state 2 so fillFormDescription will
					// not read it again. It then replaces the old description in the view manager,
					// and the item keeps both for analysis.
					IViewDescription desc = this.tMgr.getViewDescription(ci.getId());
					if (desc != null) {
						ReportDescriptionMemento m = new ReportDescriptionMemento(null);
						ReportDescription newDesc = m.loadAndInstantiate(
								new StringReader(ci.xml));
						this.pers.setReportDescription(StringUtil.toByteArray(ci.xml), "" + ci.getId());
						this.pers.adaptModificationDate("" + ci.getId(), lastModified);
						newDesc.setName(desc.getName());
						newDesc.id = ci.getId();
						newDesc.state = 2;
						this.mgr.tMgr.exchangeDescription(newDesc, desc);
						ci.desc = newDesc;
						ci.oldDesc = desc;
					} else {
						// Caught below and rethrown as ApplyChangeRecordException with this
						// message.
						throw new RuntimeException("No view for id: " + ci.getId());
					}
				} catch (Exception e) {
					throw new ApplyChangeRecordException("Cannot load report description: " + e.getMessage());
				}
			} break;
			default:
				break;
			}
			// The analyzer sees every applied report item, including unknown change types.
			// Returning true tells the caller the item was consumed.
			this.mgr.analyzer.analyseChangeItem(ci);
			return true;
		}
		return false;
	}

	@Override
	public void finalizeChangeRecordReading() {
	}

	/**
	 * Marshalling and parsing again yields a separate copy, which gets id 0 like an import. An
	 * IOException gives null.
	 */
	public ReportDescription copyFormDescription(ReportDescription desc) {
		try {
			ReportDescriptionMemento memento = new ReportDescriptionMemento(null);
			ReportDescription copy = memento.loadAndInstantiate(
					new StringReader(memento.marshal(desc)));
			copy.id = 0;
			return copy;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * A description in state 1 is waited for by polling every 100 ms while holding this monitor.
	 * Interrupts are ignored, and the loading thread finishes because loadContent takes no lock.
	 * Any other state, including 2, is marked 1 and loaded here.
	 */
	public ReportDescription fillFormDescription(ReportDescription desc) {
		synchronized (this) {
			if (desc.state == 1) {
				// wait until the loading thread has finished this description
				while (desc.state == 1) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				return desc;
			} else
				desc.state = 1;
		}
		return loadContent(desc);
	}

	/**
	 * Null gives null. When the repository has no XML for the id, the content stays as it is. An
	 * IOException is logged. In every non-null case the returned description ends in state 2.
	 */
	private ReportDescription loadContent(ReportDescription desc) {
		if (desc != null) {
			try {
				String xml = this.pers.getReportDescription("" + desc.id);
				if (xml != null) {
					ReportDescriptionMemento memento = new ReportDescriptionMemento(desc);
					desc = memento.loadAndInstantiate(new StringReader(xml));
				}
			} catch (IOException e) {
				Logger.logInternalError(this, "Cannot load form: " + desc.id, e);
			}
			desc.state = 2;
		}
		return desc;
	}

	@Override
	public int getAdminHistoryRecordType() {
		// History records of this type are read by FormHistoryDataRecord.load.
		return FormHistoryDataRecord.TYPE;
	}

	@Override
	public IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in)
			throws IOException {
		return FormHistoryDataRecord.load(in);
	}
}
