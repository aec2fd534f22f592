package de.evbenia.model.ui.history.control;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TreeItem;

/**
 * Controller class connecting views and data history.
 */
public class DataHistoryConnector {

	// access to model data bases
	private final MetaModelManager mmm;
	private final DataHistoryPersistor dPers;

	// bindings and filter related stuff
	public final ObjectProperty<LocalDate> fromDate = new SimpleObjectProperty<LocalDate>() {
		// Only set() recomputes start, and setValue() passes through it. A value arriving through
		// bind() would leave start unchanged.
		@Override
		public void set(LocalDate date) {
			super.set(date);
			if (date == null) {
				// -1 means no lower bound. getModifierRecords only applies start when it is > 0.
				start = -1;
			} else {
				// The chosen day begins at local midnight in the system time zone, in epoch
				// milliseconds.
				long time = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

				long oldest = dPers.getOldestModifierTime();
				// A date earlier than the oldest stored modifier time is raised to that time.
				if (time < oldest) {
					time = oldest;
				}

				start = time;
			}
		}
	};

	public final ObjectProperty<LocalDate> toDate = new SimpleObjectProperty<LocalDate>() {
		// end is checked against start only when toDate is set. A later change to fromDate does
		// not revisit end.
		@Override
		public void set(LocalDate date) {
			super.set(date);
			if (date == null) {
				// -1 means no upper bound. getModifierRecords only applies end when it is > 0.
				end = -1;
			} else {
				// The chosen end day is included up to the last millisecond before the next local
				// midnight.
				long time = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;

				long oldest = dPers.getOldestModifierTime();
				if (time < oldest) {
					time = oldest;
				}
				// An end before start is moved to start + 86,400,000 ms, so the range covers at
				// least one day after start.
				if (time < start) {
					time = start + DateUtil.DAY_IN_MILLIS; // one day later
				}
				end = time;
			}
		}
	};

	public final BooleanProperty hasArchives = new SimpleBooleanProperty();

	/**
	 * List of filter objects. In case of non-existing explicit configuration
	 * exactly one trivial filter is kept, at any time.
	 */
	public final TransactionalList<HistoryFilter> filters = new TransactionalList<>();

	private final BooleanExpression filtersEmpty = Bindings.isEmpty(filters);
	{
		// This runs at once and on every change. The list is never left empty: the initial list
		// and any list whose last filter is removed get one trivial HistoryFilter.
		BindUtils.addAndRunListener(filtersEmpty, (observable, oldValue, isEmpty) -> {
			if (isEmpty) {
				// A trivial filter matches every record through matchsEmptyType, so it shows
				// everything.
				filters.add(new HistoryFilter()); 
			}
		});
	}

	/**
	 * Time stamps with range of time (encoded values)
	 */
	private long start;
	private long end;

	// construction
	{
		// -1 marks both bounds as unset until a date is chosen.
		this.start = -1;
		this.end = -1;
	}

	/**
	 * Constructor resolving the model components.
	 */
	public DataHistoryConnector() {
		Environment env = StartUpManager.getDefault().getEnv();
		this.mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		this.dPers = ((ModelHistoryManager) env.getComponent("HistoryManager"))
				.getDataHistoryPersistor();
	}

	// tree related stuff
	private TreeItem<Element> root;

	/**
	 * Get root of entries.
	 * 
	 * @return root element
	 */
	public synchronized TreeItem<Element> getRoot() {
		// The root is created lazily under the lock. It is reached both from the dialog and from
		// the FX task queued in applyFilter.
		if (root == null) {
			root = new TreeItem<>();
			root.setExpanded(true);
		}

		return root;
	}

	/**
	 * Add another filter entry.
	 */
	public void addFilter() {
		filters.add(new HistoryFilter());

	}

	/**
	 * Remove filter from filter list.
	 * 
	 * @param filter
	 *            to be removed
	 */
	public void removeFilter(HistoryFilter filter) {
		filters.remove(filter);
	}

	/**
	 * Get list with type proposals including a null element.
	 * 
	 * @return list of objects
	 */
	public List<TypeDefinition> getTypes() {
		List<TypeDefinition> types = new ArrayList<>();
		// The leading null is the "no type" choice offered to the filter field.
		types.add(null);
		types.addAll(mmm.getMetaModel().types);
		return types;
	}

