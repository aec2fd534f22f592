/**
 * Declares the startup module: it exports the license packages only to named modules and the
 * startup packages to all, registers its providers for two service interfaces, and opens three
 * packages to the core module for reflection.
 */
module de.evbenia.startup {
	// Being transitive, modules that read this one also read persistence without requiring it
	// themselves.
	requires transitive de.evbenia.persistence;
	
	// exports
	exports de.evbenia.license
		to de.evbenia.core, de.evbenia.workbench, de.evbenia.server, de.evbenia.server.license;
	
	exports de.evbenia.license.service
		to de.evbenia.license, de.evbenia.server.license;
	
	exports de.evbenia.license.persistence
		to de.evbenia.server.license;
	
	exports de.evbenia.startup
	;
	
	exports de.evbenia.startup.environment
	;
	
	exports de.evbenia.startup.persistence.changeRecords
	;
	
	exports de.evbenia.startup.persistence.entities
	;
	
	exports de.evbenia.startup.persistence.jobs
	;
	
	exports de.evbenia.startup.persistence.policies
	;
	
	exports de.evbenia.startup.persistence.process
	;
	
	exports de.evbenia.startup.persistence.repository
	;
	
	exports de.evbenia.startup.persistence.state
	;
	
	// services
	uses de.evbenia.startup.environment.IApplicationComponent;
	
	// As this module also uses this interface, a service lookup of it from here finds these two
	// providers among any others.
	provides de.evbenia.startup.environment.IApplicationComponent
	with de.evbenia.startup.persistence.repository.RepositoryPersistor,
		 de.evbenia.startup.persistence.process.BackupManager;
	
	provides de.evbenia.core.services.IApplicationService
	with de.evbenia.startup.StartUpManager,
		 de.evbenia.startup.persistence.process.FileLoggerService;
	
	// Opening allows deep reflection at runtime, including private members such as License's
	// string fields.
	opens de.evbenia.license to de.evbenia.core;
	opens de.evbenia.startup.persistence.entities to de.evbenia.core;
	opens de.evbenia.startup.persistence.state to de.evbenia.core;
}
