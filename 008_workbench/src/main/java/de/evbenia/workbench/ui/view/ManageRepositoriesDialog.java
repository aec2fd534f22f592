package de.evbenia.workbench.ui.view;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.workbench.ui.control.RepositoryController;

import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Dialog to maintain the list of repositories.
 *
 */
public class ManageRepositoriesDialog extends WorkbenchWindow {

	public static boolean isSingle = true;

	/**
	 * The dialog is enabled only while no environment is set.
	 */
	public static final Supplier<BooleanExpression> enablement = () -> StartUpManager
	.getDefault().environment.isNull();

	private RepositoryController controller;

	private InvalidationListener environmentListener;

	public String adaptedUserId;

	@FXML
	private TableView<Repository> table;

	@FXML
	private TableColumn<Repository, String> nameColumn;

	@FXML
	private TableColumn<Repository, String> urlColumn;

	protected void initializeContent() {
		initTable();
	}

	@Override
	protected void opened() {
		super.opened();
		// Any change to the environment closes the dialog. This matches enablement, which allows
		// the dialog only while no environment is set. The single dialog is reopened, so the
		// listener is added on each open and removed in doClose.
		if ( environmentListener == null ) {
			environmentListener = o -> close();
			StartUpManager.getDefault().environment.addListener(environmentListener);
		}
	}

	private void initTable() {
		// Without a table from FXML, nothing is set up and controller stays null.
		if ( table == null ) {
			return;
		}
		controller = new RepositoryController();
		controller.initialize();

		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setEditable(true);
		// The table shows the controller's repository list through a wrapper. Edits in the two
		// free-text columns work on the same entries.
		table.setItems(new FxListWrapper<>(controller.repositories));
		SortSupport.setSortPolicy(table);
		TableViewSupport.prepareRowFactory(table);

		if (nameColumn != null ) {
			TableViewSupport.prepareColumnForFreeText(nameColumn, p -> p.displayName, null);
		}
		if ( urlColumn != null ) {
			TableViewSupport.prepareColumnForFreeText(urlColumn, p -> p.location, null);
		}
	} 

	@Override
	public void doClose() {
		if ( environmentListener != null ) {
			StartUpManager.getDefault().environment.removeListener(environmentListener);
			environmentListener = null;
		}
		// The controller is updated before the superclass closes the window.
		controller.update();
		super.doClose();
	}
}
