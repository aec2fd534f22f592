/**
 * Declares the data merger UI module. Its controller and preview view packages are opened so
 * javafx.fxml and the core module can reach them by reflection, and five packages are exported.
 */
module de.evbenia.datamerger.ui {
	opens de.evbenia.importing.ui.control to javafx.fxml, de.evbenia.core;
	opens de.evbenia.importing.ui.preview.view to javafx.fxml, de.evbenia.core;

	requires de.evbenia.datamerger;
	requires de.evbenia.tableview.ui;
	requires de.evbenia.core;
	requires de.evbenia.model;
	requires java.base;

	exports de.evbenia.importing.ui;
	exports de.evbenia.importing.ui.jobs;
	exports de.evbenia.importing.ui.preview.view;
	exports de.evbenia.importing.ui.preview.adaptjobs;
	exports de.evbenia.importing.ui.transactions;
	
	// Registers DMApplicationComponent as an IApplicationComponent provider for ServiceLoader
	// lookup.
	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.importing.ui.DMApplicationComponent;
}
