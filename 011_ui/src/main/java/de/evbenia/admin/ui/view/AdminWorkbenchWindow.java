/*
 * A workbench window that holds explorers for users, roles and groups next to a tabbed area for
 * their editors. initializeContent puts the root ViewFrameBlock into viewArea. On the first
 * opened() call an AdminViewController is created, stored as the node's element manager, and its
 * user, role and group lists are fed into the three explorers. Every open registers the controller
 * as undo manager while the stage has focus and checks lock files on a new thread; aboutToClose
 * unregisters it again. closeView removes the editor tabs whose view key is identical to the one
 * given.
 */
package de.evbenia.admin.ui.view;

import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.admin.ui.control.AdminViewController;
import de.evbenia.admin.ui.control.GroupFacade;
import de.evbenia.admin.ui.control.RoleFacade;
import de.evbenia.admin.ui.control.UserFacade;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.IRootWindow;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.tabbedviews.view.ViewFrameBlock;
import de.evbenia.core.ui.tabbedviews.view.ViewTab;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.undo.UndoService;

import java.util.Iterator;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;

/**
 * EvbeNia host to activate user, roles and groups.
 */
public class AdminWorkbenchWindow extends WorkbenchWindow implements  IViewTabWindow, IRootWindow {

    /**
     * The editor-opening jobs look this window up in the WindowsManager under this key.
     */
    public static final WindowKey KEY = new WindowKey( AdminWorkbenchWindow.class.getSimpleName() );
    public static final String VIEWTYPE = "AdminEditor";


    private AdminViewController controller;
    private ViewFrameBlock rootBlock;

    @FXML
    private Node usersExplorer;

    @FXML
    private Node rolesExplorer;

    @FXML
    private Node groupsExplorer;

    @FXML
    private Pane viewArea;

    public AdminWorkbenchWindow() {
    }

    public WindowKey getKey() {
        return KEY;
    }

    @Override
    public ViewFrameBlock getRootBlock() {
        return rootBlock;
    }

    @Override
    public ObjectProperty<IActivatable> getActiveArea() {
        // No active area is tracked; callers always get null.
        return null;
    }


    @Override
    protected void opened() {
        if ( controller == null ) {
            // controller will be established only a single time
            // due to the fact that windows are cached!
            controller = new AdminViewController();
            controller.initialize();
            // initialize has to follow controller.initialize, because it reads the controller's
            // user, role and group lists.
            initialize();
        }
        super.opened();
        registerUndoManager();
        checkLockFiles();
    }

    private void initialize() {
        // make the controller available as element manager of this window
        getNode().getProperties().put(IElementManager.class,controller);

        connectUsersTable();
        connectRolesTable();
        connectGroupsTable();
    }

