/*
 * Shows and edits one role held by a RoleFacade in a tabbed view area. Built-in roles get the
 * system-role layout and skip the groups table, while every role gets the name field and the users
 * table. initializeContent wires these in order and ends by watching the facade's deleted flag.
 * The first change of that flag closes the view in the main window by the facade key, and closed()
 * removes the listener if it is still attached.
 */
package de.evbenia.admin.ui.view;

import de.evbenia.admin.ui.control.AdminChangeEventKey;
import de.evbenia.admin.ui.control.GroupFacade;
import de.evbenia.admin.ui.control.RoleFacade;
import de.evbenia.admin.ui.control.UserFacade;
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
 * Editor view for roles.
 */
public class RoleEditor extends AbstractViewArea implements IAdminEditor {

    // Fields.
    @FXML
    private TextField roleNameField;
    
    @FXML
    private TableView<UserFacade> userTable;

    @FXML
    private TableColumn<UserFacade,String> idColumn;
    @FXML
    private TableColumn<UserFacade,String> lastNameColumn;
    @FXML
    private TableColumn<UserFacade,String> firstNameColumn;
    @FXML
    private TableColumn<UserFacade,String> departmentColumn;


    @FXML
    private TableView<GroupFacade> groupTable;

    @FXML
    private TableColumn<GroupFacade,String> groupsColumn;
    
    /** The facade object. */
    private RoleFacade facade;
    /** The main window. */
    private AdminWorkbenchWindow window;
    /** Listener on the facade's deleted flag. */
    private ChangeListener<Boolean> deletedListener;

    
    /**
     * Constructor of RoleEditor.
     * @param facade The facade object
     * @param window The main window
     */
    public RoleEditor(RoleFacade facade, AdminWorkbenchWindow window) {
        // isBuiltInRole picks the layout here and, in initializeContent, also decides whether the
        // groups table is wired, so the two stay matched.
        super(facade.isBuiltInRole() ?
                "fxml/userAdministration/admin-system-role-editor.fxml":
                    "fxml/userAdministration/admin-role-editor.fxml");
        this.facade = facade;
        this.window = window;
    }

    protected void initializeContent() {
        // The tab title follows facade.name, so a rename typed into the name field shows in the
        // tab at once.
        this.getTitleProperty().bind(facade.name);
               
        // Stores the facade under the job-context key on the root node, so code that holds only
        // the node can find which role it edits.
        this.getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);


        connectFields();

        connectUsersTable();
        
        // the built-in roles have no groups
        if(!facade.isBuiltInRole())
            connectGroupsTable();
        
        hookListeners();
    }
    
    
    /**
     * Connects the fields.
     */
    private void connectFields() {
        EditSupport.connect(roleNameField, facade.name, facade, AdminChangeEventKey.roleNameChanged);
    }

    
    /**
     * Connects the user table.
     */
    private void connectUsersTable() {
        // Several users can be selected at once, by row.
        userTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Rows come from a wrapper around facade.users, not from the facade's list directly.
        userTable.setItems(new FxListWrapper<UserFacade>(facade.users));
        
        SortSupport.setSortPolicy(userTable);
        TableViewSupport.prepareRowFactory(userTable);
        
        // Each column is bound only if the layout declares it; the four bind the user's net id,
        // last name, first name and business unit.
        if(idColumn != null)
            idColumn.setCellValueFactory(cellData -> cellData.getValue().netId);

        if(lastNameColumn != null)
            lastNameColumn.setCellValueFactory(cellData -> cellData.getValue().name);

        if(firstNameColumn != null)
            firstNameColumn.setCellValueFactory(cellData -> cellData.getValue().firstName);

        if(departmentColumn != null)
            departmentColumn.setCellValueFactory(cellData -> cellData.getValue().businessUnit);
    }

    
    /**
     * Connects the groups table.
     */
    private void connectGroupsTable() {
        // Reached only for roles that are not built in, where the regular layout is loaded.
        groupTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        groupTable.setItems(new FxListWrapper<GroupFacade>(facade.groups));
        
        SortSupport.setSortPolicy(groupTable);
        TableViewSupport.prepareRowFactory(groupTable);
        
        // Shows each group's name property; the null check lets a layout omit the column.
        if(groupsColumn != null)
            groupsColumn.setCellValueFactory(cellData -> cellData.getValue().name);
    }

    
    @Override
    public Object getViewKey() {
        // Returning the facade makes the edited role itself the key under which the window tracks
        // and closes this view.
        return facade;
    }

    
    public String getType() {
        // The type string is shared with the group and user editors.
        return "AdminEditor";
    }

    @Override
    public void closed() {
        // Detaches before the base close; a listener that already removed itself after a delete
        // makes this call a no-op.
        if(deletedListener != null)
            facade.deletedProp().removeListener(deletedListener);
        super.closed();
    }
    
    /**
     * Hook listeners for certain properties.
     */
    private void hookListeners() {
        // Reacts to any change of the deleted flag, not only to true, by closing this view and
        // then unregistering, so later flag changes are ignored.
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