	/**
	 * Proposal list for properties with respect to given filter.
	 * 
	 * @param filter
	 * @return list of proposals
	 */
	public List<PropertyDefinition> getPropertyProposals(HistoryFilter filter) {
		List<PropertyDefinition> props = new ArrayList<>();

		TypeDefinition td = filter.type.get();
		// With no type chosen, no properties are proposed. Otherwise a null "no property" choice
		// is included.
		if (td != null) {
			props.add(null);
			props.addAll(td.propDefs);
			Collections.sort(props);
		}

		return props;
	}

	/**
	 * Proposal list for modification types.
	 * 
	 * @return list of proposals
	 */
	public List<I18NKeys> getChangeTypeProposals(HistoryFilter filter) {
		List<I18NKeys> d = new ArrayList<>();
		d.add(null);

		PropertyDefinition pd = filter.property.get();
		// With no property, every change kind is offered. A base-type property allows only "set",
		// and any other property allows only "linked" and "cut".
		if (pd == null) {
			d.add(I18NKeys.chTypeCreated);
			d.add(I18NKeys.chTypeDeleted);
		}

		if (pd == null || pd.getType().isBaseType()) {
			d.add(I18NKeys.chTypeSet);
		}

		if (pd == null || !pd.getType().isBaseType()) {
			d.add(I18NKeys.chTypeLinked);
			d.add(I18NKeys.chTypeCut);
		}

		return d;
	}

	/**
	 * Apply the filters and rebuild the tree entries.
	 */
	public void applyFilter() {
		List<TreeItem<Element>> sections = new LinkedList<>();

		// Only the five newest records are expanded. Every record counts, including one later
		// dropped because no entries match.
		int i = 5;
		for (ModifierRecord record : getModifierRecords()) {
			TreeItem<Element> item = new TreeItem<>(new Element(record, true));

			if (i-- > 0) {
				item.setExpanded(true);
			}

			List<TreeItem<Element>> entries = getEntries(record);

			// A modifier with no matching entries gets no section.
			if (!entries.isEmpty()) {
				item.getChildren().setAll(entries);
				sections.add(item);
			}
		}

		// The tree is built on the calling thread and only handed to the FX thread for the swap of
		// children.
		FXRunner.runLater(() -> getRoot().getChildren().setAll(sections));
	}

	/**
	 * Retrieve relevant modifier records from persistence.
	 * 
	 * @return modifier records within the time range, newest first
	 */
	private List<ModifierRecord> getModifierRecords() {
		List<ModifierRecord> reverse = new ArrayList<>();

		// The early break relies on keyList() being in ascending time order. Null keys are
		// skipped.
		for (Object o : dPers.timeSorted.keyList()) {
			if (o != null) {
				if (start > 0 && ((ModifierRecord) o).time < start) {
					continue;
				}
				if (end > 0 && end < ((ModifierRecord) o).time) {
					break;
				}

				reverse.add((ModifierRecord) o);
			}
		}
		// Reversing the ascending list gives newest first.
		Collections.reverse(reverse);

		return reverse;
	}

	/**
	 * Get all data entries related to this modifier record.
	 * 
	 * @param record
	 * @return matching tree entries
	 */
	private List<TreeItem<Element>> getEntries(ModifierRecord record) {
		List<TreeItem<Element>> entries = new LinkedList<>();

		for (DataRecord d : dPers.timeSorted.getElements(record)) {
			if (match(d)) {
				entries.add(new TreeItem<>(new Element(d, false)));
			}
		}

		return entries;
	}

	/**
	 * Match with filters.
	 * 
	 * @param d
	 * @return true in case of match
	 */
	private boolean match(DataRecord d) {
		// A filter list that is empty accepts everything, the same result as a single trivial
		// filter.
		if (filters.isEmpty()) {
			return true;
		}

		// Filters are ORed: any one match keeps the record.
		for (HistoryFilter f : filters) {
			if (f.checkDataRecord(d)) {
				return true; // matched
			}
		}

		return false; // unmatched
	}

	// view related stuff ----------------------------------------------------

	/**
	 * Toplevel elements, which could group entries belonging to modifier.
	 */
	public static class Element {

		private String text;
		private boolean isSection;

		/**
		 * Constructor based on section role.
		 * 
		 * @param entry
		 * @param isSection
		 */
		public Element(Object entry, boolean isSection) {
			this.isSection = isSection;
			// The label is captured once, so later changes to the record do not update it.
			text = entry.toString();
		}

		public boolean isGroup() {
			return isSection;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
