/*
 * Loads the stored view section list at start-up and replays view change records from the
 * repository. loadData fills the shared ViewDescriptionsManager from the persistor's sections
 * text. readChangeRecordEntry decodes binary entries, in the layout
 * ViewDescriptionsSaver.writeChangeItem writes, into TableDescriptionChangeItem or
 * FormDescriptionChangeItem objects. applyChangeItem applies the structural ones to the manager
 * and saves the view list. setRepositoryPersistor must be called before loadData or
 * applyChangeItem, since both use pers.
 */
package de.evbenia.views.persistence;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.history.ViewHistoryDataRecord;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.persistence.TableDescriptionChangeItem;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

/**
 * Implements a {@link IDataLoader} for accessing view descriptions.
 * Note that FormDescriptions are here also loaded as those use the same manager
 * class as regular views and the view list is shared. 
 */
public class ViewDescriptionsLoader implements IDataLoader, IAdminHistoryLoader {

	/** Is shared with {@link ViewDescriptionsSaver}. */
	private RepositoryPersistor pers;
	/** Root of the view list. */
	private final ViewDescriptionsManager mgr;
	
	/**
	 * The Constructor.
	 * @param mgr the {@link ViewDescriptionsManager}
	 */
	public ViewDescriptionsLoader(ViewDescriptionsManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}
	
