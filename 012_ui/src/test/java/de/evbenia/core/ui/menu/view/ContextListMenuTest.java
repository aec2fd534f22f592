package de.evbenia.core.ui.menu.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.menu.control.MenuEntry;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (Xvfb).
 */
class ContextListMenuTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		FXRunner.setStarted(true);
	}

	/**
	 * An editor's proposal list is shown at its field, and the field leaves the window before the
	 * list is placed.
	 */
	@Test
	void menuWhoseOwnerLeavesItsSceneDoesNotKeepTheUiBusy() throws Exception {
		onFx(() -> {
			Label anchor = new Label("anchor");
			StackPane pane = new StackPane(anchor);
			Stage stage = new Stage();
			stage.setScene(new Scene(pane, 200, 100));
			stage.show();
			ContextListMenu m = new ContextListMenu();
			m.entries.add(new MenuEntry(new I18NWrapper("entry")));
			m.show(anchor, Side.BOTTOM, 0, 0);
			pane.getChildren().clear();
			return null;
		});
		Thread.sleep(500);
		// ten turns of the FX thread take no time while nothing else holds it
		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++)
			onFx(() -> null);
		long took = System.currentTimeMillis() - start;
		assertTrue(took < 500, took + " ms");
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}
}
