/*
 * A dialog for editing a table configuration: a list of line rules, and a column table of heading
 * and rule cells for the selected line. reconnect attaches the dialog to the controller of the
 * active ModelTreeTableArea, moves listeners from the old controller to the new one and builds a
 * new ColumnTableController. Selecting a line feeds that line to the column controller. Focus in
 * either table decides which of three button bars is shown and which element those bars act on.
 * That element is stored in the root node's properties. The controller is read by opened and
 * aboutToClose, so reconnect must have set it first.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.ColorUtil;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.control.ColumnTableController;
import de.evbenia.tableview.ui.config.control.ColumnTableController.ColumnLineElement;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

public class TableConfigDialog extends WorkbenchWindow {

	/**
	 * Mode codes passed to updateIconBars to choose the one button bar that is shown.
	 */
	private static final int LINE = 1;
	private static final int HEADING = 2;
	private static final int COLUMN = 3;

	private TableConfigController controller;
	/**
	 * Replaced each time reconnect switches controllers; the old one is unbound first.
	 */
	public ColumnTableController colController;

	/**
	 * Handed to every new ColumnTableController in reconnect.
	 */
	public final BooleanProperty singleType = new SimpleBooleanProperty(true);

	@FXML
	private ListView<LineFacade> lineRuleTable;

	@FXML
	private HBox lineRuleButtons;
	@FXML
	private HBox headingColumnButtons;
	@FXML
	private HBox ruleColumnButtons;
	@FXML
	private HBox cascadeDisplayColumns;

	@FXML
	private TableView<ColumnLineElement> columnRuleTable;
	@FXML
	private TableColumn<ColumnLineElement, HeadlineFacade> headingColumn;
	@FXML
	private TableColumn<ColumnLineElement, ColumnFacade> ruleColumn;

	/**
	 * Bound to the controller's description name in reconnect and returned as the title key.
	 */
	private StringProperty viewName = new SimpleStringProperty();

	/**
	 * The cascade columns bar is managed only when more than one type is affected: two types show
	 * it, one hides it, because its visibility is bound to managed.
	 */
	private ListChangeListener<TypeDefinition> typeListener = c -> cascadeDisplayColumns
			.setManaged(controller.affectedTypes.size() > 1);

	/**
	 * Keeps both tables' editing in step with the controller's editable flag.
	 */
	private ChangeListener<Boolean> editableListener = (observable, oldValue, editable) -> {
		lineRuleTable.setEditable(editable);
		columnRuleTable.setEditable(editable);
	};

	/**
	 * Registers the controller's undo manager each time the window gains focus; a null or false
	 * value does nothing.
	 */
	private ChangeListener<Boolean> undoRegisterer = (observable, oldValue, focused) -> {
		if (focused != null && focused) {
			controller.registerUndoManager();
		}
	};

	/**
	 * A newly selected line fills the column table and becomes the icon bar element; when no line
	 * is selected the element falls back to the controller.
	 */
	private ChangeListener<? super LineFacade> lineListener = (observable, oldLine, line) -> {
		colController.setSelectedLine(line);
		setIconBarElement(line);
	};

	/**
	 * The icon bars act on the element stored under ELEMENT_KEY at the window's root: the selected
	 * line or the focused heading or rule, else the controller.
	 */
	private void setIconBarElement(Object element) {
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, element != null ? element : controller);
	}

	/**
	 * Finds the workbench window around the job's anchor, or the main window if there is none.
	 * Returns false only when the active area property holds null; otherwise it returns true, even
	 * when nothing was reconnected.
	 */
	public boolean reconnect(JobContext ctx) {

		WorkbenchWindow window = (WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.getAnchor(),
				WorkbenchWindow.class);

		if (window == null) {
			window = WindowsManager.getDefault().mainWindow;
		}
		if (window instanceof IViewTabWindow) {
			ObjectProperty<IActivatable> activeArea = ((IViewTabWindow) window).getActiveArea();
			if (activeArea != null) {
				ModelTreeTableArea area = (ModelTreeTableArea) activeArea.get();
				if (area == null) {
					return false;
				}
				reconnect(area);
			}
		}

		return true;
	}

	/**
	 * Does nothing unless the area is a ModelTreeTableArea whose tree config differs from the
	 * current controller, so a repeated call keeps the current selection and listeners.
	 */
	public void reconnect(IActivatable area) {
		if (area instanceof ModelTreeTableArea) {
			TableConfigController newController = ((ModelTreeTableArea) area).getTree().config;
			if (newController != controller) {

				// Detaches from the old controller so its changes no longer drive this dialog.
				if (controller != null) {
					controller.affectedTypes.removeListener(typeListener);
					controller.getEditableProperty().removeListener(editableListener);
				}

				this.controller = newController;

				// Exposes the new controller as element manager and as the default icon bar
				// element.
				getNode().getProperties().put(IElementManager.class, controller);
				getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, controller);

				viewName.bind(controller.desc.getNameProperty());

				lineRuleTable.setItems(new FxListWrapper<LineFacade>(controller.lineRules));

				// The old column controller is released before a new one is built on the new
				// controller.
				if (colController != null) {
					colController.unbind();
				}
				colController = new ColumnTableController(controller);
				colController.initialize(headingColumn, ruleColumn, singleType, columnRuleTable.getColumns());
				columnRuleTable.setItems(new FxListWrapper<>(colController.lineItems));

				// Selects the first line only when nothing is selected; through lineListener this
				// fills the column table.
				MultipleSelectionModel<LineFacade> sm = lineRuleTable.getSelectionModel();
				if (sm.isEmpty()) {
					sm.selectFirst();
				}

				// Listeners are added last because typeListener reads the controller field, which
				// must already hold the new controller.
				BindUtils.addAndRunListener(controller.affectedTypes, typeListener);
				BindUtils.addAndRunListener(controller.getEditableProperty(), editableListener);
			}
		}
	}

	@Override
	protected void initializeContent() {
		// Visibility follows managed, so setManaged in updateIconBars both hides a bar and removes
		// it from the layout.
		lineRuleButtons.visibleProperty().bind(lineRuleButtons.managedProperty());
		headingColumnButtons.visibleProperty().bind(headingColumnButtons.managedProperty());
		ruleColumnButtons.visibleProperty().bind(ruleColumnButtons.managedProperty());
		cascadeDisplayColumns.visibleProperty().bind(cascadeDisplayColumns.managedProperty());

		// Both tables are wired before any reconnect; connectColumnTable adds lineListener, which
		// later line selections rely on.
		connectLineTable();
		connectColumnTable();
	}

	public StringProperty getTitleKey() {
		return viewName;
	}

	@Override
	protected void opened() {
		// register undo manager
		BindUtils.addAndRunListener(getWindow().focusedProperty(), undoRegisterer);

		// Selecting the first line fires lineListener, so the column table and icon bar element
		// start at the first rule.
		lineRuleTable.getSelectionModel().selectFirst();
		super.opened();
	}

	protected void aboutToClose() {
		// Leaves config mode on the controller when the window closes.
		controller.setInConfigMode(false);
	}

	private void connectLineTable() {
		// With multiple selection, getSelectedItem returns the most recently selected line, and
		// that line becomes the icon bar element.
		lineRuleTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// make sure all icon bars are activated correctly when the
		// line table gets focus
		lineRuleTable.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, focused) -> {
			// The element is set again here because focusing the column table may have replaced it
			// with a heading or rule.
			if (focused) {
				updateIconBars(LINE);
				setIconBarElement(lineRuleTable.getSelectionModel().getSelectedItem());
			}
		});

		// Every cell gets a LineRuleField template; the second callback runs when a cell's item
		// changes.
		ListViewSupport.prepareCellFactoryWithTemplate(lineRuleTable, (facade) -> {
			// get a suitable LineRuleField
			LineRuleField field = new LineRuleField();

			return field;
		}, (ListCell<LineFacade> cell) -> {
			// reset style
			if (!cell.getStyle().isEmpty()) {
				cell.setStyle(null);
			}
			// remove old listener
			LineFacade oline = (LineFacade) cell.getProperties().remove("facade");
			// Cells are reused for other lines, so the listener on the previous line's bgColor is
			// removed; otherwise the old line would keep restyling this cell.
			InvalidationListener olistener = (InvalidationListener) cell.getProperties().get("colorListener");
			if (olistener != null) {
				cell.getProperties().remove("colorListener");
				oline.bgColor.removeListener(olistener);
			}
			// add new listener
			LineFacade nline = cell.getItem();
			if (nline != null) {
				// Sets the background from the line colour and a matching text colour on the
				// label, and adds a dark border to a focused cell; a null colour clears both
				// styles.
				olistener = observable -> FXRunner.run(() -> {
					Color color = nline.getBGColor();
					Node label = cell.getGraphic().lookup("Label");

					if (color != null) {
						StringBuilder sb = ColorUtil.adjustColor(color, null);
						if (cell.isFocused()) {
							sb.append("-fx-border-color: rgb(55, 55, 55);");
						}
						cell.setStyle(sb.toString());
						label.setStyle(ColorUtil.adjustTextColor(color));
					} else {
						label.setStyle(null);
						cell.setStyle(null);
					}
				});
				// The listener and its line are kept in the cell properties so the next item
				// change can detach them.
				BindUtils.addAndRunListener(nline.bgColor, olistener);
				cell.getProperties().put("colorListener", olistener);
				cell.getProperties().put("facade", nline);
			}
		});
	}

	/**
	 * Shows only the icon bar belonging to the given table context.
	 */
	private void updateIconBars(int mode) {
		// All bars are unmanaged first, so at most one is shown; an unknown mode leaves all
		// hidden.
		lineRuleButtons.setManaged(false);
		headingColumnButtons.setManaged(false);
		ruleColumnButtons.setManaged(false);

		if (mode == LINE) {
			lineRuleButtons.setManaged(true);
		} else if (mode == HEADING) {
			headingColumnButtons.setManaged(true);
		} else if (mode == COLUMN) {
			ruleColumnButtons.setManaged(true);
		}
	}

	private void connectColumnTable() {
		lineRuleTable.getSelectionModel().selectedItemProperty().addListener(lineListener);

		TableViewSelectionModel<ColumnLineElement> sm = columnRuleTable.getSelectionModel();
		sm.setSelectionMode(SelectionMode.MULTIPLE);
		// Cell selection lets focus tell a heading cell from a rule cell.
		sm.setCellSelectionEnabled(true);
		TableViewSupport.prepareRowFactory(columnRuleTable);

		headingColumn.setSortable(false);
		// A focused heading cell selects the HEADING bar and any other column selects COLUMN. The
		// element is that cell's value, so focusing the rule cell in row 2 makes the rule of row 2
		// the element. Without a table column the element falls back to the controller.
		ChangeListener<? super TablePosition> focusListener = (observable, oldCell, cell) -> {
			if (cell != null) {
				setIconBarElement(cell.getTableColumn() != null ? cell.getTableColumn().getCellObservableValue(cell.getRow()).getValue() : null);
				if (cell.getTableColumn() == headingColumn) {
					updateIconBars(HEADING);
				} else {
					updateIconBars(COLUMN);
				}
			}
		};
		columnRuleTable.getFocusModel().focusedCellProperty().addListener(focusListener);
		// When the table regains focus, the focused cell may be unchanged and fire no event, so
		// the listener is called directly with the current cell.
		columnRuleTable.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, focused) -> {
			if (focused) {
				focusListener.changed(null, null, columnRuleTable.getFocusModel().getFocusedCell());
			}
		});

	}
}
