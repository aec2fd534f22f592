/*
 * A window listing the view variables of a table configuration's variable controller. The name is
 * free text, the type is picked from the controller's types, and the path is edited through a
 * VariableRuleField. Editability follows the controller's editable flag through a listener. Keys
 * are built from the controller's hash, with a prefix that differs from the description dialog.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.ui.variables.control.VariableChangeEvent;
import de.evbenia.model.ui.variables.control.VariableFacade;
import de.evbenia.model.ui.variables.view.VariableRuleField;
import de.evbenia.tableview.ui.config.control.TableConfigController;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;

public class ViewVariablesDialog extends WorkbenchWindow {

	private final TableConfigController controller;

	@FXML
	private StackPane viewVariablesDialog;

	@FXML
	private TableView<VariableFacade> table;

	@FXML
	private TableColumn<VariableFacade, String> nameColumn;

	@FXML
	private TableColumn<VariableFacade, String> typeColumn;

	@FXML
	private TableColumn<VariableFacade, VariableFacade> pathColumn;

	private ChangeListener<Boolean> editableListener = (observable, oldValue, editable) -> table.setEditable(editable);

	public ViewVariablesDialog(TableConfigController controller) {
		this.controller = controller;
	}

	public WindowKey getKey() {
		return new WindowKey("ViewVariablesDialog for " + controller.hashCode());
	}

	public static WindowKey getKeyFor(TableConfigController controller) {
		return new WindowKey("ViewVariablesDialog for " + controller.hashCode());
	}

	@Override
	protected void initializeContent() {

		// The variable controller, not the table configuration controller, serves as element
		// manager for this window.
		getNode().getProperties().put(IElementManager.class, controller.varController);

		BindUtils.addAndRunListener(controller.getEditableProperty(), editableListener);

		// Cell selection lets each variable's name, type and path be focused and edited
		// separately.
		table.getSelectionModel().setCellSelectionEnabled(true);
		table.setItems(new FxListWrapper<>(controller.varController.variables));

		TableViewSupport.prepareRowFactory(table);
		SortSupport.setSortPolicy(table);

		// Each column is checked for null so the layout may leave any of them out.
		if (nameColumn != null) {
			TableViewSupport.prepareColumnForFreeText(nameColumn, var -> var.name, VariableChangeEvent.nameChanged);
		}
		if (typeColumn != null) {
			// Types are offered from the variable controller and shown by their definition name; a
			// choice fires typeChanged.
			TableViewSupport.prepareColumnForFixValues(typeColumn, var -> var.typeProperty(),
					controller.varController.getTypes(),
					td -> td.getName(), VariableChangeEvent.typeChanged);
		}
		if (pathColumn != null) {
			// The path cell's value is the whole variable facade, so the rule field template
			// receives the entire variable rather than one property.
			pathColumn.setCellValueFactory(
					(CellDataFeatures<VariableFacade, VariableFacade> cellData) -> new ReadOnlyObjectWrapper<>(
							cellData.getValue()));
			pathColumn.setCellFactory(TableViewSupport.forTemplate(facade -> {
				// get a suitable VariableRuleField
				VariableRuleField field = new VariableRuleField();
				return field;
			}));
		}
	}
}
