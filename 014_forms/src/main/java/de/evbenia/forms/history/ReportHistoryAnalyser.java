package de.evbenia.forms.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.tableview.process.TableDescriptionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyses form description change items and attaches history records to them.
 */
public class ReportHistoryAnalyser {

	private TableDescriptionsManager mgr;


	public ReportHistoryAnalyser(TableDescriptionsManager mgr) {
		this.mgr = mgr;
	}


	/**
	 * Creates history records for report creation and change events.
	 */
	public void analyseChangeItem(FormDescriptionChangeItem ci) {
		List<IAdminHistoryDataRecord> records = new ArrayList<IAdminHistoryDataRecord>();

		// Only change types 31 and 32 produce records; every other type adds nothing.
		switch (ci.getChangeType()) {
		case 31: // view created
			FormHistoryDataRecord record = new FormHistoryDataRecord(this.mgr,FormHistoryDataRecordKey.formCreated,ci.getId(),ci.getName());
			// The change item's section becomes the reference name shown for a created report.
			record.refName = ci.section;
			records.add(record);
			break;

		case 32: // view changed
			records.add(new FormHistoryDataRecord(this.mgr,FormHistoryDataRecordKey.formChanged,ci.getId(),ci.getName()));
			break;
		}


		// Records are attached only when one was created, so other change types leave the item
		// untouched.
		if (!records.isEmpty()) {
			ci.addDataRecords(records);
		}
	}


}
