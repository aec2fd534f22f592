/**
 * Abstraction for rule-based business models.
 * 
 * The model consists of four main parts.
 * 
 * 1. A meta model consisting out of types and relations. 
 * 
 * 2. A separate set of concrete elements is introduced along the 
 * type system.
 * 
 * 3. Filter elements, defined on properties as well as on relations
 * between elements. 
 * 
 * 4. Transaction or event based change history.
 */
module de.evbenia.model {

	// Modules that read this one also read de.evbenia.startup, so they can use
	// IApplicationComponent without requiring it themselves.
	requires transitive de.evbenia.startup;

	exports de.evbenia.model;

	exports de.evbenia.model.elements.entities;
	exports de.evbenia.model.elements.persistence;

	exports de.evbenia.model.history.entities;
	exports de.evbenia.model.history.entities.events;
	exports de.evbenia.model.history.entities.transactions;
	exports de.evbenia.model.history.persistence;

	exports de.evbenia.model.evaluation.entities;
	exports de.evbenia.model.evaluation.entities.filters;
	exports de.evbenia.model.evaluation.entities.functions;
	exports de.evbenia.model.evaluation.entities.operands;
	exports de.evbenia.model.evaluation.entities.variables;
	exports de.evbenia.model.evaluation.formatting;

	exports de.evbenia.model.evaluation.actions;

	exports de.evbenia.model.ruleparsing.entities;
	exports de.evbenia.model.ruleparsing.entities.constants;
	exports de.evbenia.model.ruleparsing.entities.lexer;
	exports de.evbenia.model.ruleparsing.entities.parser;
	exports de.evbenia.model.ruleparsing.jobs;

	exports de.evbenia.model.metamodel.entities;
	exports de.evbenia.model.metamodel.entities.basetypes;
	exports de.evbenia.model.metamodel.jobs;
	exports de.evbenia.model.metamodel.history;
	exports de.evbenia.model.filters.entities;

	exports de.evbenia.model.variables.persistence;


	exports de.evbenia.model.metamodel.process;
	exports de.evbenia.model.elements.process;
	exports de.evbenia.model.history.process;
	exports de.evbenia.model.evaluation.process;
	exports de.evbenia.model.filters.process;
	exports de.evbenia.model.variables.process;

	exports de.evbenia.model.ruleparsing.process;


	// These packages are opened to de.evbenia.core alone, for reflective access at run time.
	opens de.evbenia.model.metamodel.entities to de.evbenia.core;
	opens de.evbenia.model.filters.process to de.evbenia.core;
	opens de.evbenia.model.evaluation.entities.filters to de.evbenia.core;
	opens de.evbenia.model.evaluation.entities.functions to de.evbenia.core;
	opens de.evbenia.model.evaluation.entities.operands to de.evbenia.core;
	// This package is opened but not exported. Only de.evbenia.core can reach it, and only through
	// reflection.
	opens de.evbenia.model.evaluation.entities.operations to de.evbenia.core;
	opens de.evbenia.model.evaluation.entities.variables to de.evbenia.core;
	opens de.evbenia.model.variables.process to de.evbenia.core;

	// Registers the managers as IApplicationComponent services so a ServiceLoader lookup can find
	// them. Each class listed must be public and must offer a public no-argument constructor or a
	// public static provider() method.
	provides de.evbenia.startup.environment.IApplicationComponent with
										de.evbenia.model.metamodel.process.MetaModelManager,
										de.evbenia.model.metamodel.process.ControlledPathTypeManager,
										de.evbenia.model.elements.process.ModelKernelManager,
										de.evbenia.model.evaluation.process.ElementEditingManager,
										de.evbenia.model.history.process.ModelHistoryManager,
										de.evbenia.model.filters.process.ParametricFiltersManager,
										de.evbenia.model.variables.process.VariablesManager;
}
