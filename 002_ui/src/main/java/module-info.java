/**
 * Declares the data model UI module, the modules it needs and which of its packages are exported
 * or opened.
 */
module de.evbenia.model.ui
{
	// Transitive, so any module reading this one also reads model and workbench.
	requires transitive de.evbenia.model;
	requires transitive de.evbenia.workbench;
	requires javafx.graphics;
	requires javafx.base;
	// FXyz3D shapes for the 3D meta model window.
	requires org.fxyz3d.core;
	
	// Opening grants the reflective access that FXML injection needs. The history view package is
	// opened but not exported.
	opens de.evbenia.model.ui.rule.view to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;
	opens de.evbenia.model.ui.history.view to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;
	opens de.evbenia.model.ui.metamodel.view to javafx.fxml;
	opens de.evbenia.model.ui.variables.view to javafx.fxml;

	exports de.evbenia.model.ui;

	exports de.evbenia.model.ui.metamodel.control;
	exports de.evbenia.model.ui.metamodel.view;
	exports de.evbenia.model.ui.rule.control;
	exports de.evbenia.model.ui.rule.view;
	exports de.evbenia.model.ui.transactions;
	exports de.evbenia.model.ui.variables.control;
	exports de.evbenia.model.ui.variables.view;
	
	exports de.evbenia.model.ui.jobs;
	exports de.evbenia.model.ui.rule.jobs;
	
	// Registers the component for ServiceLoader lookup of IApplicationComponent.
	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.model.ui.ModelApplicationComponent;
}
