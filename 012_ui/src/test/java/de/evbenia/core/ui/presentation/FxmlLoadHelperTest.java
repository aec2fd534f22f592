/*
 * Checks FxmlLoadHelper against the templates.fxml resource beside this class: loading a whole
 * file into a controller, splitting it into named templates that load on their own, and finding
 * one branch by its fx:id. The loader fills the controller's @FXML fields by fx:id, so each test
 * reads its results partly from the loaded node tree and partly from those fields. The toolkit is
 * started once for the class, as loading builds JavaFX controls.
 */
package de.evbenia.core.ui.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.elements.IPresenter;

import java.net.URL;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FxmlLoadHelperTest {

	/**
	 * Plain holder for the loader's injection; a field stays null when the loaded tree has no node
	 * with that fx:id, which the template test uses to see whether rowContainer survived the
	 * split.
	 */
	public static class Controller {
		@FXML
		Label title;
		@FXML
		Label name;
		@FXML
		VBox rowContainer;
	}

	/**
	 * Resolved relative to this class's package, so the file must sit in the same package among
	 * the test resources.
	 */
	private final URL url = getClass().getResource("templates.fxml");

	@BeforeAll
	static void startFx() {
		// Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
		// so the catch lets several test classes share one toolkit.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
	}

	@Test
	void loadsFxmlIntoController() {
		Controller controller = new Controller();
		VBox root = FxmlLoadHelper.loadFxml(url, controller);

		// the include without fx:id is dropped, so its missing file does not matter
		assertEquals(2, root.getChildren().size());
		assertEquals("Mappings & \"rules\"", controller.title.getText());
		// The loader also stores the controller in the root's properties under IPresenter.class,
		// so code holding only the node can find its presenter.
		assertSame(controller, root.getProperties().get(IPresenter.class));
	}

	@Test
	void splitsTemplatesFromTheView() {
		// The two entries are keyed "root" and "row", as the gets below use them.
		Map<String, FxmlLoadHelper.SubTree> templates = FxmlLoadHelper.splitTemplates(url);
		assertEquals(2, templates.size());

		Controller controller = new Controller();
		VBox root = FxmlLoadHelper.loadFxml(templates.get("root"), controller);
		// the template left its container, which got an id; the example row is gone
		assertNotNull(controller.rowContainer);
		assertTrue(controller.rowContainer.getChildren().isEmpty());
		assertEquals("Mappings & \"rules\"", controller.title.getText());
		assertEquals(2, root.getChildren().size());

		Controller rowController = new Controller();
		GridPane row = FxmlLoadHelper.loadFxml(templates.get("row"), rowController);
		assertNull(row.getId());
		// The hgap and the name label's column index show the row keeps its own attributes after
		// leaving its container.
		assertEquals(4, row.getHgap());
		assertEquals(1, GridPane.getColumnIndex(rowController.name));
		// the layout setting for the former parent is applied to the loaded row
		assertEquals(Priority.ALWAYS, VBox.getVgrow(row));
	}

	@Test
	void findsBranchByFxId() {
		// getBranchFxml yields a source the loader accepts like a URL, or null for an fx:id not in
		// the file.
		GridPane branch = FxmlLoadHelper.loadFxml(FxmlLoadHelper.getBranchFxml(url, "rowTemplate"), new Controller());
		assertEquals("rowTemplate", branch.getId());
		assertNull(FxmlLoadHelper.getBranchFxml(url, "unknown"));
	}
}
