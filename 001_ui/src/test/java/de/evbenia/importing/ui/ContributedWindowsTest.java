package de.evbenia.importing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.evbenia.core.contributions.ClassContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every window of the contributions is made by its presenter as the program makes it: the
 * presenter finds the FXML by its window id (FxmlLoadHelper.getFxmlUrl through
 * ContributionManager.getURI), loads it with itself as controller and runs its initializeContent
 * on it, in the environment of a new repository. The FXML must parse, each fx:id and handler it
 * names must bind to the presenter, and the presenter must find in the window what it binds.
 * Needs a display (Xvfb).
 */
class ContributedWindowsTest {

	@Test
	void everyContributedWindowIsInitialisedByItsPresenter(@TempDir Path dir) throws Exception {
		ContributionManager cm = ContributionManager.getDefault();
		cm.collectContributions();
		assertFalse(cm.windows.isEmpty());
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		FXRunner.setStarted(true);
		SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.start();
		sum.selectRepository(dir.resolve("Sales.jcmr").toString().replace('\\', '/'), true);
		for (int i = 0; i < 200 && sum.getEnv() == null; i++)
			Thread.sleep(50);
		assertNotNull(sum.getEnv());

		CompletableFuture<List<String>> failures = new CompletableFuture<>();
		Platform.runLater(() -> {
			List<String> failed = new ArrayList<>();
			for (WindowContribution window : new TreeMap<>(cm.windows).values()) {
				try {
					ClassContribution presenter = cm.presenters.get(window.presenter);
					assertNotNull(presenter, "no presenter " + window.presenter);
					assertNotNull(((AbstractPresenter) newPresenter(Class.forName(presenter.type))).getNode());
				} catch (Throwable e) {
					failed.add(window.id + ": " + e);
					e.printStackTrace();
				}
			}
			failures.complete(failed);
		});
		assertEquals(List.of(), failures.get(2, TimeUnit.MINUTES));
	}

	/**
	 * The presenter as ContributionManager makes it. The windows made for one facade or controller
	 * (main window, credentials change, meta-model type, view description and variables dialogs)
	 * have no constructor without arguments; they get null arguments, which their constructors
	 * only store.
	 */
	private static Object newPresenter(Class<?> type) throws Exception {
		try {
			return ContributionManager.getDefault().getInstance(type);
		} catch (InternalError needsArguments) {
			Constructor<?> constructor = type.getConstructors()[0];
			return constructor.newInstance(new Object[constructor.getParameterCount()]);
		}
	}
}
