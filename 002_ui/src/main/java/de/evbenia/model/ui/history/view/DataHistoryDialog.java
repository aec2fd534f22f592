package de.evbenia.model.ui.history.view;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.history.control.DataHistoryConnector;
import de.evbenia.model.ui.history.control.HistoryFilter;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Dialog window related to edit history data. Access focused on user role
 * administrator and full model history. Only exposed for active history
 * persistence.
 */
public class DataHistoryDialog extends WorkbenchWindow {

	/**
	 * Whether there is at most one window of this type allowed. Defines handling
	 * related to this window.
	 */
	public static boolean isSingle = true;

	/**
	 * Supplier enabling this window based on current user's role, license and
	 * historical data.
	 */
	public static final Supplier<BooleanExpression> enablement = () -> {
		// The window is enabled only for an administrator with a regular license while history
		// exists.
		return AccessControlObservables.isAdministrator.and(DataHistoryPersistor.hasHistory.and(AccessControlObservables.regularLicense));
	};

	// bound fields ----------------------------------------------------------

	@FXML
	private DatePicker fromDate;

	@FXML
	private DatePicker toDate;

	@FXML
	private Button loadArchiveButton;

	@FXML
	private Button addFilterButton;

	@FXML
	private VBox filterArea;

	@FXML
	private Button applyFilterButton;

	@FXML
	private TreeView<DataHistoryConnector.Element> table;

	// helper fields ---------------------------------------------------------

	/** holds filter data and provides access to data */
	private DataHistoryConnector connector;

	// content initialization ------------------------------------------------

	@Override
	protected void initializeContent() {

		// setup controller and connections
		List<Node> children = ((Pane) fromDate.getParent()).getChildren();
		// The FXML date pickers are swapped for new instances at the same positions in their
		// parent. From here on, the fields refer to the new pickers.
		int pos = children.indexOf(fromDate);
		// replace the date pickers with fresh instances
		children.set(pos, fromDate = new DatePicker());
		pos = children.indexOf(toDate);
		children.set(pos, toDate = new DatePicker());
		
		// Cleared so that the filter area holds only nodes created by the list binding.
		filterArea.getChildren().clear();

		// The connector must exist before the binding below, because filterFactory reads the field
		// when it is called.
		connector = new DataHistoryConnector();
		
		//connect dates
		EditSupport.connect(fromDate, null, connector.fromDate);
		EditSupport.connect(toDate, null, connector.toDate);

		// connect filters
		ListBinding.bindFx(connector.filters, filterArea.getChildren(), filterFactory, filterMapper);

		// connect action related to archive loading
		loadArchiveButton.disableProperty().bind(connector.hasArchives);

		// initialize tree display
		table.setShowRoot(false);

		// Null elements, such as empty cells, get the entry style.
		Function<DataHistoryConnector.Element, String> idProvider = e -> e != null && e.isGroup() ? "modifier-cell" : "entry-cell";

		TreeViewSupport.prepareCellFactory(table, idProvider);
		table.setRoot(connector.getRoot());

		hookActionHandlers();
	}

	// binding helper functions

	private Function<HistoryFilter, Node> filterFactory = (f) -> new DataHistoryFilterSection(connector, f).getNode();
	/**
	 * Nodes are matched to filters by identity through the user data set in
	 * DataHistoryFilterSection.
	 */
	private BiFunction<HistoryFilter, Node, Boolean> filterMapper = (f, n) -> f == n.getUserData();

	// handler ---------------------------------------------------------------

	private void hookActionHandlers() {

		// load history
		loadArchiveButton.setOnAction(e -> {
			// A bound property cannot be set directly, so it is unbound before being disabled.
			loadArchiveButton.disableProperty().unbind();
			loadArchiveButton.setDisable(true);

			ExecutionEngine.runInNewThread(new Task(I18NKeys.loadHistoryTask, true) {
				@Override
				public void execute() {
					System.out.println("loadArchive");
				}
			});
		});

		// apply filter
		applyFilterButton.setOnAction(e -> {
			// Runs off the FX thread so that building the tree does not block the UI. The cursor
			// is set on the FX thread, and taken back after the tree swap, also on error.
			ExecutionEngine.runInNewThread(() -> {
				FXRunner.runLater(() -> getScene().setCursor(Cursor.WAIT));
				try {
					connector.applyFilter();
				} finally {
					FXRunner.runLater(() -> getScene().setCursor(null));
				}
			});
		});

		// add filter
		addFilterButton.setOnAction(e -> {
			connector.addFilter();
		});

	}

}
