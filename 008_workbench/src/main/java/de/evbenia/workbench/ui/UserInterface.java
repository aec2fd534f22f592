package de.evbenia.workbench.ui;

import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.App;
import de.evbenia.core.undo.UndoService;
import de.evbenia.startup.environment.LanguageHandler;
import de.evbenia.startup.persistence.state.StateManager;
import de.evbenia.workbench.I18NKeys;
import de.evbenia.workbench.ui.jobs.SaveJob;
import de.evbenia.workbench.ui.view.ApplicationMainWindow;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * The central API for accessing common UI services from the applications
 * lifecycle interface {@link Application}.
 * 
 * <p>
 * For any contribution to a running workbench instances:
 * </p>
 * 
 * <ul>
 * <li>This is a helper class that is used by {@link Application} and related
 * classes. On the other hand, one could simply use base classes from
 * <em>evbenia.core.ui</em> or other specialized platform helpers.</li>
 * </ul>
 * 
 */
public class UserInterface {

	/**
	 * A second message that makes the title of the main window longer. Will
	 * always be appended.
	 */
	public II18nMsg additionalInfo;

	private boolean attemptToClose;

	/**
	 * Creates necessary UI elements and opens the main window.
	 */
	public void openMainWindow() {
		// Only one main window exists; further calls do nothing.
		if (WindowsManager.getDefault().mainWindow == null) {
			ApplicationMainWindow window = new ApplicationMainWindow(this);
			WindowsManager.getDefault().mainWindow = window;
			StateManager stateManager = StateManager.getDefault();
			window.setWindowBounds(stateManager.getMainWindowSize());
			window.setExplorerWidth(stateManager.getExplorerWidth());
			// The launch runs on a separate daemon thread, so this method returns and the thread
			// does not keep the JVM alive.
			Thread waitThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Both must be set before launch.
						App.window = window;
						FXRunner.errorListener = (e) -> ContributionManager.getDefault().emergencyClose(null);
						App.launch(window);
					} catch (Throwable e) {
						ContributionManager.getDefault().emergencyClose(e);
					}
				}
			}, "Evbenia App Daemon");
			waitThread.setDaemon(true);
			waitThread.start();
		}
	}

	/**
	 * Closes the workbench.
	 */
	public void closeWorkbench() {
		try {
			// A cleanup failure is shown but does not stop the language and state shutdown.
			ContributionManager.getDefault().aboutToClose();
		} catch (Exception e) {
			Logger.showError(this, I18NKeys.cleanupProblem, e);
		}
		LanguageHandler.getDefault().aboutToClose();
		StateManager.getDefault().saveState();
	}

	/**
	 * Closes the workbenches main window.
	 */
	public void closeMainWindow() {
		WindowsManager.getDefault().mainWindow.close();
	}

	/**
	 * Checks if the workbench can be closed. Handles saving if saving is
	 * enabled and there are unsaved changes.
	 */
	public boolean canClose() {
		boolean result = true;

		// The first close request with saving enabled is refused while saving runs in the
		// background. Once attemptToClose is set, the next request passes.
		if (SaveJob.isEnabled() && !attemptToClose) {
			result = false;

			if (!SaveJob.pers.checkForSaving()) {
				ExecutionEngine.runInNewThread(new Task() {
					@Override
					public void execute() {
						Message confirm = Message.createConfirmMessage(I18NKeys.unsavedChanges);
						confirm.canCancel = true;
						confirm.noText = I18NKeys.finalDenyButton;
						// A new repository is saved without asking the user.
						boolean userDecision = SaveJob.isNewRepository(false) || Logger.logMessage(confirm);
						// On cancel attemptToClose stays false, so the window stays open and the
						// next close asks again.
						if (!confirm.canceled) {
							if (userDecision) {
								SaveJob.pers.saving.addListener(new ChangeListener<Boolean>() {
									@Override
									public void changed(ObservableValue<? extends Boolean> o, Boolean was,
											Boolean saving) {
										// Runs once when saving ends. The flag is set before
										// closing, so the close request that follows passes.
										if (!saving) {
											o.removeListener(this);
											attemptToClose = true;
											ExecutionEngine.runInNewThread(() -> closeMainWindow());
										}
									}
								});
								SaveJob.COMMAND.execute(null);
							} else {
								UndoService.getDefault().disallowSave();
								closeMainWindow();
							}
							try {
								// After 20000 ms the flag is set even if saving is still running,
								// so a later close is not refused.
								Thread.sleep(20000);
							} catch (InterruptedException e) {
							}
							attemptToClose = true;
						}
					}
				});
			}
		}
		return result;
	}

	/**
	 * Adapts the main windows title.
	 */
	public void setMainWindowTitle(I18NMessage msg) {
		// additionalInfo is always added as the last parameter, even when null.
		msg.addParameter(additionalInfo);
		WindowsManager.getDefault().mainWindow.setTitle(msg);
	}

	/**
	 * Blocks the calling thread until it is notified or interrupted.
	 */
	public void runUI() {
		// The monitor must be held to wait. This returns on notify on this instance or on
		// interrupt, and the interrupt is not passed on.
		synchronized (this) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}
}
