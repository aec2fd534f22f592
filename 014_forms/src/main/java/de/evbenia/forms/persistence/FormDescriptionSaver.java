package de.evbenia.forms.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.forms.I18NKeys;
import de.evbenia.forms.entities.FormDescription;
import de.evbenia.forms.process.FormDescriptionChangeEvent;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.tableview.entities.IViewDescription;
import de.evbenia.tableview.persistence.IDescriptionExporter;
import de.evbenia.tableview.persistence.TableDescriptionChangeItem;
import de.evbenia.tableview.process.TableDescriptionChangeEvent;
import de.evbenia.tableview.process.TableDescriptionsUndoManager;

import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Writes dirty form descriptions to the repository and to change records as type-6 items.
 */
public class FormDescriptionSaver implements IDataSaver,IDescriptionExporter {
	private RepositoryPersistor pers;
	public FormDescriptionsManager mgr;
	private FormDescriptionMemento descMemento;

	public FormDescriptionSaver(FormDescriptionsManager mgr) {
		this.mgr = mgr;
		// Created without a description; this instance is only used to marshal.
		this.descMemento = new FormDescriptionMemento(null);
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
		List<IChangeItem> list2;
		if (isDirty()) {
			// retry until the dirty set is iterated without concurrent modification
			do {
				// A pass that fails leaves nothing in the result, but any repository writes it
				// already made are repeated on the retry.
				list2 = new ArrayList<IChangeItem>();
				try {
					for (FormDescription desc : this.mgr.dirties) {
						FormDescriptionChangeItem item = new FormDescriptionChangeItem(
								desc);
						list2.add(item);
						// The XML written to the repository is the same one stored on the item for
						// the change record.
						String xml = item.xml = this.descMemento.marshal(desc);
						this.pers.setReportDescription(StringUtil.toByteArray(xml), "" + desc.id);
					}
					list.addAll(list2);
					break;
				} catch (ConcurrentModificationException e) {
				}
			} while (true);
		}
		// Every item in the list is a FormDescriptionChangeItem, so every item reaches the
		// analyzer.
		for (IChangeItem ci : list) {
			if (ci.getType() == 6)
				this.mgr.analyzer.analyseChangeItem((FormDescriptionChangeItem) ci);
		}
		return list;
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		// Returning false tells the caller this item was not written here.
		if (item.getType() != 6)
			return false;

		FormDescriptionChangeItem ci = (FormDescriptionChangeItem) item;
		try {
			// The change type goes out as one byte, which holds 31 and 32. The field order per
			// type must match readChangeRecordEntry in the loader.
			out.writeByte(ci.getChangeType());
			switch (ci.getChangeType()) {
			case FormDescriptionChangeItem.REPORT_CREATE:
				out.writeInt(ci.getId());
				out.writeUTF(ci.section);
				out.writeInt(ci.index);
				out.writeUTF(ci.getName());
				break;
			case FormDescriptionChangeItem.REPORT_CONTENT:
				out.writeInt(ci.getId());
				out.writeUTF(ci.xml);
				break;
			default:
				break;
			}
		} catch (IOException e) {
		}
		return true;
	}

	public void commitChanges(ChangeRecord record) {
		this.mgr.clearDirty();
	}

	@SuppressWarnings("unchecked")
	private void hookSaveListeners() {
		// Replaces the collected transactions with form create and delete items.
		Notifier.addListener(new Listener(this, TableDescriptionsUndoManager.COLLECT_CHANGES, 4) {
			public void handleEvent(
					de.evbenia.core.notification.Notifier.Notification notification) {
				List<AbstractTransaction> transactions = (List<AbstractTransaction>) notification.data;
				List<IChangeItem> container = new ArrayList<IChangeItem>();
				List<TableDescriptionChangeItem> descDeletes = new ArrayList<TableDescriptionChangeItem>();
				List<FormDescriptionChangeItem> descCreates = new ArrayList<FormDescriptionChangeItem>();
				int pos;
				FormDescriptionChangeItem ci;
				TableDescriptionChangeItem ti;
				for (AbstractTransaction tr : transactions) {
					if (tr instanceof FormDescriptionChangeEvent) {
						FormDescriptionChangeEvent event = (FormDescriptionChangeEvent)tr;
						switch (event.key2) {
						case newReportDescriptionCover:
						case copyReportDescription:
							// These events carry two operations. The first gives the description
							// and section, the second the new index.
							TableDescriptionChangeEvent ctr1 = (TableDescriptionChangeEvent)event.operations.get(0);
							TableDescriptionChangeEvent ctr2 = (TableDescriptionChangeEvent)event.operations.get(1);
							ci = new FormDescriptionChangeItem(FormDescriptionChangeItem.REPORT_CREATE, ctr1.desc.getID(), ctr1.section, ctr2.newIndex);
							ci.newName = ctr1.desc.getName();
							descCreates.add(ci);					
							break;
						case deleteReportDescription:
							// A delete of a description created in the same batch cancels that
							// create and emits nothing.
							if ((pos = getIndexOf(descCreates, event.desc.getID())) >= 0) {
								descCreates.remove(pos);
							} else {
								ti = new TableDescriptionChangeItem(
										22,
										event.desc, event.section, -1);
								ti.wasPublic = event.wasPublic;
								descDeletes.add(ti);
							}
							break;
						default:
							break;
						}
					}
				}
				// Iterating backwards and inserting at 0 keeps creates in original order at the
				// front: [A,B] gives [A,B]. Deletes are appended reversed: [D1,D2] gives
				// ...,D2,D1.
				for (int i = descCreates.size()-1; i >= 0; i--)
					container.add(0, descCreates.get(i));
				for (int i = descDeletes.size()-1; i >= 0; i--)
					container.add(descDeletes.get(i));
				// Only these items remain; all other transactions are dropped from the
				// notification.
				notification.data = container;
			}
		});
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

	public void persistFormDescription(FormDescription desc) {
		String xml = this.descMemento.marshal(desc);
		this.pers.setReportDescription(StringUtil.toByteArray(xml), "" + desc.getID());
	}

	@Override
	public void exportViewDescription(IViewDescription desc, String fileName) throws IOException {
		// Descriptions other than forms are silently not exported.
		if (desc instanceof FormDescription) {
			String xml = this.descMemento.marshal((FormDescription)desc);
			FileWriter out = new FileWriter(fileName);
			out.write(xml);
			out.close();
		}
	}

}
