package de.evbenia.model.filters.process;

import de.evbenia.core.collections.SortedMapOfLists;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.filters.persistence.ParametricFiltersLoader;
import de.evbenia.model.filters.persistence.ParametricFiltersSaver;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.List;

/** The central repository for the saved parametric filters, grouped by category.
 * It registers the loader and saver for the filters and parses the rule-definition strings when the filters are requested.
 * Changes are tracked by the {@link de.evbenia.core.undo.UndoManager} this class extends.
 */
public class ParametricFiltersManager extends UndoManager implements IApplicationComponent {
	/** Notification type broadcasted when the list of saved parametric filters has been modified.
	 */
	public final EventType MODIFIED = new EventType();

	/**
	 * Notification type sent by commitDirtyElements, with this manager as the source.
	 */
	public EventType COMMIT_DIRTY_ELEMENTS = new EventType();

	private Environment env;

	/**
	 * Set only by initialize when a RepositoryPersistor exists, so persistFilters requires that
	 * initialize has found one.
	 */
	private ParametricFiltersSaver saver;

	/** Set once the filters have been persisted.
	 */
	public boolean finalDirty;

	/** The stored filter groups, per category.
	 */
	public final SortedMapOfLists<FilterCategory, NamedFilterGroup> filters = new SortedMapOfLists<>();

	/** {@inheritDoc}
	 */
	@Override
	public String getId() {
		return "ParametricFiltersManager";
	}

	/** {@inheritDoc}
	 */
	@Override
	public double getPriorityLevel() {
		return 6.1;
	}

	/** {@inheritDoc}
	 */
	@Override
	public void initialize(Environment env) {
		this.env = env;
		// Without a RepositoryPersistor, no loader or saver is registered. Filters are then
		// neither loaded nor saved, and saver stays null.
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		if (pers != null) {
			pers.registerDataLoader(new ParametricFiltersLoader(this));
			// The saver is kept so persistFilters can call it directly, outside the persistor's
			// own save cycle.
			pers.registerDataSaver(saver = new ParametricFiltersSaver(this));
		}
	}

	/** {@inheritDoc}
	 */
	@Override
	public void start() { // no action at startup
	}

	/** {@inheritDoc}
	 */
	@Override
	public void dispose() {
		Notifier.removeListener(MODIFIED);
	}

	/** Get the categories that have been defined.
	 * @return the categories the filters are grouped into
	 */
	public Object[] getCategories() {
		return this.filters.keyList();
	}

	/** Get the list of filters associated to a particular given category.
	 * @param category the 'folder' category used for the grouping
	 * @return the filters with their rules parsed, or null if the category is unknown
	 */
	public List<NamedFilterGroup> getFilterGroups(FilterCategory category) {
		// An unknown category yields null rather than an empty list, so callers must check for
		// null.
		if (!this.filters.containsKey(category)) {
			return null;
		}
		// Rules are parsed again on every call. Each TypeFilter's td and rule are overwritten, so
		// they follow the current meta-model and variables.
		List<NamedFilterGroup> elements = filters.getElements(category);
		for (NamedFilterGroup filter : elements) {
			parseFilterRules(filter);
		}
		return elements;
	}

	/**
	 * Replaces td and rule of every type filter in place. The validation context passed to the
	 * Parser is null when no VariablesManager is registered.
	 */
	private void parseFilterRules(NamedFilterGroup modelfilters) {
		for (TypeFilter tFilter : modelfilters.typeFilters) {
			// resolve the type against the current meta-model before parsing the rule
			tFilter.td = this.getMmm().getType(tFilter.type);
			tFilter.rule = new Parser(getVCtx(), tFilter.td).parseAndTest(tFilter.path);
		}
	}

	/** Get the global validation context used for parsing the filter rules.
	 * @return {@link de.evbenia.model.ruleparsing.entities.ValidationContext}, or null if no variables manager is available
	 */
	public ValidationContext getVCtx() {
		VariablesManager varMgr = (VariablesManager) this.env.getComponent("VariablesManager");
		return varMgr != null ? varMgr.globalContext.validationCtx : null;
	}

	/** Get a reference to the meta-model manager.
	 * @return {@link MetaModelManager}
	 */
	public MetaModelManager getMmm() {
		return (MetaModelManager) this.env.getComponent("MetaModelManager");
	}

	/** Notifies listeners to commit dirty elements, but only if there are undo transactions. */
	public void commitDirtyElements() {
		// Listeners are only asked to commit when the undo manager has recorded something.
		if (this.hasUndoTransactions()) Notifier.notify(this.COMMIT_DIRTY_ELEMENTS, this);
	}

	/** Persists the filter changes and sets {@link #finalDirty}.
	 */
	public void persistFilters() {
		this.saver.persistFilters();
		// Set only after the saver returns, so finalDirty stays unchanged if persisting throws.
		this.finalDirty = true;
	}
}
