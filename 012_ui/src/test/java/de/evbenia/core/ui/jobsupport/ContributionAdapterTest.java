package de.evbenia.core.ui.jobsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessages;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (Xvfb).
 */
class ContributionAdapterTest {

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
	 * A table's column heading given as a key, as in the Table configuration dialog, follows each
	 * language switch also after a garbage collection (the language listeners hold the key weakly).
	 */
	@Test
	void tableHeadingFollowsTheLanguageAfterSwitchingTwice() throws Exception {
		I18NMessages.messages_en.setProperty("Test.heading", "Heading");
		I18NMessages.messages_de.setProperty("Test.heading", "\u00dcberschrift");
		I18NMessages.messages_fr.setProperty("Test.heading", "Titre");
		I18NMessages.setLanguage("en");
		TableColumn<String, String> col = onFx(() -> {
			TableView<String> table = new TableView<>();
			TableColumn<String, String> c = new TableColumn<>("I18N_Test.heading");
			table.getColumns().add(c);
			table.setSkin(new TableViewSkin<>(table));
			new ContributionAdapter(table).adaptContributions();
			return c;
		});
		waitFor(() -> "Heading".equals(col.getText()));

		for (String[] lang : new String[][] { { "de", "\u00dcberschrift" }, { "fr", "Titre" }, { "en", "Heading" } }) {
			System.gc();
			I18NMessages.setLanguage(lang[0]);
			waitFor(() -> lang[1].equals(col.getText()));
		}
	}

	/**
	 * A field that fits its width to its text and is prepared before its window is shown is
	 * fitted when its text is typed later in the shown window.
	 */
	@Test
	void fieldPreparedBeforeItsWindowFitsItsWidthToTextTypedLater() throws Exception {
		TextField field = onFx(() -> {
			TextField f = new TextField();
			f.getStyleClass().add(ContributionAdapter.OPTIMAL_WIDTH);
			f.setSkin(new TextFieldSkin(f));
			new ContributionAdapter(f).adaptContributions();
			return f;
		});
		Thread.sleep(1500); // the fitting timer runs while the field is in no window
		Platform.setImplicitExit(false); // closing the window must not end the toolkit
		Stage stage = onFx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(new StackPane(field), 300, 100));
			s.show();
			field.setText("a text that is typed in the shown window");
			return s;
		});
		try {
			waitFor(() -> field.getPrefWidth() > 0);
		} finally {
			onFx(() -> {
				stage.close();
				return null;
			});
		}
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onFx(condition::getAsBoolean))
				return;
			Thread.sleep(50);
		}
		assertTrue(onFx(condition::getAsBoolean));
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
		return result.get(20, TimeUnit.SECONDS);
	}
}
