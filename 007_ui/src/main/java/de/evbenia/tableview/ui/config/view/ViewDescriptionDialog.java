/*
 * A window showing the description and responsibility texts of one table configuration. getKey and
 * the static getKeyFor build the same key from the controller's hash, so the key can be made
 * without an instance. Edits go to the configuration controller as undo steps, each text area with
 * its own event key.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

public class ViewDescriptionDialog extends WorkbenchWindow {

	private final TableConfigController controller;

	@FXML
	private StackPane descriptionDialog;

	@FXML
	private TextArea descriptionTextArea;
	@FXML
	private TextArea responsibilityTextArea;

	public ViewDescriptionDialog(TableConfigController controller) {
		this.controller = controller;
	}

	public WindowKey getKey() {
		return new WindowKey("ViewDescriptionDialog for " + controller.hashCode());
	}

	public static WindowKey getKeyFor(TableConfigController controller) {
		return new WindowKey("ViewDescriptionDialog for " + controller.hashCode());
	}

	@Override
	protected void initializeContent() {

		// The edits of this window are undo steps of the table configuration, which saves them.
		getNode().getProperties().put(IElementManager.class, controller);

		// The editable flag is read only once, so a later change does not rewire the text areas
		// between editable and read-only.
		if (controller.getEditableProperty().get()) {
			EditSupport.connect(descriptionTextArea, controller.info, null, ViewConfigUndoEventKey.descriptionChanged);
			EditSupport.connect(responsibilityTextArea, controller.responsible, null,
					ViewConfigUndoEventKey.responsibleChanged);
		} else {
			EditSupport.connectReadOnly(descriptionTextArea, controller.info);
			EditSupport.connectReadOnly(responsibilityTextArea, controller.responsible);
		}
	}
}
