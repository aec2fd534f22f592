/*
 * Dialog logic for exporting table data: it creates its own ExportDataController, ties three check
 * boxes to that controller's flags, and runs the export when the export button is pressed.
 */
package de.evbenia.tableview.ui.view.dialogs;

import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.tableview.ui.view.control.ExportDataController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

/**
 * Simple controller to <tt>ExportTableDataDialog.fxml</tt>.
 *
 */
public class ExportTableDataDialog extends WorkbenchWindow {
	@FXML
	private CheckBox withCascadedCheckBox;
	@FXML
	private CheckBox withHeadingsCheckBox;
	@FXML
	private CheckBox withCollapsedCheckBox;
	@FXML
	private Button exportButton;

	/** The corresponding controller to bind to. */
	private ExportDataController controller;
	
	@Override
	protected void initializeContent() {
		controller = new ExportDataController();
		
		// The check boxes are linked to the controller's flags here, and the last two arguments
		// are passed as null each time; note that the "collapsed" check box drives the
		// controller's takeAll flag.
		EditSupport.connect(withCascadedCheckBox, controller.withCascade, null, null);
		EditSupport.connect(withHeadingsCheckBox, controller.withHeadings, null, null);
		EditSupport.connect(withCollapsedCheckBox, controller.takeAll, null, null);
		
		exportButton.setOnAction((t) -> {
			// Runs synchronously inside the button handler, so the window closes only after
			// exportData returns.
			controller.exportData();
			close();
		});
	}
}
