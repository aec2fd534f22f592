/*
 * Runs the program's start with a copied repository file as its only argument, then polls the main
 * window's stage until the explorer tree and the title show the repository's contents, and asserts
 * on the last values read.
 */
package de.evbenia.importing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.runtime.Main;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.workbench.ui.view.ApplicationMainWindow;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A repository file saved from the program (resource Sales.jcmr: one view "First view" in the
 * section "Views"), named on the command line, opens as File → Open opens it: the explorer shows
 * its views and the title its name. Needs a display (Xvfb).
 */
class StartWithRepositoryTest {

	@Test
	void savedRepositoryNamedOnTheCommandLineOpensWithItsViews(@TempDir Path dir) throws Exception {
		SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());
		Path file = dir.resolve("Sales.jcmr");
		// Files.copy throws if the resource is absent (null stream) or the target already exists;
		// the fresh temporary directory keeps the target new.
		try (InputStream in = getClass().getResourceAsStream("/Sales.jcmr")) {
			Files.copy(in, file);
		}

		assertTrue(Main.getDefault().start(new String[] { file.toString() }));

		ApplicationMainWindow window = (ApplicationMainWindow) WindowsManager.getDefault().mainWindow;
		List<String> views = List.of();
		String title = "";
		// At most 300 polls of 100 ms, about 30 seconds; the loop ends early once both conditions
		// hold.
		for (int i = 0; i < 300 && !(views.contains("First view") && title.startsWith("Sales")); i++) {
			Thread.sleep(100);
			Stage stage = (Stage) window.getWindow();
			// While the window is still opening, the stage or scene may be missing, so this poll
			// is skipped.
			TreeView<?> tree = stage != null && stage.getScene() != null
					? (TreeView<?>) stage.getScene().getRoot().lookup(".tree-view") : null;
			if (tree == null || tree.getRoot() == null)
				continue;
			// The root's children are sections and their children are view entries, flattened
			// across all sections, so the assertion below demands exactly one view overall.
			views = tree.getRoot().getChildren().stream().flatMap(section -> section.getChildren().stream())
					.map(TreeItem::getValue).map(entry -> ((IViewDescription) entry).getName()).collect(Collectors.toList());
			// A null title counts as empty, so the loop test cannot throw.
			title = stage.getTitle() != null ? stage.getTitle() : "";
		}
		assertEquals(List.of("First view"), views);
		assertTrue(title.startsWith("Sales"), title);
	}
}
