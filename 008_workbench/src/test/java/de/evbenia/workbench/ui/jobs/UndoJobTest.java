package de.evbenia.workbench.ui.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.jobsupport.MenuEntryBarSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;

import org.junit.jupiter.api.Test;

/**
 * The main window's Edit menu, bound as the main window binds its menu bar, lists the undo steps
 * in its Undo entry when it opens. Needs a display (Xvfb).
 */
class UndoJobTest {

	@Test
	void editMenuListsTheCurrentUndoStepWhenItOpens() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		FXRunner.setStarted(true);
		ContributionManager.getDefault().collectContributions();
		UndoManager mgr = new UndoManager();
		UndoService.getDefault().registerUndoManager(mgr);
		MenuBar bar = onFx(() -> {
			MenuBar b = new MenuBar();
			new MenuEntryBarSupport().bindMenuBar(b, ContributionAdapter.getMenuEntries(
					ContributionManager.getDefault().menuBars.get("mainMenu").menubars));
			return b;
		});

		String first = onFx(() -> {
			// a step made by a job on the FX thread, then the menu opens; the step's text takes a
			// moment, so a walk of the undo list off the FX thread would still run while the menu
			// shows and jobs on the FX thread go on adding to the list
			mgr.addAndCommitTransaction(new AbstractTransaction() {
				@Override
				public II18nMsg getMsg() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return new I18NWrapper("step");
				}
			});
			Menu edit = bar.getMenus().stream().filter(m -> "editMenu".equals(entry(m).id)).findFirst().get();
			edit.getOnShowing().handle(null);
			MenuEntry undo = entry(edit).getSubEntries().stream().filter(e -> "undo".equals(e.id)).findFirst().get();
			return undo.getSubEntries().isEmpty() ? null : undo.getSubEntries().get(0).label().get();
		});
		assertEquals("step", first);
	}

	private static MenuEntry entry(Menu menu) {
		return (MenuEntry) menu.getProperties().get(MenuEntry.class);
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
