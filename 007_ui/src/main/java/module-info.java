/**
 * Declares the table-view UI module. It requires the views and model UI modules transitively, so
 * its users read them too, and it requires JavaFX controls and graphics. View packages are opened
 * to FXML and core modules for reflection, the API packages are exported, and two service
 * implementations are registered.
 */
module de.evbenia.tableview.ui {
    requires transitive de.evbenia.views;

    requires transitive de.evbenia.model.ui;

    requires javafx.controls;
    requires javafx.graphics;

    // Opening grants runtime reflective access to these packages without exporting them for
    // compilation.
    opens de.evbenia.tableview.ui.config.view to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;
    opens de.evbenia.tableview.ui.filter.view to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;
    opens de.evbenia.tableview.ui.view.dialogs to javafx.fxml, de.evbenia.core;
    opens de.evbenia.tableview.ui.view.view to javafx.fxml, de.evbenia.core;

    exports de.evbenia.tableview.ui;
    exports de.evbenia.tableview.ui.jobs;
    exports de.evbenia.tableview.ui.view.jobs;
    exports de.evbenia.tableview.ui.view.jobs.forelements;
    exports de.evbenia.tableview.ui.config.jobs;
    exports de.evbenia.tableview.ui.config.control;
    exports de.evbenia.tableview.ui.config.facades;
    exports de.evbenia.tableview.ui.filter.jobs;
    exports de.evbenia.tableview.ui.explorer.control;
    exports de.evbenia.tableview.ui.handlers;
    exports de.evbenia.tableview.ui.view.control;
    exports de.evbenia.tableview.ui.config.view;

    // ServiceLoader lookups of these interfaces find the classes named here.
    provides de.evbenia.startup.environment.IApplicationComponent with
            de.evbenia.tableview.ui.config.control.TableConfigControllersManager;
    provides de.evbenia.core.services.IApplicationService with
            de.evbenia.tableview.ui.view.view.ParameterSelectionDialog;

}
