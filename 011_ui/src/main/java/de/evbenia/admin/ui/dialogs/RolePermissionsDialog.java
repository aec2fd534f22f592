/*
 * Shows the privileges of one role as a tree table with a hidden root, listing each element's name
 * and privilege level. The connector supplies the tree and is filled with a role through
 * setElement.
 */
package de.evbenia.admin.ui.dialogs;

import de.evbenia.admin.ui.control.RoleFacade;
import de.evbenia.admin.ui.control.RolePermissionsConnector;
import de.evbenia.admin.ui.control.RolePermissionsConnector.PrivilegeElement;
import de.evbenia.admin.ui.control.RolePermissionsConnector.SectionElement;
import de.evbenia.admin.ui.control.RolePermissionsConnector.TypeElement;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.dialogs.SynchronizedWithTableDialog;

import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

/**
 * Dialog to show the current permissions of a role.
 */
public class RolePermissionsDialog extends SynchronizedWithTableDialog<RoleFacade> {

  @FXML private TreeTableView<PrivilegeElement> table;
  @FXML private TreeTableColumn<PrivilegeElement, String> elementColumn;
  @FXML private TreeTableColumn<PrivilegeElement, String> levelColumn;

  private RolePermissionsConnector connector;

  private StringProperty roleName = new SimpleStringProperty();

  @Override
  public boolean reconnect(JobContext ctx) {
    // Created at most once across repeated reconnects, and before the superclass's reconnect runs.
    if (connector==null) {
      connector = new RolePermissionsConnector();
    }
    return super.reconnect(ctx);
  }

  @Override
  protected void initializeContent() {
    table.setRoot(connector.getRoot());
    table.setShowRoot(false);
    TreeTableViewSupport.prepareRowFactory(table);

    // Section and type elements get the section-cell id; any other element, null included, gets
    // element-cell.
    Function<PrivilegeElement,String> idProvider =  e ->
    (e instanceof SectionElement) || (e instanceof TypeElement) 
    ? "section-cell" :"element-cell";

    // Each column is prepared only if the FXML provides it.
    if (elementColumn!=null) {
      TreeTableViewSupport.prepareColumnForFreeText(elementColumn,
          e -> e.name, idProvider);
    }
    if (levelColumn!=null) {
      TreeTableViewSupport.prepareColumnForFreeText(levelColumn,
          e -> e.priv, idProvider);
    }
  }

  @Override
  public void setElement(RoleFacade role) {
    // Null and built-in roles are ignored, and the previously shown role stays in place.
    if (role!=null && !role.isBuiltInRole()) {
      // roleName follows the role's name property until it is bound to another role.
      roleName.bind(role.name);
      connector.setElement(role);
    }
  }
}
