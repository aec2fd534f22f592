/*
 * Shows the recently used repositories in a list and hides the section around it when that list is
 * empty. The list's items come from a RecentRepositoryController built when the content is
 * initialized.
 */
package de.evbenia.workbench.ui.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.workbench.ui.control.RecentRepositoryController;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

/**
 * Can be used within the application main view to list all repositories recently
 * used.
 *
 */
public class RecentRepositoryArea extends AbstractPresenter {

	private RecentRepositoryController controller;

	public RecentRepositoryArea() {
		super("fxml/mainwindow/welcomeLogo/recent-repository-area.fxml");
	}

	@FXML
	private ListView<Repository> recentTable;

	@FXML
	private VBox recentRepSection;

	protected void initializeContent() {

		controller = new RecentRepositoryController();
		controller.initialize();

		ListViewSupport.prepareCellFactory(recentTable, rep -> rep.displayName);
		// Items are the controller's reverseList, so the shown order is that list's order.
		recentTable.setItems(controller.reverseList);

		// The listener is attached to the items, so visibility follows every later change as well.
		BindUtils.addAndRunListener(recentTable.getItems(), (InvalidationListener) o -> showRecentRepsTable());
	}

	private void showRecentRepsTable() {
		recentRepSection.setVisible(!recentTable.getItems().isEmpty());
	}
}
