/**
 * Declares the workbench module, passing the core UI and startup modules on to its readers and
 * registering Application as the runtime startup service alongside its image and credentials
 * providers.
 */
module de.evbenia.workbench
{
	// evbenia
	requires transitive de.evbenia.core.ui;
	requires transitive de.evbenia.startup;
	// jdk
	requires java.base;
	// dependent modules
	exports de.evbenia.workbench;
	exports de.evbenia.workbench.ui.images;
	exports de.evbenia.workbench.ui.jobs;
	exports de.evbenia.workbench.ui.view;
	// reflective access
	opens de.evbenia.workbench.ui.view to javafx.fxml, de.evbenia.core, de.evbenia.core.ui;
	// Opened but not exported, so only FXML reaches this package reflectively.
	opens de.evbenia.workbench.ui.control to javafx.fxml;
	// provider
	provides de.evbenia.runtime.IStartupService with de.evbenia.workbench.Application;
	provides java.net.spi.URLStreamHandlerProvider with de.evbenia.workbench.ui.images.ImageURLStreamHandlerProvider;
	provides de.evbenia.core.services.IApplicationService with de.evbenia.workbench.ui.view.HttpCredentialsDialog;
	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.workbench.ui.images.ImageManager;
}
