/*
 * Turns one table description change item into history records and hands them to the repository
 * persistor in a single call, together with the user id and modification time. Section creation,
 * section rename, description delete and description move can produce records. Any other change
 * type, or a move whose section did not change, produces no record, and then the persistor is not
 * called.
 */
package de.evbenia.views.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.persistence.TableDescriptionChangeItem;

import java.util.ArrayList;
import java.util.List;

/** This class analyses table description changes.
 *
 */
public class ViewHistoryAnalyser {

	private ViewDescriptionsManager mgr;
	private RepositoryPersistor pers;

	public ViewHistoryAnalyser(ViewDescriptionsManager mgr, RepositoryPersistor pers) {
		this.mgr=mgr;
		this.pers=pers;
	}

	public void analyseChangeItem(TableDescriptionChangeItem ci, String userId, long lastModified) {
		List<IAdminHistoryDataRecord> records = new ArrayList<IAdminHistoryDataRecord>();
		ViewHistoryDataRecord record;
		switch (ci.getChangeType()) {
		case TableDescriptionChangeItem.SECTION_CREATE:
			records.add(new ViewHistoryDataRecord(mgr, ViewHistoryDataRecordKey.sectionCreated, ci.section));
			break;
		case TableDescriptionChangeItem.SECTION_RENAME:
			record = new ViewHistoryDataRecord(mgr, ViewHistoryDataRecordKey.sectionRenamed, ci.section);
			// For a rename, the old name becomes refName, and the public flag from before the
			// change is kept.
			record.refName=ci.oldName;
			record.wasPublic = ci.wasPublic;
			records.add(record);
			break;
		case TableDescriptionChangeItem.DESC_DELETE:
			record = new ViewHistoryDataRecord(mgr, ViewHistoryDataRecordKey.viewDeleted, ci.getId(), ci.getName());
			record.wasPublic=ci.wasPublic;
			records.add(record);
			// A delete can yield two records: the deleted view and, when a sub item is present,
			// its deleted section with that sub item's own public flag.
			if (ci.subItem!=null) {
				record = new ViewHistoryDataRecord(mgr, ViewHistoryDataRecordKey.sectionDeleted, ci.subItem.section);
				record.wasPublic=ci.subItem.wasPublic;
				records.add(record);
			}
			break;
		case TableDescriptionChangeItem.DESC_MOVE:
			// A move is logged only when the old name is known and differs from the current
			// section. For example, oldName "A" with section "B" gives a viewMoved record with
			// refName "B", while "A" with "A" gives none.
			if (ci.oldName!=null && !ci.oldName.equals(ci.section)) {
				record = new ViewHistoryDataRecord(mgr, ViewHistoryDataRecordKey.viewMoved, ci.getId(), ci.getName());
				record.refName=ci.section;
				records.add(record);
			}
			break;
		}
		if (!records.isEmpty())
			pers.registerChangesForHistory(records, userId, lastModified);
	}
}
