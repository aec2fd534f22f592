/**
 * The form (report) designer and display: figures of the forms' widgets on the core UI's figure
 * toolkit, their facades and controllers, and the report view.
 */
module de.evbenia.forms.ui {
	// The form descriptions and their manager; brings the views, model, startup and core along.
	requires transitive de.evbenia.forms;
	// Table view controllers and facades the display evaluates the forms with; brings the model UI,
	// the workbench and the core UI along.
	requires transitive de.evbenia.tableview.ui;

	requires javafx.base;
	// Printing of reports.
	requires java.desktop;

	// Opened, not just exported, so javafx.fxml and the core modules can reach the view classes
	// reflectively.
	opens de.evbenia.forms.ui.config.view to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;
	opens de.evbenia.forms.ui.view.view to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;

	exports de.evbenia.forms.ui;
	exports de.evbenia.forms.ui.config.control;
	exports de.evbenia.forms.ui.config.facades;
	exports de.evbenia.forms.ui.explorer.control;
	// The contribution names the handler's command, which the core reads from its COMMAND field.
	exports de.evbenia.forms.ui.handlers;
	exports de.evbenia.forms.ui.jobs;
	exports de.evbenia.forms.ui.view.control;

	provides de.evbenia.startup.environment.IApplicationComponent with
			de.evbenia.forms.ui.FormsUIApplicationComponent;
}
