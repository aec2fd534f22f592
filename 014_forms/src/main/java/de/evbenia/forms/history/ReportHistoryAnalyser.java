package de.evbenia.forms.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyses form description change items and registers history records for them.
 */
public class ReportHistoryAnalyser {

	private ViewDescriptionsManager mgr;

	private RepositoryPersistor pers;


	public ReportHistoryAnalyser(ViewDescriptionsManager mgr, RepositoryPersistor pers) {
		this.mgr = mgr;
		this.pers = pers;
	}


	/**
	 * Creates history records for report creation and change events.
	 */
	public void analyseChangeItem(FormDescriptionChangeItem ci) {
		List<IAdminHistoryDataRecord> records = new ArrayList<IAdminHistoryDataRecord>();

		// Only report creations and content changes produce records; every other type adds nothing.
		switch (ci.getChangeType()) {
		case FormDescriptionChangeItem.REPORT_CREATE: // view created
			FormHistoryDataRecord record = new FormHistoryDataRecord(this.mgr,FormHistoryDataRecordKey.formCreated,ci.getId(),ci.getName());
			// The change item's section becomes the reference name shown for a created report.
			record.refName = ci.section;
			records.add(record);
			break;

		case FormDescriptionChangeItem.FORM_CONTENT: // view changed
			records.add(new FormHistoryDataRecord(this.mgr,FormHistoryDataRecordKey.formChanged,ci.getId(),ci.getName()));
			break;
		}


		// Records are registered only when one was created, so other change types add nothing to
		// the history.
		if (!records.isEmpty()) {
			this.pers.registerChangesForHistory(records);
		}
	}


}
