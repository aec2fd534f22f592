module de.evbenia.theme {
    
	requires de.evbenia.runtime;

    // Resources in a package that is not opened stay hidden from other modules, so each listed
    // resource package must stay open for runtime lookup.
    opens fxml;
    opens fxml.datamerger;
    opens fxml.dialogs;
    // (the form editor's fxml.formeditor packages are not opened: the designer builds its figures in code)
    opens fxml.general;
    opens fxml.general.iconDisplay;
    opens fxml.general.menuLists;
    opens fxml.general.navigationRules;
    opens fxml.mainwindow;
    opens fxml.mainwindow.viewArea;
    opens fxml.mainwindow.viewExplorer;
    opens fxml.mainwindow.welcomeLogo;
    opens fxml.metamodel;
    opens fxml.tableview;
    opens fxml.tableview.config;
    opens fxml.tableview.filter;
    opens fxml.userAdministration;
    opens icons;
    opens images;
    opens messages;
    // contribution files of the theme, read by ContributionManager through ContentFinder
    opens contributions;
    
    // Registers ThemeService so ServiceLoader lookups of IStartupService find this provider.
    provides de.evbenia.runtime.IStartupService with
    	de.evbenia.theme.ThemeService;
}
