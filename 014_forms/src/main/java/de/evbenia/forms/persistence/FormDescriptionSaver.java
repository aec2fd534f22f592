package de.evbenia.forms.persistence;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.forms.I18NKeys;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.old.entities.ReportDescriptionMemento;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.persistence.IDescriptionExporter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Writes dirty form descriptions to the repository and to change records as type-6 items.
 */
public class FormDescriptionSaver implements IDataSaver,IDescriptionExporter {
	private RepositoryPersistor pers;
	public FormDescriptionsManager mgr;
	private ReportDescriptionMemento descMemento;

	public FormDescriptionSaver(FormDescriptionsManager mgr) {
		this.mgr = mgr;
		// Created without a description; this instance is only used to marshal.
		this.descMemento = new ReportDescriptionMemento(null);
	}

	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
		// Each call registers another listener, so setting a persistor twice hooks the listeners
		// twice.
		hookSaveListeners();
	}

	public double getPriorityLevel() {
		return 3.4;
	}

	public II18nMsg getDescription() {
		return I18NKeys.saveDesc;
	}

	public BooleanExpression dirty() {
		return mgr.reportsDirty;
	}

	public boolean isDirty() {
		return mgr.isDirty();
	}

	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}

	public void resetFinalDirty() {
		this.mgr.finalDirty = false;
	}

	public List<IChangeItem> getChangeItems() {
		// Pending edits are committed first so they show up as dirty below.
		mgr.commitDirtyElements();
		List<IChangeItem> list = new ArrayList<IChangeItem>();
		List<IChangeItem> passItems;
		if (isDirty()) {
			// retry until the dirty set is iterated without concurrent modification
			do {
				// A pass that fails leaves nothing in the result, but any repository writes it
				// already made are repeated on the retry.
				passItems = new ArrayList<IChangeItem>();
				try {
					for (ReportDescription desc : this.mgr.dirties) {
						// Deleted reports produce no change item, as deleted forms produce none.
						if (desc.isDeleted())
							continue;
						FormDescriptionChangeItem item = new FormDescriptionChangeItem(
								FormDescriptionChangeItem.FORM_CONTENT, desc, null, -1);
						passItems.add(item);
						// The XML written to the repository is the same one stored on the item for
						// the change record.
						String xml = item.xml = this.descMemento.marshal(desc);
						this.pers.setReportDescription(StringUtil.toByteArray(xml), "" + desc.id);
					}
					list.addAll(passItems);
					break;
				} catch (ConcurrentModificationException e) {
				}
			} while (true);
		}
		// Every item in the list is a FormDescriptionChangeItem, so every item reaches the
		// analyzer.
		for (IChangeItem ci : list) {
			if (ci.getType() == IChangeItem.FORM_DESCRIPTION_DATA)
				this.mgr.analyzer.analyseChangeItem((FormDescriptionChangeItem) ci);
		}
		return list;
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		// Returning false tells the caller this item was not written here.
		if (item.getType() != IChangeItem.FORM_DESCRIPTION_DATA)
			return false;

		FormDescriptionChangeItem ci = (FormDescriptionChangeItem) item;
		try {
			// The change type goes out as one byte, which holds 33 and 32. The field order per
			// type must match readChangeRecordEntry in the loader.
			out.writeByte(ci.getChangeType());
			switch (ci.getChangeType()) {
			case FormDescriptionChangeItem.REPORT_CREATE:
				out.writeInt(ci.getId());
				out.writeUTF(ci.section);
				out.writeInt(ci.index);
				out.writeUTF(ci.getName());
				break;
			case FormDescriptionChangeItem.FORM_CONTENT:
				out.writeInt(ci.getId());
				out.writeUTF(ci.xml);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	public void commitChanges(ChangeRecord record) {
		this.mgr.clearDirty();
	}

	/**
	 * Hook for save listeners; no listeners are registered. The create and delete items of reports
	 * are collected with those of the other views by the view explorer's undo manager
	 * (ViewDescriptionsUndoManager.collectOverallChanges): a report created or copied in the
	 * explorer gives a REPORT_CREATE item, a deleted one a delete item (22), and a report created
	 * and deleted before saving gives neither. The views saver writes them before the content items
	 * of this saver.
	 */
	private void hookSaveListeners() {
	}

	/**
	 * Returns the position of the first create with this id, or -1.
	 */
	private int getIndexOf(List<FormDescriptionChangeItem> dCreates, int id) {
		int pos = -1;
		for (FormDescriptionChangeItem ci : dCreates) {
			pos++;
			if (ci.getId() == id)
				return pos;
		}
		return -1;
	}

	public void persistFormDescription(ReportDescription desc) {
		String xml = this.descMemento.marshal(desc);
		this.pers.setReportDescription(StringUtil.toByteArray(xml), "" + desc.getID());
	}

	@Override
	public boolean exportViewDescription(IViewDescription desc, File file) throws IOException {
		// Descriptions other than forms are silently not exported.
		if (desc instanceof ReportDescription) {
			String xml = this.descMemento.marshal((ReportDescription)desc);
			try (FileWriter out = new FileWriter(file)) {
				out.write(xml);
			}
			return true;
		}
		return false;
	}

}
