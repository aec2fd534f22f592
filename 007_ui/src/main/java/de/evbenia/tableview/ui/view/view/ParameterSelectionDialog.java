/*
 * A dialog that lets a user pick parameter values for a collector handed over by a selection
 * request, while the requesting non-UI thread blocks until the dialog may close. Each refresh
 * rebuilds one table section for every category that offers values and one text field for every
 * other category, using templates split once from the class's FXML. Every row choice or typed
 * value goes through valueApplied, which passes it to the collector and re-syncs all table
 * sections, passing on any selection that narrowed lists force. Closing is gated by the canClose
 * flag, and aboutToClose wakes the waiting thread, which clears the request data on cancel or
 * interrupt.
 */
package de.evbenia.tableview.ui.view.view;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * UI dialog presenting the user parameter values that can be associated to the
 * {@link ParametricFilterCollector} model in the controller. The resulting
 * model tree is captured from the UI by the 
 * {@link #start()} method. After the dialog is closed via {@link #okButtonPressed()}
 * the model tree will hold the resulting selected values and can be used for
 * further processing.<p>
 * The dialog can display one model tree only. A new selection request
 * replaces the current collector.
 */
public class ParameterSelectionDialog extends WorkbenchWindow implements
    IApplicationService {

  /**
   * Free-text input for a category without parameter values; refresh creates it and it appends its
   * loaded template to textContainer.
   */
  private class InputValueSection {
    private IParameterCategory category;
    @FXML
    private Label textLabel;
    @FXML
    private TextField textValue;
    /**
     * Losing focus applies the typed text, just as pressing Enter does through the action handler
     * set in the constructor.
     */
    ChangeListener<? super Boolean> focusListener = (observable, oldFocus,
        focus) -> {
      if (!focus) {
        applyEditorValue();
      }
    };

    public InputValueSection(IParameterCategory category) {
      this.category = category;
      // The template is loaded with this object as controller, so the @FXML label and field are
      // used only after this call.
      Pane node = (Pane) FxmlLoadHelper.loadFxml(templates.get("text"), this);
      textLabel.setText(category.getName());
      textValue.setOnAction(event -> applyEditorValue());
      textValue.focusedProperty().addListener(focusListener);
      textContainer.getChildren().add(node);
    }

    private void applyEditorValue() {
      // The focus listener is detached before applying, so focus moves caused by valueApplied,
      // such as a refresh or a close, cannot apply the same field a second time.
      textValue.focusedProperty().removeListener(focusListener);
      ParameterSelectionDialog.this.valueApplied(category, textValue.getText());
    }

    public void setFocus() {
      this.textValue.requestFocus();
    }

  }

  /**
   * Table of candidate values for one category; its FXML node is created on the first refresh and
   * reused by later ones.
   */
  private class ParameterSelectionSection {
    private IParameterCategory category;
    private Pane node;
    @FXML
    private TableView<IParameterValue> table;

    public ParameterSelectionSection(IParameterCategory category) {
      this.category = category;
    }

    /**
     * Refreshes selection target. Returns new selected value.
     */
    public IParameterValue refresh(
        ObservableList<IParameterValue> values,
        IParameterValue selected) {
      // On first use only, the template is loaded, each newly selected row is reported through
      // valueApplied, the first column is titled with the category name and shows each value's
      // name, and the given list is bound through an FxListWrapper.
      if (this.node == null) {
        node = (Pane) FxmlLoadHelper.loadFxml(templates.get("parameter"), this);
        TableViewSupport.prepareRowFactory(table);
        table
            .getSelectionModel()
            .selectedItemProperty()
            .addListener(
                (ChangeListener) (observable, oldValue, newValue) -> ParameterSelectionDialog.this.valueApplied(
                    category, newValue));
        TableColumn<IParameterValue, String> column = (TableColumn<IParameterValue, String>) table
            .getColumns().get(0);
        if (column != null) {
          column.setText(category.getName());
          column
              .setCellValueFactory(cellData -> new SimpleStringProperty(
                  cellData.getValue().getName()));
        }
        table.setItems(new FxListWrapper(values));
        parameterContainer.getChildren().add(node);
      }
      // A missing or empty list hides the section, removes it from layout and yields no selection.
      if (values == null || values.isEmpty()) {
        node.setManaged(false);
        node.setVisible(false);
        selected = null;
      } else {
        // activate and fill
        node.setManaged(true);
        node.setVisible(true);
        int index = -1;
        // A selection absent from the narrowed list is dropped, and a single remaining value is
        // chosen automatically: values [A] with nothing selected returns A.
        if (selected == null) {
          // nothing selected yet
        } else if (!values.contains(selected)) {
          selected = null;
        }
        if (values.size() == 1) {
          // one remaining element
          selected = values.get(0);
        }
        index = values.indexOf(selected);
        int selectedIndex = table.getSelectionModel().getSelectedIndex();
        // The row is selected only when it differs, because each selection change fires the
        // listener and re-enters valueApplied; index -1 leaves the table as it is.
        if (index >= 0 && selectedIndex != index) {
          // set current selection
          table.getSelectionModel().select(index);
        }
      }
      return selected;
    }
  }

  private ParametricFilterCollector collector;
  private List<ParameterSelectionSection> sections = null;
  private List<InputValueSection> questions = null;
  /**
   * Shared by all instances, keyed "root", "text" and "parameter".
   */
  private static Map<String, FxmlLoadHelper.SubTree> templates;

  @FXML
  private Pane parameterContainer;
  @FXML
  private Pane textContainer;
  @FXML
  private Button okButton;
  @FXML
  private Button cancelButton;
  /**
   * Set by OK, cancel and automatic completion; reset on each refresh and each request.
   */
  private boolean canClose;

  @Override
  protected void initializeContent() {
    okButton.setOnAction(event -> okButtonPressed());
    // An event filter runs before the button's action handlers, so cancellation is recorded first.
    cancelButton.addEventFilter(ActionEvent.ACTION,
        event -> cancelButtonPressed());
    super.initializeContent();
  }

  protected boolean canClose() {
    return canClose;
  }

  /**
   * Wakes the request thread waiting in start, which re-checks canClose and waits again if it is
   * still false.
   */
  protected void aboutToClose() {
    synchronized (this) {
      this.notifyAll();
    }
  }

  @Override
  public void refresh() {
    if (templates == null) {
      URL url = FxmlLoadHelper.getFxmlUrl(getClass());
      templates = FxmlLoadHelper.splitTemplates(url);
    }
    createRootNode(templates.get("root"));
    super.refresh();
    canClose = false;
    sections = new ArrayList<>();
    questions = new ArrayList<>();
    parameterContainer.getChildren().clear();
    textContainer.getChildren().clear();
    ListSortedMap<IParameterCategory, ObservableList<IParameterValue>> map = collector
        .getParameterValueMap(false);
    IParameterCategory newCat = null;
    IParameterValue newSel = null;
    for (IParameterCategory category : map.keyList()) {
      if (category.hasParameterValues()) {
        ParameterSelectionSection section = new ParameterSelectionSection(
            category);
        IParameterValue selected = collector.getSelectedValue(category);
        ObservableList<IParameterValue> values = map.get(category);
        IParameterValue refreshed = section.refresh(values, selected);
        // Only the first category whose selection changed is kept, and it is applied after the
        // loop so that valueApplied sees every section.
        if (newCat == null
            && ((refreshed == null && selected != null) || (refreshed != null && !refreshed
                .equals(selected)))) {
          newCat = category;
          newSel = refreshed;
        }
        sections.add(section);
      } else {
        // use some text input
        InputValueSection question = new InputValueSection(category);
        questions.add(question);
      }
    }
    // apply the first changed selection only after all sections exist
    if (newCat != null) {
      valueApplied(newCat, newSel);
    }
    // With no table and no text field there is nothing to ask, so the dialog closes at once.
    if (sections.isEmpty() && questions.isEmpty()) {
      // nothing to ask for
      canClose = true;
      close();
    }
  }

  @Override
  protected void opened() {
    // no target for this dialog
    targetBounds.setBounds(0, 0, 0, 0);
    super.opened();
    // The first text field gets focus if there is one, otherwise the OK button.
    if (!questions.isEmpty()) {
      questions.get(0).setFocus();
    } else {
      okButton.requestFocus();
    }
  }

  /**
   * Passes the value to the collector and then re-syncs every table section against the updated
   * value lists.
   */
  void valueApplied(IParameterCategory category, Object value) {
    collector.valueApplied(category, value);
    ListSortedMap<IParameterCategory, ObservableList<IParameterValue>> map = collector
        .getParameterValueMap(true);
    // The first section whose selection changes triggers a recursive call and ends this pass, so
    // syncing restarts with the collector already updated; recursion stops once a full pass
    // changes nothing.
    for (ParameterSelectionSection section : sections) {
      ObservableList<IParameterValue> values = map.get(section.category);
      IParameterValue selected = collector.getSelectedValue(section.category);
      IParameterValue refreshed = section.refresh(values, selected);
      if ((refreshed == null && selected != null)
          || (refreshed != null && !refreshed.equals(selected))) {
        // the recursive call refreshes the remaining sections
        valueApplied(section.category, refreshed);
        return;
      }
    }
    // The dialog closes by itself as soon as the collector reports everything selected, without
    // waiting for OK.
    if (collector.isEverythingSelected(false)) {
      // may close
      canClose = true;
      close();
    }
  }

  protected void okButtonPressed() {
    // If not everything is selected, the dialog stays open.
    if (collector.isEverythingSelected(true)) {
      canClose = true;
      close();
    }
  }

  protected void cancelButtonPressed() {
    canClose = true;
    // A null collector is how start tells a cancel apart from a completed selection after it
    // wakes.
    collector = null;
  }

  /**
   * Registers the handler for selection requests; each request replaces the current collector.
   */
  public void start() {
    IParameterHandler.requireParameterSelection.addListener(request -> {
      collector = (ParametricFilterCollector) request.getData();
      // Waiting on the FX thread would block the UI that must set canClose, so requests arriving
      // there are rejected.
      if (Platform.isFxApplicationThread()) {
        throw new de.evbenia.core.utils.InternalError(
            "requireParameterSelection must be called in a non UI thread");
      } else {
        // let the window open and wait for an ending
        canClose = false;
        WindowsManager.getDefault().openWindow(this);
        boolean interrupted = false;
        // If canClose is already set when openWindow returns, the wait is skipped.
        if (!canClose) {
          synchronized (this) {
            try {
              // Waits until canClose is set. aboutToClose wakes this thread, or an interrupt ends it.
              while (!canClose) {
                this.wait();
              }
            } catch (InterruptedException e) {
              // keep the interrupt status, end the dialog and report it as cancelled
              Thread.currentThread().interrupt();
              interrupted = true;
              // Cancelling and closing touch the window, so they run on the FX thread.
              Platform.runLater(() -> {
                cancelButtonPressed();
                close();
              });
            }
          }
        }
        // Null request data reports a cancel to the requester; otherwise the data still holds the
        // collector with the chosen values.
        if (collector == null || interrupted) {
          // user has cancelled the window
          request.setData(null);
        }
      }
    });
  }

  /**
   * Nothing is released; the request listener added by start stays registered.
   */
  public void stop() {
  }

  public boolean isMandatory() {
    return false;
  }

}
