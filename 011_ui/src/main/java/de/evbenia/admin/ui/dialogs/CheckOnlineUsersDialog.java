/*
 * Lists admin lock files and unsuspended sessions from the session manager in two multi-select
 * tables and lets an administrator delete the selected entries. Initialization first fetches the
 * manager from the environment. It then wires each table to one of the manager's observable lists
 * and binds each delete button to that list being non-empty. Each time the window opens, both
 * lists are re-read on a background thread, and the tables follow them through the list wrappers.
 */
package de.evbenia.admin.ui.dialogs;

import static de.evbenia.core.accessControl.AccessControlObservables.isAdministrator;
import static de.evbenia.core.accessControl.AccessControlObservables.isMultiUserMode;

import de.evbenia.admin.access.process.SessionManager;
import de.evbenia.admin.access.process.SessionManager.AdminLock;
import de.evbenia.admin.access.process.SessionManager.Unsuspended;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.startup.StartUpManager;

import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Dialog showing the present processes settings in regard to multi user mode. Hence,
 * it provides an option to delete the admin lock or specific running slaves.
 *
 */
public class CheckOnlineUsersDialog extends WorkbenchWindow {

  public static boolean isSingle = true;
  /**
   * True only when an environment exists, multi-user mode is on and the license is regular; each
   * call builds a new combined expression.
   */
  public static final Supplier<BooleanExpression> enablement =
      () -> StartUpManager.getDefault().environment.isNotNull().and(isMultiUserMode).
      and(AccessControlObservables.regularLicense);

  @FXML private TableView<SessionManager.AdminLock> sessionLocksTable;
  @FXML private TableView<SessionManager.Unsuspended> activeSessionsTable;
  @FXML private Button deleteLockButton;
  @FXML private Button deleteSessionsButton;

  private SessionManager mgr;
  private BooleanExpression canDeleteLocks;
  private BooleanExpression canDeleteSessions;

  @Override
  protected void initializeContent() {

    // Must run before the connect methods, which read the manager's lists when building table
    // items and button bindings.
    mgr = (SessionManager)
        StartUpManager.getDefault().getEnv().getComponent("SessionManager");

    connectSessionLocksTable();
    connectActiveSessionsTable();

    // Passes the items selected at click time, so several locks or sessions can be removed in one
    // action.
    deleteLockButton.setOnAction(e ->
      mgr.deleteLocks(sessionLocksTable.getSelectionModel().getSelectedItems()));
    deleteSessionsButton.setOnAction(e ->
      mgr.deleteSessions(activeSessionsTable.getSelectionModel().getSelectedItems()));
  }

  private void connectSessionLocksTable() {
    sessionLocksTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    sessionLocksTable.setItems(new FxListWrapper<>(mgr.lockFiles));
    SortSupport.setSortPolicy(sessionLocksTable);
    TableViewSupport.prepareRowFactory(sessionLocksTable);

    // The first column shows each lock's msg text; the cast relies on that column holding String
    // values.
    TableColumn<SessionManager.AdminLock,String> column =
        (TableColumn<SessionManager.AdminLock, String>)sessionLocksTable.getColumns().get(0);
    if (column!=null) {
      column.setCellValueFactory(features ->
        features.getValue().msg.text());
    }

    // The button is visible and takes layout space only while the user is an administrator and at
    // least one lock exists.
    canDeleteLocks = isAdministrator.and(mgr.lockFiles.notEmpty());
    deleteLockButton.managedProperty().bind(canDeleteLocks);
    deleteLockButton.visibleProperty().bind(canDeleteLocks);
  }

  private void connectActiveSessionsTable() {
    activeSessionsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    activeSessionsTable.setItems(new FxListWrapper<>(mgr.unsuspendedSessions));
    SortSupport.setSortPolicy(activeSessionsTable);
    TableViewSupport.prepareRowFactory(activeSessionsTable);

    TableColumn<SessionManager.Unsuspended,String> column =
        (TableColumn<SessionManager.Unsuspended, String>)activeSessionsTable.getColumns().get(0);
    if (column!=null) {
      // Sessions show their representation value in the first column.
      column.setCellValueFactory(features ->
        features.getValue().getRepresentation());
    }

    canDeleteSessions = isAdministrator.and(mgr.unsuspendedSessions.notEmpty());
    deleteSessionsButton.managedProperty().bind(canDeleteSessions);
    deleteSessionsButton.visibleProperty().bind(canDeleteSessions);
  }

  @Override
  protected void opened() {
    super.opened();

    // Both reads run off the UI thread, admin users first and then sessions, so opening the window
    // does not wait on them.
    ExecutionEngine.runInNewThread(() -> {
      mgr.readAdminUsers();
      mgr.readUnsuspendedSessions();
    });
  }
}
