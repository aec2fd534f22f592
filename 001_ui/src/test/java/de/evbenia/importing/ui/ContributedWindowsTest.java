package de.evbenia.importing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.evbenia.core.contributions.ClassContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * Every window of the contributions finds the FXML of its presenter by its window id
 * (FxmlLoadHelper.getFxmlUrl through ContributionManager.getURI) and loads it with that presenter
 * as controller: the FXML must parse, and each fx:id and handler it names must bind to the
 * presenter's fields and methods. The presenters' initializeContent is not run, as it needs the
 * facade, manager or message that the opening job hands over, so a field whose node is missing in
 * the FXML stays unnoticed here. Needs a display (Xvfb).
 */
class ContributedWindowsTest {

	@Test
	void everyContributedWindowLoadsItsFxmlWithItsPresenter() throws Exception {
		ContributionManager cm = ContributionManager.getDefault();
		cm.collectContributions();
		assertFalse(cm.windows.isEmpty());
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		CompletableFuture<List<String>> failures = new CompletableFuture<>();
		Platform.runLater(() -> {
			List<String> failed = new ArrayList<>();
			for (WindowContribution window : new TreeMap<>(cm.windows).values()) {
				try {
					ClassContribution presenter = cm.presenters.get(window.presenter);
					assertNotNull(presenter, "no presenter " + window.presenter);
					Class<?> type = Class.forName(presenter.type);
					URL url = FxmlLoadHelper.getFxmlUrl(type);
					assertNotNull(FxmlLoadHelper.loadFxml(url, newPresenter(type)));
				} catch (Throwable e) {
					failed.add(window.id + ": " + e);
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
