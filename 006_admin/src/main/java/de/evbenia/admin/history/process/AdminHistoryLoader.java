/*
 * Reads the persisted administration history once the repository has finished loading its other
 * data. loadData only registers a listener, and readAdminHistoryFile does the work when
 * dataLoadingFinished fires. The stream is a run of groups, each holding a user id, a long time
 * stamp, a record count and typed records. Each record's type byte picks one of the registered
 * IAdminHistoryLoader instances, and the results are appended to the manager's timeSorted map
 * under a ModifierRecord. After the stream ends, rule records are linked to their protected units
 * or to names gathered from deleted-unit records, and the manager drops rule records that stay
 * unresolved.
 */
package de.evbenia.admin.history.process;

import de.evbenia.admin.I18NKeys;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.accessControl.IProtectedHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the persisted administration history.
 * 
 */
public class AdminHistoryLoader implements IDataLoader {

	private RepositoryPersistor pers;
	private AdminHistoryManager mgr;

	public AdminHistoryLoader(AdminHistoryManager mgr) {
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
	public II18nMsg getLoadDescription() {
		return I18NKeys.histLoadTask;
	}

	@Override
	public II18nMsg getInitDescription() {
		return I18NKeys.histInitTask;
	}

	@Override
	public void dispose() {
	}

	private void readAdminHistoryFile() {
		try {
			Map<Integer, IAdminHistoryLoader> loaderMap = new HashMap<Integer, IAdminHistoryLoader>();
			for (IDataLoader loader: pers.getAllLoaders(IAdminHistoryLoader.class)) {
				// If two loaders report the same record type, the one registered later replaces
				// the earlier one in the map.
				loaderMap.put(((IAdminHistoryLoader) loader).getAdminHistoryRecordType(), (IAdminHistoryLoader) loader);
			}

			long date = pers.zip.getModificationDate("adminChanges.history");
			long start = 1447023600000l; // 9.11.2015
			long end = 1449183600000l; // 4.12.2015
			// The modification time must lie strictly inside the fixed bounds. Only then are
			// stored key ordinals from 13 upward shifted by one during AdminDataRecord.load.
			if (start < date && date < end) {
				AdminDataRecord.bugfix = true;
			}

			end = 1446159600000l; // 30.10.2015
			if (date < end) {
				MMHistoryDataRecord.bugfix = true;
			}

			Map<Integer, String> deleted = new HashMap<Integer, String>();
			DataInputStream in = new DataInputStream(pers.getAdminHistory());
			try {
				for(;;) {
					// The loop has no exit condition. It ends only when a read hits the end of the
					// stream and throws EOFException, which the catch below treats as normal
					// completion.
					ModifierRecord record = new ModifierRecord(in.readUTF(), in.readLong());
					List<IAdminHistoryDataRecord> list = null;

					int size = in.readInt();
					for (int i = 0; i < size; i++) {
						byte type = in.readByte();
						// The byte is widened to an int to match the map keys. AdminDataRecord,
						// for example, writes type 1 and is found under key 1.
						IAdminHistoryLoader loader = loaderMap.get((int) type);
						if (loader == null) {
							throw new IOException("no loader found for history type: " + type);
						}
						IAdminHistoryDataRecord data = loader.loadHistoryRecord(in);
						if (data != null) {
							if (data instanceof IProtectedHistoryDataRecord) {
								IProtectedHistoryDataRecord protectedRecord = (IProtectedHistoryDataRecord) data;
								if (protectedRecord.wasDeleted()) {
									deleted.putAll(protectedRecord.getDeletedCandidates());
								}
							}
							// The group's list is fetched only when a loader returns a non-null
							// record.
							if (list == null) {
								list = mgr.timeSorted.getList(record);
							}
							list.add(data);
						}
					}

				}
			} catch (EOFException eof) { // end of file reached
				//assign protected unit
				for (IAdminHistoryDataRecord record2 : mgr.timeSorted.getAllElements()) {
					if (record2 instanceof AdminDataRecord) {
						AdminDataRecord record = (AdminDataRecord) record2;
						if (record.rule != null) {
							mgr.assignProtectedUnit(record.rule);
							if (record.rule.getUnit() == null) {
								// The rule type occupies the upper 16 bits and the key the lower
								// 16, which matches how the deleted-candidate map is keyed. For
								// example, type 2 and key 5 give 131077.
								Integer key = (record.rule.type << 16) + record.rule.key;
								String candidate = deleted.get(key);
								if (candidate != null) {
									record.elementName = candidate;
								} else {
									Logger.logInternalError(this, "no unit found for " + record.rule, null);
								}
							}
						}
					}
				}

				// This must run after the name assignment above, so that only records with neither
				// a unit nor a name are removed.
				mgr.removePrivilegeHistoryRecordsForDeletedUnits();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException fnf) {
			// no access administration data available; ignore
		} catch (Exception e) {
			Logger.logInternalError(this, "Cannot read history file.", e);
		}
		// The flag is set after success, after a missing file and after any other failure alike.
		AdminHistoryManager.loaded.set(true);
	}

	@Override
	public void loadData() {
		// Reading is deferred until all loaders have finished.
		pers.dataLoadingFinished.addListener( observ -> readAdminHistoryFile());
	}

	@Override
	public void initializeData() {
	}

	@Override
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
		return null;
	}

	@Override
	public boolean applyChangeItem(IChangeItem item, String userId, long lastModified) {
		return false;
	}

	@Override
	public void finalizeChangeRecordReading() {
	}

}