    private void checkLockFiles() {

        // caution - synchronization in other thread necessary!
        ExecutionEngine.runInNewThread( () -> {
            // This runs on a separate thread, not on the FX thread.
            List<II18nMsg> admins = controller.checkLockFiles();
            // A message is shown only if at least one entry comes back, and each entry's text goes
            // on its own line.
            if ( !admins.isEmpty() ) {
                StringBuilder sb = new StringBuilder();
                for ( II18nMsg admin : admins) {
                    sb.append(I18NMessages.getMessage(admin)).append("\n");
                }
                Logger.showMessage(new I18NMessage(I18NKeys.adminLockMsg, new Object[]{sb.toString()}));
            }
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void registerUndoManager() {

        // Each time the stage gains focus, the controller becomes the registered undo manager, so
        // undo acts on the admin data while this window is in front.
        BindUtils.addAndRunListener( (ObservableValue) stage.focusedProperty(), (o,w,is) -> {
            if ( (Boolean) is ) {
                UndoService.getDefault().registerUndoManager(controller);
            }
        });
    }


    @Override
    protected void aboutToClose() {
        // The controller is unregistered before the base class handles closing.
        UndoService.getDefault().unregisterUndoManager(controller);
        super.aboutToClose();
    }

    @Override
    public void initializeContent() {

        // getRootBlock returns null until this has run, and the open-editor jobs call addView on
        // it.
        rootBlock = new ViewFrameBlock(this);
        viewArea.getChildren().setAll(rootBlock.getNode());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void connectUsersTable() {

        // The explorer node must be a TabPane whose first tab holds a TableView; otherwise the
        // casts fail.
        TableView<UserFacade> table = (TableView<UserFacade>) ((TabPane) usersExplorer).getTabs().get(0).getContent();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // FxListWrapper lets the controller's user list serve as the table's ObservableList.
        table.setItems((ObservableList) new FxListWrapper( controller.usersList ));
        SortSupport.setSortPolicy(table);

        TableViewSupport.prepareRowFactory(table);

        List<TableColumn<UserFacade,?>> columns = table.getColumns();
        // Columns defined in FXML are used in order, and any that are missing are appended as new
        // columns. For example, with two FXML columns, those two show id and last name, and first
        // name, department and last login are added.
        Iterator<TableColumn<UserFacade,?>> it = columns.iterator();
        boolean hasNext = it.hasNext();
        TableColumn<UserFacade,String> idCol = hasNext ? (TableColumn<UserFacade,String>) it.next() : new TableColumn<>();
        if ( !hasNext ) columns.add(idCol);
        idCol.setCellValueFactory((p) -> (ObservableValue) p.getValue().netId);

        hasNext = it.hasNext();
        TableColumn<UserFacade,String> lastNameCol = hasNext ? (TableColumn<UserFacade,String>) it.next() : new TableColumn<>();
        if ( !hasNext ) columns.add(lastNameCol);
        lastNameCol.setCellValueFactory((p) -> (ObservableValue) p.getValue().name);

        hasNext = it.hasNext();
        TableColumn<UserFacade,String> firstNameCol = hasNext ? (TableColumn<UserFacade,String>) it.next() : new TableColumn<>();
        if ( !hasNext ) columns.add(firstNameCol);
        firstNameCol.setCellValueFactory((p) -> (ObservableValue) p.getValue().firstName);

        hasNext = it.hasNext();
        TableColumn<UserFacade,String> deptCol = hasNext ? (TableColumn<UserFacade,String>) it.next() : new TableColumn<>();
        if ( !hasNext ) columns.add(deptCol);
        deptCol.setCellValueFactory((p) -> (ObservableValue) p.getValue().businessUnit);

        hasNext = it.hasNext();
        TableColumn<UserFacade,Number> lastLoginCol = hasNext ? (TableColumn<UserFacade,Number>) it.next() : new TableColumn<>();
        if ( !hasNext ) columns.add(lastLoginCol);
        lastLoginCol.setCellValueFactory((p) -> (ObservableValue) p.getValue().lastLogin);
        // The last-login column shows each facade's getLastLogin value through TableViewSupport's
        // formatter.
        lastLoginCol.setCellFactory(TableViewSupport.forFormatter((p) -> p.getLastLogin()));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void connectRolesTable() {

        // The explorer node must be a TabPane whose first tab holds a ListView.
        ListView<RoleFacade> table = (ListView<RoleFacade>) ((TabPane) rolesExplorer).getTabs().get(0).getContent();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setItems((ObservableList) new FxListWrapper( controller.rolesList ) );
        // Each list cell shows the role's name.
        ListViewSupport.prepareCellFactory(table,(role) -> role.name);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void connectGroupsTable() {

        // The explorer node must be a TabPane whose first tab holds a ListView.
        ListView<GroupFacade> table = (ListView<GroupFacade>) ((TabPane) groupsExplorer).getTabs().get(0).getContent();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setItems((ObservableList) new FxListWrapper( controller.groupsList ) );
        // Each list cell shows the group's name.
        ListViewSupport.prepareCellFactory(table,(group) -> group.name);
    }


    /**
     * View keys are compared by identity, and every matching tab is removed from its frame and its
     * view is told it was closed.
     */
    void closeView(Object viewKey) {

        for ( ViewTab viewTab : rootBlock.getAllViewTabs() ) {
            if ( viewKey == viewTab.view.getViewKey() ) {
                viewTab.getFrame().removeTab(viewTab);
                viewTab.view.closed();
            }
        }
    }
}
