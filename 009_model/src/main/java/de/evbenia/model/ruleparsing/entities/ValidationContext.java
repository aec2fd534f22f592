/*
 * Holds the state of one rule validation: defined variables, the parsed rules of the current line
 * with an editable flag, and type groupings. Contexts form a chain through parent, and a child
 * shares its parent's environment, from which the model managers are fetched by component name.
 * Variable and affected-type queries merge this context's entries with those of all ancestors,
 * while rule manager registration is pushed up to every ancestor. After validation, activateRules
 * runs the registered initializers; after a document edit, updatePaths refreshes the registered
 * rule managers.
 */
package de.evbenia.model.ruleparsing.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.IRuleInitializer;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

/**
 * Class for storing the current validation state.
 *
 */
public class ValidationContext {

	public final Environment env;
	public final ValidationContext parent;
	/**
	 * Local to this context; addVariable skips a variable already contained, but the same variable
	 * may still exist in an ancestor.
	 */
	public final TransactionalList<VariableDefinition> variables = new TransactionalList<>();
	/**
	 * Each parsed rule of the line maps to TRUE if it may be edited.
	 */
	public final ListSortedMap<ParsedRule, Boolean> lineRules = new ListSortedMap<>();
	public final Map<TypeDefinition, TypeDefinition> groupings = new HashMap<>();

	// to initialize
	public VariableDefinition initializingVariable;

	// for value creation:
	// the first assignable property must be taken.
	public PropertyDefinition defaultPd;

	/**
	 * Root context: parent stays null, so getGlobalContext returns this instance.
	 */
	public ValidationContext(Environment env) {
		this.env = env;
		this.parent = null;
	}

	/**
	 * A child reuses the parent's environment, so both resolve the same managers.
	 */
	public ValidationContext(ValidationContext parent) {
		this.env = parent.env;
		this.parent = parent;
	}

	public MetaModelManager getMmm() {
		// The cast throws ClassCastException if the component registered under this name has
		// another type.
		return (MetaModelManager) env.getComponent("MetaModelManager");
	}
	
	public ModelKernelManager getModelKernelManager() {
		return (ModelKernelManager) env.getComponent("KernelManager");
	}
		
	public TypeManager getTypeManager(TypeDefinition td) {
		return getModelKernelManager().getTypeManager(td);
	}

	public ParametricFiltersManager getPFilterMgr() {
		return (ParametricFiltersManager) env.getComponent("ParametricFiltersManager");
	}

	public void clear() {
		variables.clear();
	}

	public ValidationContext getGlobalContext() {
		// Walks the parent chain to the root context.
		return parent == null ? this : parent.getGlobalContext();
	}

	public List<VariableDefinition> getAllVariables() {
		// This context's variables come first, then each ancestor's in turn; duplicates across
		// levels are kept.
		List<VariableDefinition> vars = new ArrayList<>(variables);

		if (parent != null)
			vars.addAll(parent.getAllVariables());
		return vars;
	}

	public List<VariableDefinition> getVariables(TypeDefinition td) {
		// Only this context is searched, and base types are compared by identity.
		return variables.stream().filter(var -> var.getBaseType() == td)
								 .collect(Collectors.toList());
	}

	public void addVariable(VariableDefinition var) {
		if (!variables.contains(var))
			variables.add(var);
	}

	public void removeVariable(VariableDefinition var) {
		variables.remove(var);
	}

	/**
	 * Map for all rules of a line; TRUE for editable.
	 * 
	 * @return All rules of the current line, if initialized.
	 */
	public ListSortedMap<ParsedRule, Boolean> getLineRules() {
		return lineRules;
	}

	/**
	 * @param rule
	 * @return Whether the edit is enabled; false for unknown rules.
	 */
	public boolean isEditEnabled(ParsedRule rule) {
		Boolean editable = lineRules.get(rule);
		// A rule absent from the map yields null, which is reported as not editable.
		return editable != null ? editable : false;
	}

	/**
	 * Collects the resulting types of this line's rules, then unions in those of every ancestor;
	 * rules without a resulting type are skipped.
	 */
	public Set<TypeDefinition> getAllAffectedTypes() {
		Set<TypeDefinition> types = new HashSet<>();
		if (lineRules != null) {
			for (ParsedRule rule : lineRules.keySet()) {
				TypeDefinition td = rule.getResultingType();
				if (td != null)
					types.add(td);
			}
		}

		if (parent != null)
			types.addAll(parent.getAllAffectedTypes());

		return types;
	}

	public boolean hasCascadingRule(TypeDefinition td) {
		if (lineRules != null) {
			for (ParsedRule rule : lineRules.keyList()) {
				IOperand path = rule.getCorrectPath();
				if (path == null)
					continue;

				// A rule counts when its path continues past the first segment, starts at td, and
				// its resulting property is itself of the base type.
				TypeDefinition base = path.getBaseType();
				PropertyDefinition pd = path.getResultingPropDef();

				// invisible base properties!
				if (path.getNextSegment() != null && base == td && pd != null && base == pd.getType()) {
					return true;
				}
			}
		} else
			return false;

		return false;
	}
	
	public Set<ParsedRule> getLineRulesForType(TypeDefinition td) {
		Set<ParsedRule> rules = new HashSet<>();
		if (lineRules != null) {
			for (ParsedRule rule : lineRules.keySet()) {
				TypeDefinition tdx = rule.getResultingType();
				// Types are compared by identity, not equals.
				if (tdx == td)
					rules.add(rule);
			}
		} else
			return rules;
		
		return rules;
	}

	/**
	 * Weak keys let registered objects be garbage collected; the map values are unused and always
	 * null.
	 */
	private WeakHashMap<IRuleInitializer, Object> ruleInitializers = new WeakHashMap<>();
	private WeakHashMap<NavRuleManager, Object> ruleListeners = new WeakHashMap<>();

	public void registerRuleInitializer(IRuleInitializer mgr) {
		ruleInitializers.put(mgr, null);
	}
	
	/**
	 * Register a rule.
	 * @param mgr
	 */
	public void registerRuleMgr(NavRuleManager mgr) {
		// Registration recurses to every ancestor, so the global context's updatePaths also
		// reaches managers registered in nested contexts.
		ruleListeners.put(mgr, null);

		// publish on top
		if (parent != null)
			parent.registerRuleMgr(mgr);
	}

	/**
	 * After validation, activate all rules.
	 */
	public void activateRules() {
		// Each initializer still registered rebuilds its rule managers.
		CollectionsUtil.loopOnce(ruleInitializers.keySet(), 
								(initalizer) -> {
													initalizer.initializeRuleManagers();
												});
	}

	/**
	 * After a document edit, if the name of a path segment changes, we need to
	 * update all assigned paths with changed names.
	 */
	public void updatePaths() {
		// Each rule manager still registered takes over its activated indent string.
		CollectionsUtil.loopOnce(ruleListeners.keySet(), mgr -> mgr.takeOverActivatedIndentString());
	}
}
