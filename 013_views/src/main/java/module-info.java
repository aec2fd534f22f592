module de.evbenia.views {
	
	requires transitive de.evbenia.model;
	requires javafx.base;
	
	// The four managers are registered as IApplicationComponent services so the startup
	// environment can locate them through the service loader.
	provides de.evbenia.startup.environment.IApplicationComponent with
	de.evbenia.views.process.ViewDescriptionsManager, // provides the views manager component
	de.evbenia.views.table.process.TableDescriptionManager, // provides the table views load tasks
	de.evbenia.views.table.process.TableFiltersManager; // provides the table filters manager

	// Opened only to de.evbenia.core, which gives that module deep reflective access; the exports
	// below alone would not allow it.
	opens de.evbenia.views.jobs to de.evbenia.core;
	opens de.evbenia.views.entities to de.evbenia.core;
	opens de.evbenia.views.table.entities to de.evbenia.core;
	
	opens de.evbenia.views.process to de.evbenia.core;
	opens de.evbenia.views.table.process to de.evbenia.core;
	
	exports de.evbenia.views.jobs;
	exports de.evbenia.views.entities;
	exports de.evbenia.views.table.entities;
	exports de.evbenia.views.forms.entities;
	exports de.evbenia.views.forms.old.entities;
	
	exports de.evbenia.views;
	exports de.evbenia.views.persistence;
	exports de.evbenia.views.forms.persistence;
	
	exports de.evbenia.views.process;
	exports de.evbenia.views.table.process;
	exports de.evbenia.views.forms.process;

}
