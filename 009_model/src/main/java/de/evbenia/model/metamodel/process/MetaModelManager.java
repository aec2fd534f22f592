package de.evbenia.model.metamodel.process;

import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.metamodel.persistence.MetaModelSaver;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Lexer;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Manager for meta-model-related entities.
 *
 */
public class MetaModelManager implements IApplicationComponent {

	public static final String APPENDIX_MARKER = "_#";

	/**
	 * GUI handler to regularly update the state of this changing instance.
	 */
	public final ChangeTrigger<Void> updateTrigger = new ChangeTrigger<>();

	/**
	 * Interface to obtain information on changed elements within this object.
	 */
	public final ChangeTrigger<List<MMHistoryDataRecord>> changeTrigger = new ChangeTrigger<>();

	private MetaModel mm;
	private Environment env;

	public MetaModelLoader loader;

	public boolean isNew = true;

	/**
	 * Mark editor dirty.
	 */
	public BooleanProperty dirty = new SimpleBooleanProperty();

	public boolean finalDirty;

	/**
	 * IDs in use by types (and, per type, by properties).
	 * This is the ID space for new types and properties.
	 *
	 */
	public Set<Integer> tdIds = new HashSet<>();
	public MapOfSets<Integer, Integer> pdIds = new MapOfSets<>();

	public List<MMHistoryDataRecord> records;

	public boolean dirtyRegistered;

	public String getId() { return "MetaModelManager"; }

	public double getPriorityLevel() { return 3; }

	public void initialize(Environment env) {
		this.env = env;

		// Without a persistor, no loader or saver is registered and loader stays null.
		RepositoryPersistor pers = getPers();
		if (pers != null) {

			pers.registerDataLoader(loader=new MetaModelLoader(this));
			pers.registerDataSaver(new MetaModelSaver(this));

		}
	}

	public void start() {}

	public void dispose() {}

	/**
	 * @return  MetaModel containing all model information of this manager
	 */
	public synchronized MetaModel getMetaModel() {
		// Created lazily. Synchronized so that concurrent first calls share one instance.
		if (mm == null)
			mm = new MetaModel();
		return mm;
	}

	private RepositoryPersistor getPers() {
		return (RepositoryPersistor)env.getComponent("RepositoryPersistor");
	}

	/**
	 * Does nothing.
	 */
	public void exportMetamodel(String fileName) {
	}

	/**
	 * Initialize rule managers for default values.
	 */
	public void initializeRuleManagers(ValidationContext ctx) {
		for (TypeDefinition td:getMetaModel().types) {
			for (PropertyDefinition pd:td.propDefs) {
				// Only non-blank defaults get a value manager. Null, empty and whitespace-only
				// defaults are skipped.
				if (pd.dfltValue != null && !pd.dfltValue.isBlank()) {
					pd.initDfltValueMgr(ctx);
				}
			}
		}
	}

	/**
	 * @return true if there have been any changes.
	 */
	public boolean commitDirtyElements() {
		// The GUI update fires even when nothing is dirty.
		updateTrigger.changed();
		return dirtyRegistered;
	}

	/**
	 * If anything is dirty, assign missing IDs, register the changes for history and notify listeners.
	 */
	public void saveChanges(List<MMHistoryDataRecord> records) {
		// Does nothing unless a change was registered. IDs are filled in before the changes go to
		// history and before listeners are notified.
		if (dirtyRegistered) {
			assignIds();
			getPers().registerChangesForHistory(records);
			changeTrigger.changed(records);
		}
	}


  /**
   * Make all still unassigned IDs receive a new one.
   */
	public void assignIds() {
		List<TypeDefinition> list = getMetaModel().types;
		// Rebuilds tdIds from the current types, so IDs of types no longer in the list become free
		// again.
		getIds(list);

		for (TypeDefinition td:list) {

			// Type ID
			//
			while (td.id == 0) {
				// This gives 0 to 254. 0 means unassigned and is rejected, so at most 254 types
				// can hold distinct IDs.
				int id = (int)(Math.random()*255);
				if (!tdIds.contains(id) && id != 0) {
					tdIds.add(id);
					td.id = id;
				}
			}

			// Property IDs are unique only within their type, keyed by the type ID. Existing ones
			// are collected first so that new ones cannot collide with later properties.
			Set<Integer> pids = pdIds.getList(td.id);
			for (PropertyDefinition pd:td.propDefs) {
				if (pd.id != 0) {
					pids.add(pd.id);
				}
			}

			for (PropertyDefinition pd:td.propDefs) {
				while (pd.id == 0) {
					// Same range as type IDs: 1 to 254 per type.
					int id = (int)(Math.random()*255);
					if (!pids.contains(id) && id != 0) {
						pids.add(id);
						pd.id = id;
					}
				}
			}
		}
	}

