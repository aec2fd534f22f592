package de.evbenia.admin.history.process;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.collections.SortedMapOfLists;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Managing (component) for access control history data.
 * 
 */
public class AdminHistoryManager implements IApplicationComponent, RepositoryPersistor.IHistoryCollector {

	/**
	 * True once the loader has finished, failed, or found no history file.
	 */
	public static final BooleanProperty loaded = new SimpleBooleanProperty();

	/**
	 * Records grouped by modifier (user id and time); the saver writes them in keyList order.
	 */
	public final SortedMapOfLists<ModifierRecord, IAdminHistoryDataRecord> timeSorted = new SortedMapOfLists<>();

	private AdminHistorySaver saver;
	private Environment env;
	public boolean finalDirty;

	@Override
	public String getId() {
		return this.getClass().getSimpleName();
	}

	@Override
	public double getPriorityLevel() {
		return 20.0;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;

		// Without a regular license nothing is registered, so saver stays null and no history is
		// loaded or saved.
		if (!AccessControlObservables.isRegularLicense()) {
			return;
		}
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		if (pers != null) {
			pers.registerDataLoader(new AdminHistoryLoader(this));
			pers.registerDataSaver(this.saver = new AdminHistorySaver(this));
			pers.registerHistoryCollector(this);
		}
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void dispose() {
	}

	/**
	 * Adds a list of new history data entries.
	 * 
	 * @param records A {@link List} of new entries, submitted by
	 * a particular user.
	 * @param userId The identifier of the corresponding user.
	 * @param lastModified   More fine-grained time stamp.
	 */
	public void addChanges(List<? extends IAdminHistoryDataRecord> records, String userId, long lastModified) {
		// An empty list creates no modifier entry and triggers no save.
		if (!records.isEmpty()) {
			ModifierRecord record = new ModifierRecord(userId, lastModified);
			timeSorted.getList(record).addAll(records);
			// Each addition rewrites the complete history, not just the new records.
			saveHistory();
		}
	}

	/**
	 * Writes the complete history to the repository.
	 */
	public void saveHistory() {
		saver.saveHistory();
	}

	public void assignProtectedUnit(AccessRule rule) {
		AccessControlManager acm = (AccessControlManager) env.getComponent("AccessControlManager");
		acm.assignProtectedUnit(rule, true);
	}

	/**
	 * Looks up the user type with the given id.
	 */
	public TypeDefinition getType(int id) {
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		return mmm.getUserType(id);
	}

	/**
	 * Removes rule records whose unit no longer exists and whose
	 * unit name is unknown.
	 */
	public void removePrivilegeHistoryRecordsForDeletedUnits() {
		for (IAdminHistoryDataRecord record2 : timeSorted.getAllElements()) {
			if (record2 instanceof AdminDataRecord) {
				AdminDataRecord record = (AdminDataRecord) record2;
				if (record.rule != null && record.rule.getUnit() == null && record.elementName == null) {
					// The modifier entry is dropped once its last record is removed, so no empty
					// group remains.
					ModifierRecord modifier = timeSorted.getContainingListKey(record);
					List<IAdminHistoryDataRecord> list = timeSorted.get(modifier);
					list.remove(record);
					if (list.isEmpty()) {
						timeSorted.remove(modifier);
					}
					// Makes the saver rewrite the history on its next saveData; otherwise this
					// removal would not be persisted.
					finalDirty = true;
				}
			}
		}
	}
}
