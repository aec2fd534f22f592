/*
 * Serializes the manager's timeSorted history into a byte array and passes it to the repository
 * through setAdminHistory, using the layout that AdminHistoryLoader reads back. A write happens on
 * commitChanges, on saveData when the manager's finalDirty flag is set, and through
 * AdminHistoryManager.saveHistory after new changes are added. Each modifier group is buffered
 * separately, so its header is written only when the group holds public records.
 */
package de.evbenia.admin.history.process;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.IInterimFileContributor;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Saves the administration history. 
 */
public class AdminHistorySaver implements IDataSaver, IInterimFileContributor {

	private AdminHistoryManager mgr;
	private RepositoryPersistor pers;

	public AdminHistorySaver(AdminHistoryManager mgr) {
		this.mgr = mgr;
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	@Override
	public double getPriorityLevel() {
		return 20.0;
	}

	@Override
	public II18nMsg getDescription() {
		return null;
	}

	@Override
	public BooleanExpression dirty() {
		return null;
	}

	@Override
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}

	@Override
	public void resetFinalDirty() {
	}

	@Override
	public void saveData() {
		if (isFinalDirty()) {
			saveHistory();
		}
	}

	@Override
	public List<IChangeItem> getChangeItems() {
		return null;
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		return false;
	}

	/**
	 * @see de.evbenia.startup.persistence.repository.IInterimFileContributor#commitChanges(de.evbenia.startup.persistence.changeRecords.ChangeRecord)
	 */
	@Override
	public void commitChanges(ChangeRecord record) {
		saveHistory();
	}

	/**
	 * Writes all public records, grouped by modifier, to the repository.
	 */
	public void saveHistory() {

		// When the history is empty, an empty array is still handed over, which replaces the
		// stored history.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (!mgr.timeSorted.isEmpty()) {
			try {
				DataOutputStream out = new DataOutputStream(bos);

				for (Object o: mgr.timeSorted.keyList()) {
					ModifierRecord item = (ModifierRecord) o;

					// The separate buffer lets the count and records be assembled before deciding
					// whether the group's header belongs in the output at all.
					ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
					DataOutputStream out2 = new DataOutputStream(bos2);

					List<IAdminHistoryDataRecord> list = mgr.timeSorted.get(item);
					List<IAdminHistoryDataRecord> toWrite = new ArrayList<>();
					if (!list.isEmpty()) {
						for (IAdminHistoryDataRecord record: list) {
							if (record.isPublic()) {
								toWrite.add(record);
							}
						}
						if (!toWrite.isEmpty()) {
							out2.writeInt(toWrite.size());
							for (IAdminHistoryDataRecord record: toWrite) {
								// The type byte comes before the record body because the loader
								// picks the matching IAdminHistoryLoader from it.
								out2.writeByte(record.getType());
								record.marshal(out2);
							}
						}
					}
					// A group whose records are all non-public is left out entirely. For example,
					// two private records under one modifier produce no bytes.
					if (!toWrite.isEmpty()) {
						out.writeUTF(item.userID);
						out.writeLong(item.time);
						out.write(bos2.toByteArray());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pers.setAdminHistory(bos.toByteArray());
	}
}
