/*
 * Shows, in a tree whose root is hidden, the elements a ViewPermissionsConnector builds for one
 * access rule. reconnect creates the connector on its first call and wires it to the
 * AdminViewController taken from the job context. initializeContent attaches the connector's root
 * to the tree, and setElement binds the rule's unit and passes the rule on to the connector. Both
 * of those dereference the connector, so reconnect has to run before either of them.
 */
package de.evbenia.admin.ui.dialogs;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.ui.control.AdminViewController;
import de.evbenia.admin.ui.control.ViewPermissionsConnector;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.dialogs.SynchronizedWithTableDialog;

import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TreeView;

/**
 * Extended base dialog for viewing the rights a user has for a given business
 * unit. Note that in this case a rule is used as element for a dialog.
 */
public class ViewPermissionsDialog extends SynchronizedWithTableDialog<AccessRule> {

    @FXML
    TreeView<ViewPermissionsConnector.Element> table;

    private ViewPermissionsConnector connector;

    private StringProperty ruleUnit;

    public ViewPermissionsDialog() {
        ruleUnit = new SimpleStringProperty();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean reconnect(JobContext ctx) {
        // The connector is created only once, and later reconnects keep it.
        if ( connector == null ) {
            connector = new ViewPermissionsConnector();
            // The cast requires the context's element manager to be an AdminViewController; any
            // other manager throws ClassCastException.
            connector.setController((AdminViewController)ctx.getElementManager());
        }
        return super.reconnect(ctx);
    }

    @Override
    protected void initializeContent() {
        table.setRoot(connector.getRoot());
        table.setShowRoot(false);
        // Group elements get the cell id "group-cell"; every other element, and a null one, gets
        // "role-cell".
        Function<ViewPermissionsConnector.Element,String> idProvider = (e) -> e != null && e.isGroup() ? "group-cell" : "role-cell";
        TreeViewSupport.prepareCellFactory(table,idProvider);

    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void setElement(AccessRule rule ) {
        // A null rule, or a rule without a unit, leaves both the binding and the connector
        // unchanged.
        if ( rule != null && rule.getUnit() != null ) {
            ruleUnit.bind( (ObservableValue) rule.unitProp);

            connector.setElement(rule);
        }
    }


}
