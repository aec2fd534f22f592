package de.evbenia.workbench;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoService;
import de.evbenia.runtime.IStartupService;
import de.evbenia.runtime.Main;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.LanguageHandler;
import de.evbenia.workbench.ui.UserInterface;

/**
 * Provides the applications <em>startpoint</em>. Orchestrates the UI and the remaining components of the application.
 * 
 * <p>
 * For any contribution to a running workbench instances:
 * </p>
 * 
 * <ul>
 * <li>This is the base extension point to interact with the application.</li>
 * <li>At runtime, {@link UserInterface} is used to access support methods for the user interface.</li>
 * </ul>
 * 
 * <p>
 * Note: This is a singleton. The runtime interface can be obtained using {@link #getDefault()}. It is also returned
 * by {@link #provider()}.
 * </p>
 * 
 */
public class Application implements IStartupService {
	private static Application singleton;

	/**
	 * Passed command line arguments.
	 */
	public String[] args;

	private UserInterface ui;

	private String repositoryName = "";
	private II18nMsg userRepresentation;

	private int exitCode = 0; // default value == 0

	private Application() {
		hookListeners();
	}

	/**
	 * The singleton instance.
	 */
	public static Application getDefault() {
		// Created lazily on first request.
		if (singleton == null) {
			singleton = new Application();
		}

		return singleton;
	}

	/**
	 * Returns the singleton instance, creating it if necessary.
	 */
	public static IStartupService provider() {
		return getDefault();
	}

	/**
	 * If this application runs with a user interface, here it is accessible.
	 */
	public UserInterface getUserInterface() {
		return ui;
	}

	/**
	 * The applications priority level while it is quitting.
	 */
	@Override
	public double getPriorityLevel() {
		return 99.0;
	}

	/**
	 * This is the normal startup of the application. After necessary verifications are done, here the support for UI
	 * elements is created and the workbench opened for access.
	 */
	@Override
	public boolean start(String[] args) {
		this.args = args;

		ContributionManager cMgr = ContributionManager.getDefault();
		cMgr.addErrorListener((restart) -> {
			// A restart request changes the code that stop() returns; otherwise it stays 0.
			if(restart) {
				exitCode = Main.EXIT_RESTART;
			}
			if (ui != null) {
				ui.closeMainWindow();
			}
		});
		LanguageHandler.getDefault().collectI18NMessages();

		this.ui = new UserInterface();
		// Losing the environment resets the name to "", which switches the title to its form
		// without a repository.
		StartUpManager.getDefault().environment.addListener((o, w, env) -> {
			if (env != null) {
				BindUtils.addAndRunListener(env.policy.repository.displayName,
						(o2, w2, name) -> setRepositoryName(name));
			} else {
				setRepositoryName("");
			}
		});

		try {
			ui.openMainWindow();
			adaptWorkbenchTitle();
		} catch (Exception e) {
			cMgr.emergencyClose(e);
			return false;
		}

		// Services start off this thread after the window is opened, so start() can return first.
		// The repository named on the command line is selected once they have all started, so
		// its messages find the message and error windows listening.
		ExecutionEngine.runInNewThread(() -> {
			cMgr.startServices(false);
			selectRepositoryOfArgs();
		});
		return true;
	}

	@Override
	public int stop() {
		return exitCode;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
		adaptWorkbenchTitle();
	}

	public void setUserRepresentation(II18nMsg userRepresentation) {
		this.userRepresentation = userRepresentation;
		adaptWorkbenchTitle();
	}

	public void setAdditionalInfo(II18nMsg key) {
		ui.additionalInfo = key;
		adaptWorkbenchTitle();
	}

	private void adaptWorkbenchTitle() {
		ILicenseInfo licenseInfo = AccessControlObservables.license.get();
		// Without a license the title carries an empty product name.
		String productName = (licenseInfo != null) ? licenseInfo.getProductName() : "";

		I18NMessage msg = null;
		// The user representation is only shown together with a repository name.
		if (repositoryName.isEmpty()) {
			msg = new I18NMessage(I18NKeys.mainWindowEmpty, productName);
		} else {
			msg = new I18NMessage(I18NKeys.mainWindowWithRepos, repositoryName, userRepresentation, productName);
		}
		ui.setMainWindowTitle(msg);
	}

	private void selectRepositoryOfArgs() {
		// The manager stays unset when the start-up failed.
		if (StartUpManager.getDefault().repositoriesMgr.get() == null) {
			return;
		}
		if (args == null || args.length <= 0) {
			return;
		}

		// Example: args {"repo", "new"} selects "repo" as a new repository; {"repo"} or
		// {"repo", "x"} selects it as existing.
		boolean isNew = (args.length > 1) && (("new".equals(args[1])));
		// Queued for the FX thread, so it runs after App.start has opened the main window
		// (explorer, title), as when the user selects the repository there. A new repository
		// file gets its first content through the chain of "New repository at...".
		if (isNew && args[0].endsWith("jcmr")) {
			EntryContribution cmd = CommandManager.getDefault().compiledCommands.get("newRepositoryFile");
			// Enabled as the context that the file dialog hands on to newRepository.
			JobContext ctx = new JobContext(args[0]);
			ctx.setEnabled(true);
			FXRunner.runLater(() -> cmd.cwp.execute(ctx));
		} else {
			FXRunner.runLater(() -> ExecutionEngine.runInNewThread(() ->
					StartUpManager.getDefault().selectRepository(args[0], isNew)));
		}
	}

	private void hookListeners() {
		AccessControlObservables.license.addListener((o) -> adaptWorkbenchTitle());
		AccessControlObservables.userName.addListener((o, old, adapted) -> {
			// A null user name keeps the previous representation.
			if (adapted != null) {
				setUserRepresentation(new I18NMessage(I18NKeys.userRepresentation, adapted));
			}
		});

		UndoService.getDefault().canSaveProperty().addListener((o, w, canSave) -> {
			// Only the change to read-only is reported; becoming savable again leaves the info in
			// place.
			if (!canSave.booleanValue()) {
				setAdditionalInfo(I18NKeys.readOnlySession);
			}
		});
	}
}
