/* packages "de.evbenia.core.ui.treetable", "de.evbenia.core.ui.tabbedviews.view", "de.evbenia.core.ui.fx.glue", "de.evbenia.core.ui.controls", "de.evbenia.core.ui.controls.table", "de.evbenia.core.ui.jobsupport", "de.evbenia.core.ui.workbench.control", "de.evbenia.core.ui.svg", "de.evbenia.core.ui.menu.view", "de.evbenia.core.ui.dialogs", "de.evbenia.core.ui.fx", "de.evbenia.core.ui", "de.evbenia.core.ui.svg.entities", "de.evbenia.core.ui.presentation", "de.evbenia.core.ui.tabbedviews.process", "de.evbenia.core.ui.viewport", "de.evbenia.core.ui.find", "de.evbenia.core.ui.menu.control", "de.evbenia.core.ui.workbench.view", "de.evbenia.core.ui.jobs" */ module de.evbenia.core.ui {

    // This is not transitive, so only this module reads java.desktop, and a module using this one
    // must require java.desktop itself to use its types.
    requires java.desktop;
    // Transitive: any module that requires this one also reads java.xml and, below, the JavaFX and
    // core modules, so exported signatures may use their types.
    requires transitive java.xml;

    requires transitive javafx.base;
    requires transitive javafx.controls;
    requires transitive javafx.fxml;
    requires transitive javafx.graphics;

    requires transitive de.evbenia.core;

    // Only exported packages are accessible to other modules; their public types can be used at
    // compile and run time, but their private members cannot be reached reflectively.
    exports de.evbenia.core.ui;
    exports de.evbenia.core.ui.controls;
    exports de.evbenia.core.ui.controls.table;
    exports de.evbenia.core.ui.find;
    exports de.evbenia.core.ui.fx;
    exports de.evbenia.core.ui.fx.glue;
    exports de.evbenia.core.ui.jobsupport;
    exports de.evbenia.core.ui.menu.control;
    exports de.evbenia.core.ui.menu.view;
    exports de.evbenia.core.ui.presentation;
    exports de.evbenia.core.ui.tabbedviews.process;
    exports de.evbenia.core.ui.tabbedviews.view;
    exports de.evbenia.core.ui.treetable;
    exports de.evbenia.core.ui.workbench.control;
    exports de.evbenia.core.ui.workbench.view;
    exports de.evbenia.core.ui.jobs;
    exports de.evbenia.core.ui.dialogs;
    // A package name outside the module's name prefix is allowed, but the package must still exist
    // only in this module, because the module system rejects split packages.
    exports de.evbenia.core.fonts;
    exports de.evbenia.core.ui.animation;
    exports de.evbenia.core.ui.colors.control;
    exports de.evbenia.core.ui.colors.view;
    exports de.evbenia.core.ui.dnd;
    exports de.evbenia.core.ui.figures;
    exports de.evbenia.core.ui.figures.frames;
    exports de.evbenia.core.ui.figures.labeled;
    exports de.evbenia.core.ui.figures.popups;
    exports de.evbenia.core.ui.images;
    exports de.evbenia.core.ui.printing;
    exports de.evbenia.core.ui.system.events;
    exports de.evbenia.core.ui.system.ui;
    exports de.evbenia.core.ui.text;
    exports de.evbenia.core.ui.treetable.control;
    exports de.evbenia.core.ui.viewport;

    // Opening a package to javafx.fxml lets the FXML loader reflectively access its non-public
    // fields and methods, such as @FXML-annotated ones; other modules get no deep reflection into
    // it.
    opens de.evbenia.core.ui.controls to javafx.fxml;
    opens de.evbenia.core.ui.controls.table to javafx.fxml;

    // Also opened to de.evbenia.core, which gets reflective access to these packages too.
    opens de.evbenia.core.ui.dialogs to javafx.fxml, de.evbenia.core;
    opens de.evbenia.core.ui.find to javafx.fxml, de.evbenia.core;
    opens de.evbenia.core.ui.jobsupport to javafx.fxml;
    opens de.evbenia.core.ui.menu.view to javafx.fxml;
    opens de.evbenia.core.ui.presentation to javafx.fxml, de.evbenia.core;
    opens de.evbenia.core.ui.tabbedviews.view to javafx.fxml;
    opens de.evbenia.core.ui.workbench.view to javafx.fxml, de.evbenia.core;

    // Registers both dialogs for ServiceLoader lookup of IApplicationService; each must implement
    // it and offer either a public no-argument constructor or a public static provider method.
    provides de.evbenia.core.services.IApplicationService with de.evbenia.core.ui.dialogs.MessageDialog, de.evbenia.core.ui.dialogs.ErrorDialog;

}
