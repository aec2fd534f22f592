/*
 * Writes the view section list and the change records for sections, views and forms. dirty follows
 * the undo list of the ViewDescriptionsManager. getChangeItems commits the dirty elements, stores
 * the marshalled section list when anything was committed, deletes the files of deleted views and
 * hands each item to the analyzer. writeChangeItem serializes each item in the layout
 * ViewDescriptionsLoader.readChangeRecordEntry reads, and commitChanges clears the manager's
 * changes.
 */
package de.evbenia.views.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.persistence.TableDescriptionChangeItem;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Implements a {@link IDataSaver} for accessing TableViewDescriptions.
 * Note that FormDescriptions are here also saved as those use the same manager
 * class as regular views and the view list is shared. 
 */
public class ViewDescriptionsSaver implements IDataSaver {

	/** Is shared with {@link ViewDescriptionsLoader}. */
	private RepositoryPersistor pers;
	/** Root node of the TableDescriptionList. */
	private ViewDescriptionsManager mgr;
	
	/**
	 * The Constructor.
	 * @param mgr the {@link ViewDescriptionsManager}
	 */
	public ViewDescriptionsSaver(ViewDescriptionsManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}
	
	@Override
	public double getPriorityLevel() {
		return 3.3; 
	}
	
	@Override
	public II18nMsg getDescription() {
		return I18NKeys.saveTableDesc;
	}
	
	@Override
	public BooleanExpression dirty() {
		// Dirty while the manager's undo list holds any entry; the binding follows that list.
		return mgr.undoMgr.undoList.notEmpty();
	}
	
	@Override
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}
	
	@Override	
	public void resetFinalDirty() {
		mgr.finalDirty = false;
	}
	
	@Override
	public List<TableDescriptionChangeItem> getChangeItems() { 
		// When not dirty, nothing is committed and an immutable empty list is returned.
		if(dirty().get()) {

			List<TableDescriptionChangeItem> items = mgr.commitDirtyElements();

			// The section list is written only when at least one item was committed, and with
			// lastModified 0 rather than a caller's time.
			if (!items.isEmpty()) {
				String sections = mgr.memento.marshal(mgr);
				pers.setSections(StringUtil.toByteArray(sections),0L);
			}

			for (TableDescriptionChangeItem item : items) {
				// The file name comes from item.desc, so every committed delete item must carry
				// its view there.
				if (item.getChangeType() == TableDescriptionChangeItem.DESC_DELETE) {
					pers.deleteViewDescription(item.desc.getFileName());
				}
			}
			
			for(TableDescriptionChangeItem ci : items)
				mgr.analyzer.analyseChangeItem(ci, pers.env.policy.userId, new Date().getTime());

			return items;			
		}
		
		return Collections.emptyList();
	}
	
	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		// False tells the caller that this saver did not write the item.
		if (!(item instanceof TableDescriptionChangeItem)) 
			return false;
		
		TableDescriptionChangeItem ci = (TableDescriptionChangeItem) item;
		
		try {
			// The loader receives the record type as a parameter and reads this change type byte
			// next.
			out.writeByte(ci.getChangeType());
			switch (ci.getChangeType()) {				
			case TableDescriptionChangeItem.SECTION_CREATE: 
			case TableDescriptionChangeItem.SECTION_MOVE: 
				out.writeUTF(ci.section);
				out.writeInt(ci.index);
				break;
			case TableDescriptionChangeItem.SECTION_RENAME: 
				// Old name before section, matching the loader's read order.
				out.writeUTF(ci.oldName);
				out.writeUTF(ci.section);
				break;
			case TableDescriptionChangeItem.DESC_DELETE:
				// Only the id; the loader resolves the section when applying.
				out.writeInt(ci.getId());
				break;
			case TableDescriptionChangeItem.DESC_MOVE:
				out.writeInt(ci.getId());
				out.writeUTF(ci.section);		
				out.writeInt(ci.index);
				break;
			case TableDescriptionChangeItem.DESC_RENAME: 
				out.writeInt(ci.getId());
				out.writeUTF(ci.getName());
				break;
			case TableDescriptionChangeItem.DESC_CREATE:
			case FormDescriptionChangeItem.FORM_CREATE:
			case FormDescriptionChangeItem.REPORT_CREATE: {
				out.writeInt(ci.getId());
				out.writeUTF(ci.section);		
				out.writeInt(ci.index);	
				out.writeUTF(ci.getName());		
				break;
			}
			case TableDescriptionChangeItem.DESC_CONTENT: 
			case FormDescriptionChangeItem.FORM_CONTENT: {
				out.writeInt(ci.getId());
				// writeUTF throws UTFDataFormatException when the encoded XML exceeds 65535 bytes;
				// like any IOException it is rethrown as UncheckedIOException.
				out.writeUTF(ci.xml);
				break;
			}
			}	
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}	
		
		// This returns true for every TableDescriptionChangeItem, even when no case matched and
		// only the type byte was written.
		return true;
	}
	
	@Override
	public void commitChanges(ChangeRecord record) {
		mgr.clearChanges();
	}
	
	/**
	 * Persist the view list.
	 * @param lastModified
	 */
	public void saveViewList(long lastModified) {
		String sections = mgr.memento.marshal(mgr);
		// Unlike getChangeItems, the section list is stored with the caller's lastModified.
		pers.setSections(StringUtil.toByteArray(sections),lastModified);	
	}
	
}
