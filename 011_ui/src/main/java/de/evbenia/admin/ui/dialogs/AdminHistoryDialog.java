/*
 * Shows the admin history as a tree whose root is hidden, so its children appear as top-level
 * rows; a connector created at initialization supplies the tree and is refreshed with the window.
 */
package de.evbenia.admin.ui.dialogs;

import de.evbenia.admin.history.process.AdminHistoryManager;
import de.evbenia.admin.ui.control.AdminHistoryConnector;
import de.evbenia.admin.ui.control.AdminHistoryConnector.Element;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.fxml.FXML;
import javafx.scene.control.TreeView;

/**
 * Dialog displaying informations of the admin history.
 */
public class AdminHistoryDialog extends WorkbenchWindow {

  public static boolean isSingle = true;
  /**
   * Each call builds a new expression that is true only while the user is an administrator, the
   * history manager reports loaded and the license is regular.
   */
  public static final Supplier<BooleanExpression> enablement =
      () -> AccessControlObservables.isAdministrator.
      and(AdminHistoryManager.loaded).
      and(AccessControlObservables.regularLicense);

  @FXML private TreeView<Element> table;
  private AdminHistoryConnector connector;

  @Override
  protected void initializeContent() {
    connector = new AdminHistoryConnector();
    table.setShowRoot(false);

    // Group elements get the modifier-cell id, while other elements and null get entry-cell.
    Function<Element, String> idProvider =
        e -> e != null && e.isGroup() ? "modifier-cell" : "entry-cell";
    TreeViewSupport.prepareCellFactory(table,idProvider);
    table.setRoot(connector.getRoot());
  }

  @Override
  public void refresh() {
    super.refresh();
    connector.refresh();
  }
}
