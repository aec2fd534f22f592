/*
 * Sets up a minimal model environment, starts the JavaFX toolkit, opens the history dialog on the
 * FX thread and fires its apply-filter button. A listener on the scene's cursor records, for each
 * change, whether it ran on the FX thread, and completes a future once the cursor returns to null.
 * The test waits for that, hides the window and expects exactly two changes, both on the FX
 * thread.
 */
package de.evbenia.model.ui.history.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/**
 * The history dialog opened as the program opens it, in the environment of a model. Needs a
 * display (Xvfb).
 */
class DataHistoryDialogTest {

	/** The scene is the FX thread's: the wait cursor is set and taken back there. */
	@Test
	void applyFilterSetsTheWaitCursorOnTheFxThread() throws Exception {
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		env.addComponent(mmm);
		env.addComponent(kMgr);
		env.addComponent(hMgr);
		mmm.initialize(env);
		kMgr.initialize(env);
		hMgr.initialize(env);
		StartUpManager.getDefault().environment.set(env);
		ContributionManager.getDefault().collectContributions();
		// Platform.startup throws IllegalStateException when the toolkit is already running, e.g.
		// started by an earlier test in the same JVM; that case is ignored.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false); // closing the dialog must not end the toolkit
		FXRunner.setStarted(true);

		DataHistoryDialog dialog = new DataHistoryDialog();
		List<Boolean> onFxThread = Collections.synchronizedList(new ArrayList<>());
		CompletableFuture<Void> cursorReset = new CompletableFuture<>();
		FXRunner.run(() -> {
			dialog.open(null, null);
			// Added after open but before the button fires, so it sees both setting the wait
			// cursor and its reset.
			dialog.getScene().cursorProperty().addListener((o, old, cursor) -> {
				onFxThread.add(Platform.isFxApplicationThread());
				if (cursor == null)
					cursorReset.complete(null);
			});
			((Button) dialog.getNode().lookup("#applyFilterButton")).fire();
		});
		// Fails with a TimeoutException if the cursor is not reset within 10 seconds.
		cursorReset.get(10, TimeUnit.SECONDS);
		FXRunner.run(() -> dialog.getWindow().hide());
		assertEquals(List.of(true, true), onFxThread);
	}
}
