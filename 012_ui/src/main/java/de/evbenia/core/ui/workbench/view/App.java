package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.jobs.FXRunner;

import java.awt.SplashScreen;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Launches the JavaFX application and opens the workbench window on its stage.
 */
@SuppressWarnings("restriction")
public class App extends Application {

	//only one instance per VM is allowed
	private static App singleton;
	public static WorkbenchWindow window;
	
	/**
	 * JavaFX constructs this class during launch. A second instance in the same VM is rejected, so
	 * launch can only succeed once.
	 */
	public App() {
		if (singleton != null) {
			throw new de.evbenia.core.utils.InternalError("try to create more than one StartUpManager instances in one VM");
		}
		singleton = this;
	}
	
	public static void launch(WorkbenchWindow win) {
		// Set before launching because start reads this field on the JavaFX thread.
		window = win;
		Application.launch(App.class, new String[0]);
	}

	@Override
	public void start(Stage stage) {
		FXRunner.setStarted(true);
		window.open(stage, null);
		
		//try to close splash screen
		System.out.println("can close splash screen");
		SplashScreen splash = SplashScreen.getSplashScreen();
		if(splash != null) {
			splash.close();
		}
	}

	public static void startBrowser(String uri) {
		// Works only after launch has constructed the singleton.
		singleton.getHostServices().showDocument(uri);
	}
	
}