	private void getIds(List<TypeDefinition> list) {
		tdIds = new HashSet<>();
		for (TypeDefinition td:list) {
			if (td.id != 0)
				tdIds.add(td.id);
		}


	}

	/**
	 * Return type by name.
	 *
	 * @param name not {@code null}
	 * @return type with given name
	 */
	public TypeDefinition getType(String name) {
		return getMetaModel().getType(name);
	}

	/**
	 * Return user defined type by name.
	 *
	 * @param name not {@code null}
	 * @return type with given name
	 */
	public TypeDefinition getUserType(String name) {
		return getMetaModel().getUserType(name);
	}

	public final TypeDefinition getUserType(int id) {
		return getMetaModel().getUserType(id);
	}

	/**
	 * Access to all current model types, preceded by a {@code null} entry.
	 *
	 * @return not {@code null}
	 */
	public final <E> Function<E, List<TypeDefinition>> getUserTypes() {
        // The argument is ignored. Each call builds a fresh list whose first entry is null,
        // followed by all types in model order.
        return e -> {
            List<TypeDefinition> types = new ArrayList<>();
            types.add(null);
            types.addAll(getMetaModel().types);
            return types;
        };
    }

	/**
	 * @return non-{@code null} if only a single type is available.
	 */
	public TypeDefinition getSingleType() {
    	return getMetaModel().types.size() == 1 ? getMetaModel().types.get(0) : null;
    }

	  public void moveType(TypeDefinition td, TypeDefinition target) {
		  getMetaModel().moveType(td, target);
	  }


	/**
	 * Guarantee that there is at least one type in the model.
	 */
	public void createInitialType() {
		// Only acts when the model has no user types, so repeated calls add nothing.
		if (!getMetaModel().hasUserTypes()) {
			TypeDefinition td = new TypeDefinition();
			td.setName(getInitialTypeName());
			td.color = ColorUtil.getColorString(ColorUtil.nextColor());
			getMetaModel().addType(td);
			// The new type gets its ID right away, before its TypeManager is marked dirty.
			assignIds();
			dirtyRegistered = true;

			TypeManager tm = ((ModelKernelManager)env.getComponent("KernelManager")).getTypeManager(td);
			tm.markDirty();
		}
	}

	public static String getInitialTypeName() {
		return I18NMessages.getMessage(I18NKeys.firstType);
	}

	/**
	 * Guarantee that there are three properties in case there is only a single type in the model.
	 */
	public void createInitialProps() {
		// Applies only when the model has exactly one type and that type has no properties.
		if (getMetaModel().types.size() == 1) {
			TypeDefinition td = getMetaModel().types.get(0);

			if (td.propDefs.isEmpty()) {
				for (int i=1;i<=3;++i) {
					// The index 1 to 3 is passed into the message. The property receives td as its
					// owner here and is not added anywhere else in this method.
					new PropertyDefinition(td, I18NMessages.getMessage(I18NKeys.firstProperty, i), BaseTypeFactory.getStringType());
				}
				assignIds();
				dirtyRegistered = true;
			}
		}
	}

	/**
	 * Turns a name into an identifier: special characters are removed, whitespace
	 * becomes '_' and a '#' is prefixed if it does not start with a name token.
	 */
	public static String adaptName(String name) {
		name = Tokens.removeSpecialChars(name);
		List<RulePartition> list = new Lexer().scan(name);
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		// Only the first non-whitespace token decides the '#' prefix. Leading whitespace still
		// becomes '_' before it, so a name that starts with a blank and then a non-name token
		// yields "_#…".
		for (RulePartition part:list) {
			if (part.token == Tokens.WS) {
				// Each whitespace token becomes one '_'.
				sb.append('_');
			} else {
				if (first && part.token != Tokens.NAME)
					sb.append('#');
				sb.append(part.getText());
				first = false;
			}
		}
		return sb.toString();
	}
}
