/*
 * Shows and edits one user held by a UserFacade, using a single FXML layout for every user.
 * initializeContent binds the tab title to the user id and tags the root node with the facade. It
 * then shows the password label and field only while the login mode is not the current-OS-user
 * mode, and wires the text fields, the no-personal check box and the roles table to facade
 * properties. The user id field is disabled when the facade is the current user. A change of the
 * deleted flag closes the view keyed by the facade.
 */
package de.evbenia.admin.ui.view;

import de.evbenia.admin.ui.control.AdminChangeEventKey;
import de.evbenia.admin.ui.control.RoleFacade;
import de.evbenia.admin.ui.control.UserFacade;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.tabbedviews.view.AbstractViewArea;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Editor view for users.
 */
public class UserEditor extends AbstractViewArea implements IAdminEditor {

    // Fields.
    @FXML
    private TextField userIdField;
    @FXML
    private TextField lastNameField;
    @FXML
    private TextField firstNameField;
    @FXML
    private TextField departmentField;
    @FXML
    private TextArea adminNotesField;
    @FXML
    private TextField activeSinceField;

    @FXML
    private Label passwordLabel;    
    @FXML
    private PasswordField passwordField;

    @FXML
    private CheckBox noPersonal;
    
    @FXML
    TableView<RoleFacade> table;

    @FXML
    private TableColumn<RoleFacade,String> column;

    /** The facade object. */
    private UserFacade facade;
    /** The main window. */
    private AdminWorkbenchWindow window;
    /** Listener on the deleted flag of the facade. */
    private ChangeListener<Boolean> deletedListener;

    
    /** Whether the login mode is not the OS mode; password controls are shown only then. */
    private BooleanBinding notCurrentOSMode;
    {
        // The initializer runs after the superclass constructor and before the constructor body;
        // the binding follows the shared loginMode, so a later mode change shows or hides the
        // password controls at once.
        notCurrentOSMode = AccessControlObservables.loginMode.isNotEqualTo(AccessControlObservables.MODE_CURRENT_OS_USER);
    }
    
    
    
    /**
     * Constructor of UserEditor.
     * @param facade The facade object
     * @param window The main window
     */
    public UserEditor(UserFacade facade, AdminWorkbenchWindow window) {
        // All users share one layout, unlike groups and roles, which choose their layout per
        // facade.
        super("fxml/userAdministration/admin-user-editor.fxml");
        this.facade = facade;
        this.window = window;
    }
    

    
    protected void initializeContent() {
        // The title follows the user id, not the last name, so editing userIdField renames the
        // tab.
        this.getTitleProperty().bind(facade.netId);
                
        this.getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
        

        // Visibility follows managed, and managed follows the login mode, so hidden password
        // controls also leave no gap in the layout. Example: loginMode equal to
        // MODE_CURRENT_OS_USER makes notCurrentOSMode false, so managed and then visible both
        // become false.
        passwordLabel.visibleProperty().bind(passwordLabel.managedProperty());
        passwordLabel.managedProperty().bind(notCurrentOSMode);

        // The password field uses the same two-step binding as its label, so both appear and
        // vanish together.
        passwordField.visibleProperty().bind(passwordField.managedProperty());
        passwordField.managedProperty().bind(notCurrentOSMode);


        connectUserFields();

        connectRoleTable();
        
        hookListeners();
    }
    
    
    /**
     * Connects the user fields.
     */
    private void connectUserFields() {
        // The id field is connected first and then disabled for the current user, so the id of the
        // current user is shown but cannot be edited here.
        EditSupport.connect(userIdField, facade.netId, facade, AdminChangeEventKey.userIdChanged);
        
        // for the current user, the id may not be changed
        if(facade.isCurrentUser()) {
            userIdField.setDisable(true);
        }
        
        EditSupport.connect(lastNameField, facade.name, facade, AdminChangeEventKey.userNameChanged);
        
        EditSupport.connect(firstNameField, facade.firstName, facade, AdminChangeEventKey.userFirstNameChanged);
        
        EditSupport.connect(departmentField, facade.businessUnit, facade, AdminChangeEventKey.userBusinessUnitChanged);

        EditSupport.connect(adminNotesField, facade.adminNotice, facade, AdminChangeEventKey.userAdminNoticeChanged);
        
        // Active-since is connected read-only, so no change key is passed for it.
        EditSupport.connectReadOnly(activeSinceField, facade.activeSince);
        
        // The password field is connected even when the login mode hides it.
        EditSupport.connect(passwordField, facade.password, facade, AdminChangeEventKey.userPasswordChanged);

        // The check box is wired through the same connect call as the text fields, with its own
        // change key.
        EditSupport.connect(noPersonal, facade.noPersonal, facade, AdminChangeEventKey.userNoPersonalViewsChanged);
    }
    
    
    /**
     * Connects the roles table.
     */
    private void connectRoleTable() {
        // Several roles can be selected at once, by row.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Rows come from a wrapper around facade.roles, not from the facade's list directly.
        table.setItems(new FxListWrapper<RoleFacade>(facade.roles));
        
        SortSupport.setSortPolicy(table);
        TableViewSupport.prepareRowFactory(table);
        
        // Shows each role's name property; the null check lets a layout omit the column.
        if(column != null)
            column.setCellValueFactory(cellData -> cellData.getValue().name);
    }
    
    
    @Override
    public Object getViewKey() {
        // The facade serves as the view key that the deleted listener passes to window.closeView.
        return facade;
    }
    
    
    public String getType() {
        return "AdminEditor";
    }

    
    @Override
    public void closed() {
        // Here the base close runs before the listener is detached, the reverse of the order in
        // the group and role editors.
        super.closed();
        if(deletedListener != null)
            facade.deletedProp().removeListener(deletedListener);
    }
    
    /**
     * Hook listeners for certain properties.
     */
    private void hookListeners() {
        // Any change of the deleted flag, whatever the new value, closes this view and then
        // unregisters the listener, so it acts at most once.
        facade.deletedProp().addListener(deletedListener = new ChangeListener<Boolean>() { 

            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue) {
                window.closeView(getViewKey());
                observable.removeListener(this);
            }
            
        });
    }

    
}
