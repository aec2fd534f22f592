/*
 * Shows and edits one group held by a GroupFacade inside a tabbed view area. The constructor picks
 * one of two FXML layouts by whether the group is a no-read group. initializeContent then binds
 * the tab title, tags the root node with the facade, and wires the name field and the privileges
 * table. It wires the roles table only for groups that are not no-read, and last watches the
 * facade's deleted flag. A change of that flag asks the main window to close the view keyed by the
 * facade, and closed() detaches the same listener.
 */
package de.evbenia.admin.ui.view;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.ui.control.AdminChangeEventKey;
import de.evbenia.admin.ui.control.GroupFacade;
import de.evbenia.admin.ui.control.RoleFacade;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.tabbedviews.view.AbstractViewArea;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Editor view for groups.
 */
public class GroupEditor extends AbstractViewArea implements IAdminEditor {

    // Fields.
    @FXML
    private TextField groupNameField;
    
    @FXML
    private TableView<AccessRule> privilegesTable;
    @FXML
    private TableColumn<AccessRule,String> unitColumn;
    @FXML
    private TableColumn<AccessRule,String> privColumn;

    @FXML
    private TableView<RoleFacade> roleTable;
    @FXML
    private TableColumn<RoleFacade,String> roleColumn;
    
    /** The facade object. */
    private GroupFacade facade;
    /** The main window. */
    private AdminWorkbenchWindow window;
    /** Listener on the facade's deleted flag. */
    private ChangeListener<Boolean> deletedListener;

    
    /**
     * Constructor of GroupEditor.
     * @param facade The facade object
     * @param window The main window
     */
    public GroupEditor(GroupFacade facade, AdminWorkbenchWindow window) {
        // The same isNoReadGroup test later skips connectRolesTable, so the roles table is wired
        // only when the regular layout is chosen.
        super(facade.isNoReadGroup() ?
                "fxml/userAdministration/admin-protected-group-editor.fxml":
                    "fxml/userAdministration/admin-group-editor.fxml");
        this.facade = facade;
        this.window = window;
    }
    

    protected void initializeContent() {
        // Binding rather than setting keeps the tab title in step with later renames made through
        // the name field.
        this.getTitleProperty().bind(facade.name);
                
        // Puts the facade into the root node's property map under the job-context key, so code
        // that holds only the node can reach the edited group.
        this.getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);

        connectFields();

        connectPrivilegesTable();

        // protected group has no roles
        if(!facade.isNoReadGroup())
            connectRolesTable();
        
        hookListeners();
    }
    
    
    /**
     * Connects the fields.
     */
    private void connectFields() {
        EditSupport.connect(groupNameField, facade.name, facade, AdminChangeEventKey.groupNameChanged);
    }
    
    
    /**
     * Connects the privilege table.
     */
    private void connectPrivilegesTable() {
        // Multiple selection with cell selection on lets the user pick single privilege cells
        // across several rules instead of whole rows.
        TableView.TableViewSelectionModel<AccessRule> sm = privilegesTable.getSelectionModel();
        sm.setSelectionMode(SelectionMode.MULTIPLE);
        sm.setCellSelectionEnabled(true);
        
        // The table is given a wrapper around facade.privileges, not the facade's list itself.
        privilegesTable.setItems(new FxListWrapper<AccessRule>(facade.privileges));
        // The table must be editable for the privilege column to accept edits; the unit column
        // opts out just below.
        privilegesTable.setEditable(true);
        
        SortSupport.setSortPolicy(privilegesTable);
        TableViewSupport.prepareRowFactory(privilegesTable);
            
        
        // The null checks let the loaded layout leave out either column without failing here.
        if(unitColumn != null) {
            unitColumn.setCellValueFactory(cellData -> cellData.getValue().unitProp);
            unitColumn.setEditable(false);
        }
        
        if(privColumn != null) {
            // Makes the privilege column edit each rule's privilege from a fixed choice built from
            // AccessRule.levels and AccessRule.labels, with the levels offered per rule taken from
            // facade.getPrivilegeLevels and privilegeChanged as the change key.
            TableViewSupport.prepareColumnForFixValues(
                    privColumn, 
                    p -> p.privilege,
                    rule -> facade.getPrivilegeLevels(rule),
                    AccessRule.levels,
                    AccessRule.labels,
                    AdminChangeEventKey.privilegeChanged);
        }
    }
    
    /**
     * Connects the role table.
     */
    private void connectRolesTable() {
        roleTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        roleTable.setItems(new FxListWrapper<RoleFacade>(facade.roles));
        
        SortSupport.setSortPolicy(roleTable);
        TableViewSupport.prepareRowFactory(roleTable);
        
        if(roleColumn != null)
            roleColumn.setCellValueFactory(cellData -> cellData.getValue().name);
    }
    
    /**
     * The facade doubles as the view key, and this is the key the deleted listener hands to
     * window.closeView.
     */
    @Override
    public Object getViewKey() {
        return facade;
    }

    
    /**
     * The role and user editors return this same type string.
     */
    public String getType() {
        return "AdminEditor";
    }

    @Override
    public void closed() {
        // The null check covers a close before hookListeners ran; removing a listener that has
        // already removed itself is a no-op in JavaFX.
        if(deletedListener != null)
            facade.deletedProp().removeListener(deletedListener);
        super.closed();
    }
    
    /**
     * Hook listeners for certain properties.
     */
    private void hookListeners() {
        // Any change of the deleted flag closes the view, whatever the new value, and the listener
        // then unregisters itself, so it acts at most once.
        facade.deletedProp().addListener( deletedListener = new ChangeListener<Boolean>() { 

            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue) {
                window.closeView(getViewKey());
                observable.removeListener(this);
            }
            
        });
    }

    
}
