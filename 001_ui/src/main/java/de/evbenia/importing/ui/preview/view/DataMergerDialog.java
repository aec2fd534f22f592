/*
 * Mirrors the options of whichever DataMergerPreView is the active area. A listener on the shared
 * active-area observable detaches the dialog from the previous preview's controller and attaches
 * it to the new one. File and scheme paths are pushed one way into the text fields, while the
 * three check boxes are bound both ways to the controller's flags. The dialog closes itself once
 * the followed controller reports its data as processed. Switching to an area that is not a
 * preview only unbinds the old one, and the dialog keeps its controller and close listener.
 */
package de.evbenia.importing.ui.preview.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

/**
 * Follows the active {@link DataMergerPreView}. File and scheme
 * of its import source are shown, options are bound to the source view.
 * 
 *
 */

public class DataMergerDialog extends WorkbenchWindow {

  public static boolean isSingle = true;
  
  /**
   * Controller of the preview currently followed; it is replaced on each switch to a preview and
   * is read to detach the previous close listener.
   */
  public final ObjectProperty<ImportController> controllerProp = new SimpleObjectProperty<>();
  
  @FXML
  private TextField fileToLoad;
  @FXML
  private TextField schemeFile;

  @FXML
  private CheckBox firstRowHasHeadings;
  @FXML
  private CheckBox joinUnique;
  @FXML
  private CheckBox saveAsView;
  
  /**
   * The listeners are kept in fields because removal needs the very same instances that were
   * added; a fresh lambda at removal time would not match.
   */
  private ChangeListener<File> fileListener = (b, o, n) -> fileChanged(b, o, n);
  private ChangeListener<File> schemeListener = (b, o, n) -> schemeChanged(b, o, n);
  private ChangeListener<IActivatable> listener = (b, o, n) -> activeAreaChanged(b, o, n);
  /**
   * Close listener on the followed controller's dataProcessed flag, kept so it can be removed when
   * another preview takes over.
   */
  private ChangeListener<Boolean> processedListener;
  
  @Override
  protected void initializeContent() {
    super.initializeContent();
    // The listener also runs at once, so a preview that is already active is followed from the
    // start.
    BindUtils.addAndRunListener(GeneralUIObservables.activeArea, listener);
  }
  
  
  private void fileChanged(ObservableValue observable, File oldValue, File newValue) {
    fileToLoad.setText(newValue != null ? newValue.toString() : "");
    // Moves the caret to the end so the tail of a long path, the file name, stays visible.
    fileToLoad.end();
  }

  private void schemeChanged(ObservableValue observable, File oldValue, File newValue) {
    schemeFile.setText(newValue != null ? newValue.toString() : "");
    schemeFile.end();
  }   
  /**
   * Moves the listeners and bindings from the previously active
   * preview to the newly active one.
   */
  private void activeAreaChanged(ObservableValue observable, IActivatable old, IActivatable active) {
    // The instanceof test also covers a null previous area, so there is nothing to unbind on the
    // first run.
    if (old instanceof DataMergerPreView) {
      DataMergerPreView view = (DataMergerPreView) old;
      view.controller.fileToImport.removeListener(fileListener);
      view.controller.schemeFile.removeListener(schemeListener);
      firstRowHasHeadings.selectedProperty().unbindBidirectional(view.controller.firstRowHasHeadings);
      joinUnique.selectedProperty().unbindBidirectional(view.controller.joinUnique);
      saveAsView.selectedProperty().unbindBidirectional(view.controller.saveAsView);
    }
    if (active instanceof DataMergerPreView) {
      DataMergerPreView view = (DataMergerPreView) active;
      // The close listener leaves the controller the dialog followed so far only when another
      // preview takes over.
      if (processedListener != null && controllerProp.get() != null) {
        controllerProp.get().dataProcessed.removeListener(processedListener);
      }
      // Lookups of ImportController.class through the node properties, such as the one in
      // UnassignJob, resolve to this controller.
      controllerProp.set(view.controller);
      getNode().getProperties().put(ImportController.class, view.controller);
      BindUtils.addAndRunListener(view.controller.fileToImport, fileListener);
      BindUtils.addAndRunListener(view.controller.schemeFile, schemeListener);
      // With bindBidirectional the check box first takes the controller's current value and then
      // both stay in sync.
      firstRowHasHeadings.selectedProperty().bindBidirectional(view.controller.firstRowHasHeadings);
      joinUnique.selectedProperty().bindBidirectional(view.controller.joinUnique);
      saveAsView.selectedProperty().bindBidirectional(view.controller.saveAsView);
      view.controller.dataProcessed.addListener(processedListener = new ChangeListener<Boolean>() {

        @Override
        public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean is) {
          // The listener removes itself before closing, so a later change of the flag cannot close
          // the dialog again.
          if (is) {
            o.removeListener(this);
            close();
          }
        }});
    }
  }
}
