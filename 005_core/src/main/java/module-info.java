/**
 * Declares the core module, which passes its runtime and JavaFX dependencies on to its readers,
 * offers startup and application services through ServiceLoader, looks up application services,
 * and exports all its packages.
 */
module de.evbenia.core {
	
	// Transitive requires let any module reading this one also read these modules without
	// declaring them itself.
	requires transitive de.evbenia.runtime;
	requires transitive javafx.graphics;
	requires transitive javafx.fxml;
	requires transitive javafx.controls;
	requires java.base;
	
	provides de.evbenia.runtime.IStartupService with de.evbenia.core.contributions.ContributionManager;
	provides de.evbenia.core.services.IApplicationService with de.evbenia.core.logging.LoggerService, de.evbenia.core.undo.UndoService;
	
	// Needed for ServiceLoader lookups of IApplicationService here, which also find the two
	// providers declared above.
	uses de.evbenia.core.services.IApplicationService;

	exports de.evbenia.core.accessControl;
	exports de.evbenia.core.activities;
	exports de.evbenia.core.actions;
	exports de.evbenia.core;
	exports de.evbenia.core.bindings;
	exports de.evbenia.core.collections;
	exports de.evbenia.core.commands;
	exports de.evbenia.core.commands.elements;
	exports de.evbenia.core.constants;
	exports de.evbenia.core.explorer;
	exports de.evbenia.core.facades;
	exports de.evbenia.core.graphics;
	exports de.evbenia.core.license;
	exports de.evbenia.core.notification;
	exports de.evbenia.core.reflection;
	exports de.evbenia.core.services;
	exports de.evbenia.core.text.managed;
	exports de.evbenia.core.utils;
	exports de.evbenia.core.xml;
	exports de.evbenia.core.jobs;
	exports de.evbenia.core.commands.jobs;
	exports de.evbenia.core.contributions;
	exports de.evbenia.core.logging;
	exports de.evbenia.core.undo;
	
}
