/**
 * Requires the admin and table view UI modules transitively, exports only the jobs package, opens
 * dialogs and views for FXML, and registers CredentialsDialog as an application component.
 */
module de.evbenia.admin.ui {

        requires transitive  de.evbenia.admin;
        requires transitive de.evbenia.tableview.ui;

	requires javafx.base;
	requires java.base;

	exports de.evbenia.admin.ui.jobs;

	opens de.evbenia.admin.ui.dialogs to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;
	opens de.evbenia.admin.ui.view to javafx.fxml, de.evbenia.core;

	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.admin.ui.dialogs.CredentialsDialog;

}