	@Override
	public double getPriorityLevel() {
		// Same priority level as ViewDescriptionsSaver.
		return 3.3; 
	}
	
	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.loadTableTask;
	}
	
	@Override
	public II18nMsg getInitDescription() {
		return I18NKeys.initTableTask;
	}
	
	@Override
	public void dispose() {
		// NOP
	}
	
	@Override
	public void loadData() throws InconsistentDataStructureException {
		// Without a repository file nothing is loaded and sectionsLoaded is not fired.
		if(pers.hasRepositoryFile() ) {
			try {
				// The sections text is parsed into the manager's section list.
				mgr.memento.loadAndInstantiate(new StringReader(pers.getSections()));
			} catch (FileNotFoundException e) {
				// no section file yet
			} catch (IOException e) {
				throw new InconsistentDataStructureException("Cannot load View Section file from repository.", e);
			} 	
			// Fired even when the section file was missing, so listeners hear of every load
			// attempt that had a repository file.
			mgr.sectionsLoaded.changed();
		}
	}
	
	@Override
	public void initializeData() {
		// NOP
	}
	
	@Override
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) throws IOException {
		// Each branch reads its fields, after the change type byte, in the same order the saver
		// writes them.
		if (type == 2) { // View Sections & Descriptions
			byte changeType = in.readByte();
			
			switch (changeType) {
			// Layout: int id, then the XML content as a modified UTF-8 string.
			case TableDescriptionChangeItem.DESC_CONTENT: {
				int id = in.readInt();
				TableDescriptionChangeItem item = new TableDescriptionChangeItem(changeType,id);
				item.xml = in.readUTF();
				return item;
			}
			case TableDescriptionChangeItem.SECTION_CREATE:
			// Layout: section name, then int index.
			case TableDescriptionChangeItem.SECTION_MOVE: {
				String section = in.readUTF();
				int index = in.readInt();
				return new TableDescriptionChangeItem(changeType, section, index);
			}
			case TableDescriptionChangeItem.SECTION_RENAME: {
				String oldName = in.readUTF();
				String newName = in.readUTF();
				// The stream holds the old name first, but the constructor receives the new name
				// first; the saver writes oldName and then section.
				return new TableDescriptionChangeItem(changeType, newName, oldName);
			}
			// Layout: int id, section, int index, then the name, which is set on the item after
			// construction.
			case TableDescriptionChangeItem.DESC_CREATE: {
				int id = in.readInt();
				String section = in.readUTF();
				int index = in.readInt();
				TableDescriptionChangeItem item = new TableDescriptionChangeItem(changeType, id, section, index);
				item.newName = in.readUTF();
				return item;				
			}
			case TableDescriptionChangeItem.DESC_DELETE: {
				int id = in.readInt();
				// Only the id is stored; section and index are placeholders, and applyChangeItem
				// later sets ci.section from the view's current section.
				return new TableDescriptionChangeItem(changeType, id, "", -1);
			}
			case TableDescriptionChangeItem.DESC_MOVE: {
				int id = in.readInt();
				String section = in.readUTF();
				int index = in.readInt();
				return new TableDescriptionChangeItem(changeType, id, section, index);
			}
			case TableDescriptionChangeItem.DESC_RENAME: {
				int id = in.readInt();
				TableDescriptionChangeItem item = new TableDescriptionChangeItem(changeType, id);
				item.newName = in.readUTF();
				return item;
			}
			}
		}
		else if (type == 6) { // Form Description
			byte changeType = in.readByte();
			
			switch (changeType) {
			case FormDescriptionChangeItem.FORM_CREATE:
			case FormDescriptionChangeItem.REPORT_CREATE: {
				int id = in.readInt();
				String section = in.readUTF();
				int index = in.readInt();
				// FormDescriptionChangeItem is a subclass of TableDescriptionChangeItem and shares
				// the create layout: int id, section, int index, name.
				TableDescriptionChangeItem item = new FormDescriptionChangeItem(changeType, id, section, index);
				item.newName = in.readUTF();
				return item;			
			}
			case FormDescriptionChangeItem.FORM_CONTENT: {
				int id = in.readInt();
				TableDescriptionChangeItem item = new FormDescriptionChangeItem(changeType,id);
				item.xml = in.readUTF();
				return item;
			}
			
			}
		}
		
		// An unknown record type or change type yields null; for an unknown change type only its
		// byte has been consumed.
		return null;
	}
	
	@Override
	public boolean applyChangeItem(IChangeItem item, String userId, long lastModified) throws ApplyChangeRecordException {
		// Only SECTION_CREATE, SECTION_MOVE, SECTION_RENAME, DESC_DELETE, DESC_MOVE and DESC_RENAME
		// are applied here. Any other type, including DESC_CONTENT, DESC_CREATE, FORM_CREATE,
		// FORM_CONTENT and REPORT_CREATE, returns false before the view list is saved.
		if (item instanceof TableDescriptionChangeItem) {
			TableDescriptionChangeItem ci = (TableDescriptionChangeItem) item;
			int id = ci.getId();
			
			switch (ci.getChangeType()) {
			case TableDescriptionChangeItem.SECTION_CREATE:
				mgr.newSectionFromCR(ci.section, ci.index);	break;
			case TableDescriptionChangeItem.SECTION_MOVE:
				mgr.moveSectionFromCR(ci.section, ci.index); break;
			case TableDescriptionChangeItem.SECTION_RENAME:
				mgr.renameSectionFromCR(ci.oldName, ci.section);
				ci.wasPublic = mgr.getSection(ci.oldName).isPublic();
				break;
			case TableDescriptionChangeItem.DESC_DELETE: {
				// The public flag, the original section name and the view itself are stored in the
				// change item before the view is removed.
				IViewDescription view = mgr.getViewDescription(id);
				if (view != null) {
					ci.wasPublic = !view.isPersonal();
					Section section = mgr.getSection(view);
					ci.section = section.getOrigName();
					ci.desc = view;
					// Each kind of view (table, form, report) names its own file.
					String fileName = view.getFileName();
					mgr.deleteTableDescriptionFromCR(section, view);
					pers.deleteViewDescription(fileName);
					boolean isPublic = section.isPublic();
					// an emptied section is removed as well
					if (section.allEntries.isEmpty()) {
						mgr.allSections.remove(section);
						// SECTION_DELETE with id -1 records the removal of the emptied section as
						// a sub item, keeping its public flag.
						TableDescriptionChangeItem ti = new TableDescriptionChangeItem(TableDescriptionChangeItem.SECTION_DELETE, -1);
						ti.wasPublic = isPublic;
						ci.subItem = ti;
					}
				}

				break;
			}
			case TableDescriptionChangeItem.DESC_MOVE: {
				Section oldSection = null;
				Section newSection = null;
				IViewDescription view = null;

				// One pass finds both sections: the first section holding a view with this id
				// becomes oldSection, and the section whose original name equals ci.section
				// becomes newSection. Example: view 7 in section A with ci.section B gives
				// oldSection A, newSection B and ci.oldName A; a move within A yields A twice.
				for (Section section : mgr.allSections) {
					if (view == null) {
						for (IViewDescription desc : section.allEntries) {
							if (desc.getID() == id) {
								view = desc;
								oldSection = section;
								break;
							}
						}
					}
					if (section.getOrigName().equals(ci.section)) {
						newSection = section;
					}
				}

				ci.oldName = oldSection.getOrigName();
				ci.desc = view; // save desc in the change record
				mgr.moveDescFromCR(view, oldSection, newSection, ci.index);

				break;
			}
			case TableDescriptionChangeItem.DESC_RENAME: {
				IViewDescription view = mgr.getViewDescription(id);
				if (view != null) {
					// The manager returns the previous name, which the change item keeps.
					ci.oldName = mgr.renameTableDescriptionFromCR(view, ci.newName);
				}
				break;
			}
			default:
				return false;
			}
			// Every applied change saves the view list with the record's lastModified, then passes
			// the item, user and time to the analyzer.
			mgr.saveViewList(lastModified);
			mgr.analyzer.analyseChangeItem(ci, userId, lastModified);
			return true;				
		}
		
		return false;
	}
	
	@Override
	public void finalizeChangeRecordReading() {
		// NOP
	}
	
	@Override
	public int getAdminHistoryRecordType() {
		return 2;
	}
	
	@Override
	public IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in) throws IOException {
		return ViewHistoryDataRecord.load(in);
	}
}
