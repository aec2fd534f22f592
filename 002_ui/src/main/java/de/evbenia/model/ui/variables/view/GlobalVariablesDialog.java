/*
 * Shows the global variables of the model in an editable, cell-selectable table inside a workbench
 * window. initializeContent takes the global variables controller from the model application
 * component and serves its variables list as the table's items. It also stores the controller on
 * the window node under the IElementManager key. The controller's undo manager is registered with
 * the undo service on open and each time the stage gains focus, and unregistered before close.
 * opened and aboutToClose read the controller, so initializeContent must have set it first.
 */
package de.evbenia.model.ui.variables.view;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.variables.control.VariableChangeEvent;
import de.evbenia.model.ui.variables.control.VariableFacade;
import de.evbenia.model.ui.variables.control.VariablesController;
import de.evbenia.startup.StartUpManager;

import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * The dialog is used to edit global model variables via a table view.
 */

public class GlobalVariablesDialog extends WorkbenchWindow {

  //
  // Static Attributes
  //
  /**
   * If several windows should be allowed for one model.
   */
  public static boolean isSingle = true;



  /**
   * Enabled only if an environment is set, the user is an administrator and a
   * regular license is present.
   */
  public static final Supplier<BooleanExpression> enablement =
      () -> StartUpManager
          .getDefault()
          .environment
          .isNotNull()
          .and(AccessControlObservables.isAdministrator)
          .and(AccessControlObservables.regularLicense);



  //
  // Controller Structure
  //
  /**
   * Table showing the global variables.
   */
  @FXML
  private TableView<VariableFacade> table;

  @FXML
  private TableColumn<VariableFacade, String> nameColumn;

  @FXML
  private TableColumn<VariableFacade, VariableFacade> pathColumn;



  /**
   * Controller for the content.
   */
  private VariablesController controller;



  //
  // Initialization Content
  //
  protected void initializeContent() {

    ModelApplicationComponent modelUI =
        (ModelApplicationComponent) StartUpManager.getDefault().getEnv().getComponent(ModelApplicationComponent.class
            .getSimpleName());

    controller = modelUI.getGlobalVariablesController();
    // Code that reads this node's properties can find the element manager for this window under
    // the IElementManager class key.
    getNode().getProperties().put(IElementManager.class, controller);

    this.table.setEditable(true);
    this.table.getSelectionModel().setCellSelectionEnabled(true);
    // setItems needs an ObservableList, so the controller's variables are wrapped in an
    // FxListWrapper to fill that role.
    this.table.setItems(new FxListWrapper<>(controller.variables));

    TableViewSupport.prepareRowFactory(table);
    SortSupport.setSortPolicy(table);

    // Both columns are null-checked, so the FXML may leave either one out. Name edits raise
    // VariableChangeEvent.nameChanged.
    if (null != nameColumn) {
      TableViewSupport.prepareColumnForFreeText(nameColumn, (var) -> var.name,
          VariableChangeEvent.nameChanged);
    }

    if (null != pathColumn) {
      // The cell value is the row's facade itself, so each VariableRuleField cell gets the whole
      // VariableFacade rather than one property.
      pathColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
      pathColumn.setCellFactory(TableViewSupport.forTemplate((var) -> {
        return new VariableRuleField();
      }));
    }

    // The listener acts only when focus is gained (newValue true), so undo actions go to this
    // dialog's manager whenever it comes back into focus.
    BindUtils.addAndRunListener(stage.focusedProperty(), (observable, oldValue, newValue) -> {
      if (newValue) {
        UndoService.getDefault().registerUndoManager(controller.getUndoManager());
      }
    });
  }

  @Override
  protected void opened() {
    UndoService.getDefault().registerUndoManager(controller.getUndoManager());
    super.opened();
  }

  @Override
  protected void aboutToClose() {
    // Removes the manager registered in opened and on focus gain before the base class closes the
    // window.
    UndoService.getDefault().unregisterUndoManager(controller.getUndoManager());
    super.aboutToClose();
  }

}
