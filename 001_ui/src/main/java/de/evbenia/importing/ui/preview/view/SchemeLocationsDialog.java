package de.evbenia.importing.ui.preview.view;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.process.ImportSchemeManager;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * Lists all import schemes from all files in the defined import scheme locations.
 *
 */
public class SchemeLocationsDialog extends WorkbenchWindow {

	/**
	 * Window key used by the viewing use-case to open an instance of this UI element.
	 */
	public static final WindowKey KEY = new WindowKey(SchemeLocationsDialog.class.getSimpleName());

	@FXML
	private ListView<ImportScheme> locationsList;

	public WindowKey getKey() {
		return KEY;
	}

	@Override
	protected void initializeContent() {
		// The view shows the shared ImportSchemeManager.locationsList through a wrapper, with
		// multiple selection and one cell per scheme labelled by its file name.
		FXRunner.run(() -> {
			locationsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			locationsList.setItems(new FxListWrapper<ImportScheme>(ImportSchemeManager.locationsList));
			ListViewSupport.prepareCellFactory(locationsList, scheme -> scheme.getFileName());
		});
	}
}
