package de.evbenia.model.metamodel.process;

import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.elements.process.ControlledPathManager;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages and administrates all instances of {@link ControlledPathTypeDefinition}.
 *
 */
public class ControlledPathTypeManager implements IApplicationComponent {

	private Environment env;
	/**
	 * Holds one definition per owner property, matched by identity rather than equals.
	 */
	private transient List<ControlledPathTypeDefinition> cPathTypes = new ArrayList<>();

	public String getId() { return "ControlledPathTypeManager"; }

	public double getPriorityLevel() { return 6.4; }

	public void initialize(Environment env) {
		this.env = env;

		// Property types can only be resolved after the meta-model data has been loaded, so this
		// work waits for MM_DATA_LOADED.
		Notifier.addListener(new Listener(this, MetaModelLoader.MM_DATA_LOADED, Listener.ONETIME | Listener.SAME_THREAD) {
			@Override
			public void handleEvent(Notifier.Notification event) { ControlledPathTypeManager.this.initializeAfterLoad(); }
		});
	}

	public void start() {}

	public void dispose() {
		// Removes every listener registered with this component as owner, including the load
		// listener.
		Notifier.removeListener(this);
		ControlledPathManager.getDefault().dispose();
	}

	/**
	 * Sets correct property types and initializes the corresponding definitions.
	 */
	public void initializeAfterLoad() {
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");

		// Every property declared with typeRef "ControlledPath" gets its own definition. A
		// repeated load reuses the definition already created for the same property object.
		for(TypeDefinition td: mmm.getMetaModel().types)
			for(PropertyDefinition pd: td.propDefs)
				if("ControlledPath".equals(pd.typeRef))
					pd.setType(getCPathType(pd));

		// This runs only after every ControlledPath property has its definition, so the loop below
		// covers all of them.
		initializeControlledPathTypeDefinitions();
	}

	/**
	 * Analyzes the rules of controlled path definitions to allow for path cascading.
	 */
	public void initializeControlledPathTypeDefinitions() {
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		for(ControlledPathTypeDefinition cptd: cPathTypes) {
			PropertyDefinition pd = cptd.ownerPropDef;
			TypeDefinition baseTd = pd.getOwner();
			// Each rule is parsed in the validation context against the type that owns the
			// property, not against the target type.
			Parser parser = new Parser(vMgr.globalContext.validationCtx, baseTd);
			ParsedRule parsedRule = parser.parseAndTest(pd.getValues());
			cptd.setPathCascade(parsedRule.getCorrectPath());
		}
	}

	/**
	 * Access to globally managed {@link ControlledPathTypeDefinition}s.
	 *
	 * @param pd owner property
	 * @return previous or new {@link ControlledPathTypeDefinition}, never {@code null}
	 */
	public ControlledPathTypeDefinition getCPathType(PropertyDefinition pd) {
		// Matching uses ==, so an equal but distinct property gets a new definition.
		for(ControlledPathTypeDefinition type: cPathTypes)
			if(type.ownerPropDef == pd)
				return type;

		ControlledPathTypeDefinition td = new ControlledPathTypeDefinition(pd, env);
		cPathTypes.add(td);
		return td;
	}

	/**
	 * Search and return property definitions with controlled path type.
	 *
	 * @param baseTd owner
	 * @return all properties of this type having a controlled path type, not {@code null}
	 */
	public List<PropertyDefinition> findCPathProps(TypeDefinition baseTd) {
		List<PropertyDefinition> result = new ArrayList<>();
		for(PropertyDefinition pd: baseTd.propDefs)
			if(pd.getType() instanceof ControlledPathTypeDefinition)
				result.add(pd);
		return result;
	}

	/**
     * Removes a {@link ControlledPathTypeDefinition} from the managed ones.
     *
     * @param td type to remove
     */
	public void removeCPathTypeDefinition(ControlledPathTypeDefinition td) {
		// Does nothing if td is not managed here.
		cPathTypes.remove(td);
	}
}
