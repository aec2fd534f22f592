/*
 * Shows a TreeStructure in a tree table whose columns come from the structure's configured
 * headlines, with an optional configuration area beside it. initializeContent must run first: it
 * swaps the FXML's TreeTableView for a FixableTreeTableView and builds the config area.
 * initializeTable then wires up columns, selection, focus and find handling, mostly on the FX
 * thread. Focus changes fill the shared GeneralUIObservables.activeElements and reach the find
 * controller, and selection counts go into the tree's statistics. Column order and widths stay in
 * step with the headline facades in both directions, and closed() disposes the tree and clears the
 * active-area registrations.
 */
package de.evbenia.tableview.ui.view.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.find.IFindController;
import de.evbenia.core.ui.find.IFindTarget;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.presentation.IConfigurable;
import de.evbenia.core.ui.presentation.IStatisticsProvider;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.core.ui.IImageNames;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.jobs.OpenTableConfigDialogJob;
import de.evbenia.tableview.ui.config.view.ModelTreeTableConfigurationArea;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.control.TableStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class ModelTreeTableArea extends AbstractPresenter implements IImageNames, IConfigurable, IFindTarget, IStatisticsProvider {

	/**
	 * Created in initializeContent, so getTable returns null before that call.
	 */
	private FixableTreeTableView<LineElement>		table;
	private ModelTreeTableConfigurationArea			configArea;
	private boolean									configEnabled;
	/**
	 * Set by initializeTable; most methods below dereference it and so need that call first.
	 */
	private TreeStructure							tree;

	@FXML
	private StackPane								configPane;
	@FXML
	private StackPane								tablePane;
	
	private ElementTableViewSupport					tableSupport;

	/**
	 * When configEnabled is false no configArea is created, and every later use of it is skipped
	 * by its null checks.
	 */
	public ModelTreeTableArea(boolean configEnabled) {
		super("fxml/tableview/tree-table-view.fxml");
		this.configEnabled = configEnabled;
	}

	public TreeStructure getTree() {
		return tree;
	}

	public FixableTreeTableView<LineElement> getTable() {
		return table;
	}

	public StringExpression getStatusTextProperty() {
		return tree.statistics.getTextProperty();
	}

	public void initializeContent() {
		table = new FixableTreeTableView<>();
		// Only the first node that really is a TreeTableView is handled; the new table takes its
		// id and its slot among the parent's children, and it is placed in the scene only when
		// that parent is a Pane.
		for (Node node : getNode().lookupAll("TreeTableView")) {
			if (!(node instanceof TreeTableView)) {
				continue;
			}
			table.setId(node.getId());
			Parent parent = node.getParent();
			if (parent instanceof Pane) {
				List<javafx.scene.Node> children = ((Pane) parent).getChildren();
				int pos = children.indexOf(node);
				children.set(pos, table);
			}
			break;
		}
		if (configEnabled) {
			configArea = new ModelTreeTableConfigurationArea();
			configPane.getChildren().setAll(configArea.getNode());
			// Makes the config area follow the table's horizontal scroll offset, so its content
			// lines up with the columns.
			configArea.hOffset.bind(table.hOffset);
		}
	}

	public void initializeTable(TreeStructure tree) {
		this.tree = tree;
		// Stores the config under the IElementManager class key, where code holding only the table
		// can look it up.
		table.getProperties().put(IElementManager.class, tree.config);
		// tableSupport must exist before initializeColumns, because the column factory takes its
		// cell factory from it.
		tableSupport = new ElementTableViewSupport(tree, table);

		initializeColumns();
		tree.createStructure();
		// Reports the selection count and, only for exactly one line with a segment, that
		// segment's element text; for example three selected lines give (3, null).
		Runnable selectionListener = () -> {
			List<? extends TreeItem<LineElement>> list = table.getSelectionModel().getSelectedItems();
			int size = list.size();
			// Taken while a refresh replaces the lines, the selected item may be gone.
			if (size == 1 && list.get(0) != null) {
				EvaluationResultSegment element = list.get(0).getValue().getElement();
				if (element!=null) {
					setSelectedItems(size, element.getElement().toString());
					return;
				}
			}
			setSelectedItems(size, null);
		};

		// The root is set last, after all listeners and policies are in place.
		FXRunner.runLater(() -> {
			TreeTableView.TreeTableViewSelectionModel<LineElement> selectionModel = table.getSelectionModel();
			selectionModel.setCellSelectionEnabled(true);
			selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
			selectionModel.getSelectedItems().addListener((ListChangeListener<TreeItem<LineElement>>) c -> selectionListener.run());
			// Lines that a refresh removes leave the selection without a change event, so the
			// count is also taken again when the tree changes.
			tree.getRoot().addEventHandler(TreeItem.expandedItemCountChangeEvent(), e -> FXRunner.runLater(selectionListener));
			// The table cannot be edited while in config mode, and switching that mode either way
			// clears the sort order.
			table.editableProperty().bind(tree.config.inConfigModeProperty.not());
			tree.config.inConfigModeProperty.addListener((o, old, inConfigMode) -> table.getSortOrder().clear());
			table.setTableMenuButtonVisible(true);
			table.setShowRoot(false);
			tree.sorter.setSortPolicy(table);
			// The chain from position to cell value throws NullPointerException when any step is
			// null, and that leaves element null.
			table.getFocusModel().focusedCellProperty().addListener((o, was, focusCell) -> {
				CellElement element = null;
				if (focusCell!=null) try {
					element = (CellElement) focusCell.getTreeTableView().getVisibleLeafColumn(focusCell.getColumn()).getCellObservableValue(focusCell.getRow()).getValue();
				} catch (NullPointerException e) {}
				boolean doClear = true;
				// Each element is walked up through its parent segments until a line base, and
				// each typed element is added; only the first addition clears the old list, so the
				// list then holds exactly this cell's elements, and if none has a typed element
				// the old list stays.
				if(element!=null && !element.elements.isEmpty()) {
					for (Iterator<IElement> iterator = element.elements.iterator(); iterator.hasNext();) {
						IElement element2 = iterator.next();
						while (element2 instanceof EvaluationResultSegment) {
							doClear = registerFocusElement(doClear, element2);
							if(((EvaluationResultSegment) element2).isLineBase()) break;
							else element2 = ((EvaluationResultSegment) element2).getParent();
						}
					}
				}
				else {
					// Without cell elements the line's own segment is used; focusCell itself may
					// be null here, and that case is caught too.
					EvaluationResultSegment line = null;
					try {
						line = focusCell.getTreeItem().getValue().getElement();
					} catch (NullPointerException e) {}
					registerFocusElement(doClear, line);
				}
				// The find controller gets the position even when no cell element was found.
				tree.findController.setFocusCell((TreeTablePosition<LineElement, CellElement>) focusCell, element);
			});
			// A cell found by a search is selected and scrolled to through setFocus.
			tree.foundCell.addListener((InvalidationListener) o -> setFocus(tree.foundCell.get()));
			table.setRoot(tree.getRoot());
		});
		if (configArea!=null) ExecutionEngine.runInNewThread(500, () -> configArea.setTreeStructure(tree));
		// The weak wrapper keeps the global activeArea property from holding this area alive.
		BindUtils.addAndRunListener(GeneralUIObservables.activeArea, weakActivationListener);
		registerActiveArea();
		// Focusing the table makes this area the active one again.
		table.focusedProperty().addListener((InvalidationListener) o -> {if (table.isFocused()) activated();});
	}

	public void bindConfigToggle(BooleanProperty toggled, boolean bind) {
		if (configArea!=null) configArea.bindConfigToggle(toggled, bind);
	}

	/**
	 * Returns false once an element has been added, and the caller passes that back in, so a whole
	 * walk clears the list at most once.
	 */
	private boolean registerFocusElement(boolean doClear, IElement element) {
		if(element instanceof EvaluationResultSegment) {
			TypedElement te = ((EvaluationResultSegment) element).getTypedElement();
			if(te != null) {
				if(doClear) GeneralUIObservables.activeElements.clear();
				doClear = false;
				GeneralUIObservables.activeElements.add(te);
			}
		}
		return doClear;
	}
	
	private void setSelectedItems(int size, String element) {
		tree.statistics.setSelectedLines(size, element);
	}

	public CommandType getConfigOpeningCommand() {
		return OpenTableConfigDialogJob.COMMAND;
	}

	@Override
	public BooleanProperty inConfigModeProperty() {
		return tree.config.inConfigModeProperty;
	}

	public JobContext getContext() {
		// Made on the FX thread, as the context listens to the table's properties.
		JobContext[] ctx = new JobContext[1];
		// The single-slot array lets the lambda hand the context back.
		FXRunner.run(() -> ctx[0] = JobContextProvider.getContext(table));
		return ctx[0];
	}

	public IFindController getFindController() {
		return tree.findController;
	}

	public boolean canEnableFindHandler() {
		return false;
	}

	public boolean isShowing() {
		return false;
	}

	public String getCurrentText() {
		TreeTablePosition<LineElement, ?> pos = table.getFocusModel().getFocusedCell();
		// Returns null unless the focused cell is also selected; otherwise it gives that cell
		// value's text.
		if (!table.getSelectionModel().getSelectedCells().contains(pos)) return null;
		return table.getVisibleLeafColumn(pos.getColumn()).getCellObservableValue(pos.getRow()).getValue().toString();
	}

	private void setFocus(TreeStructure.FoundCell toGetFocus) {
		if (toGetFocus!=null) FXRunner.runLater(() -> {
			// A FoundCell may carry only a row index, in which case the line is read from the
			// table; its parents are expanded before the index is read so the line is shown when
			// selected and scrolled to.
			if (toGetFocus.line==null) toGetFocus.line = (TreeLine) table.getTreeItem(toGetFocus.rowIndex);
			tree.expandParents(toGetFocus.line);
			int index = toGetFocus.getIndex();
			table.getSelectionModel().clearAndSelect(index, table.getVisibleLeafColumns().get(toGetFocus.colIndex));
			table.scrollTo(index);
			table.scrollToColumnIndex(toGetFocus.colIndex);
		});
	}

	public void activated() {
		// Before initializeTable the tree is null and activation is ignored.
		if (tree!=null) registerActiveArea();
	}

	private void registerActiveArea() {
		GeneralUIObservables.activeArea.set(this);
		// The node may not have a scene yet; the listener waits for one, removes itself, and sets
		// this area as the active area of the window stored under WorkbenchWindow in the root's
		// properties.
		BindUtils.addAndRunListener(getNode().sceneProperty(), new ChangeListener<Scene>() {
			@Override
			public void changed(ObservableValue<? extends Scene> o, Scene was, Scene scene) {
				if (scene!=null) {
					o.removeListener(this);
					((IViewTabWindow) scene.getRoot().getProperties().get(WorkbenchWindow.class)).getActiveArea().set(ModelTreeTableArea.this);
				}
			}
		});
	}

	public void showCurtain(boolean open) {
		if (configArea!=null) configArea.showCurtain(open);
	}

	public void closed() {
		tree.dispose();
		// Only clears the global active area if it still points to this area, so a newer one is
		// left in place.
		if (GeneralUIObservables.activeArea.get()==this) GeneralUIObservables.activeArea.set(null);
		GeneralUIObservables.activeArea.removeListener(weakActivationListener);
		Scene scene = getNode().getScene();
		if (scene!=null) {
			((IViewTabWindow) scene.getRoot().getProperties().get(WorkbenchWindow.class)).getActiveArea().set(null);
		}
		closeSubWindows();
		// Listeners get true only if a trigger was ever created.
		if (closeTrigger!=null) closeTrigger.changed(true);
	}

//--- closing ---

	private ChangeTrigger<Void>			closeTrigger;
	public ChangeTrigger<Void> getCloseTrigger(boolean create) {
		// The trigger is created only when create is true, so callers passing false may get null.
		if (closeTrigger==null && create) closeTrigger = new ChangeTrigger<>();
		return closeTrigger;
	}

	private void closeSubWindows() {
	}

//--- finding ---

	public TableStatistics getTableStatistics() {
		return tree.statistics;
	}

	public boolean showsElement(TypeDefinition td) {
		return tree.config.hasLineType(td);
	}

	public boolean showElement(TypedElement te) {
		List<TreeItem<LineElement>> lines = findLines(te);
		if (!lines.isEmpty()) return !lines.isEmpty();
		return false;
	}

	private List<TreeItem<LineElement>> findLines(Object element) {
		List<TreeItem<LineElement>> result = new ArrayList<>();
		findLines(result, tree.getRoot().getChildren(), element);
		return result;
	}

	/**
	 * Children are searched inside the filter predicate, so matches from deeper levels enter
	 * result before their ancestors at this level; a null element gives an empty list.
	 */
	private void findLines(List<TreeItem<LineElement>> result, List<TreeItem<LineElement>> lines, Object element) {
		if (element==null) return;
		result.addAll(CollectionsUtil.filter(lines, line -> {
			findLines(result, line.getChildren(), element);
			return tree.connector.isLineElement(line.getValue(), element);
		}));
	}

//--- table columns ---

	private void initializeColumns() {
		// One column per headline, in headline order.
		List<TreeTableColumn<LineElement, ?>> columns = tree.config.headlines.stream().map(hl -> getColumnFactory().apply(hl)).collect(Collectors.toList());
		FXRunner.run(() -> table.getColumns().setAll(columns));
		// Any change to the headlines schedules the refresher through
		// ExecutionEngine.runCollectively.
		tree.config.headlines.addListener((InvalidationListener) o -> ExecutionEngine.runCollectively(500, refresher));
		// A column moved by dragging its heading is copied back into the headlines, which records the move.
		table.getColumns().addListener((InvalidationListener) o -> {
			List<HeadlineFacade> order = CollectionsUtil.map(table.getColumns(), column -> (HeadlineFacade) column.getUserData());
			// Copying back only when the same headlines differ in order stops a loop, because the
			// refresher then sets columns in the new order, which equals the headlines and writes
			// nothing more.
			if (order.size() == tree.config.headlines.size() && order.containsAll(tree.config.headlines) && !CollectionsUtil.equals(order, tree.config.headlines))
				tree.config.headlines.setAll(order);
		});
	}

	/**
	 * Rebuilds the column list in headline order, reusing each existing column found through its
	 * headline user data so its bindings and width stay; new headlines get new columns and columns
	 * whose headline is gone are dropped.
	 */
	Runnable									refresher = () -> {
		Map<HeadlineFacade, TreeTableColumn<LineElement, ?>> cache = new HashMap<>();
		for (TreeTableColumn<LineElement, ?> column : table.getColumns()) {
			cache.put((HeadlineFacade) column.getUserData(), column);
		}
		List<TreeTableColumn<LineElement, ?>> columns = CollectionsUtil.map(tree.config.headlines, hl -> {
			TreeTableColumn<LineElement, ?> cachedColumn = cache.get(hl);
			if (cachedColumn!=null) return cachedColumn;
			else return getColumnFactory().apply(hl);
		});
		FXRunner.run(() -> table.getColumns().setAll(columns));
	};

	private Function<HeadlineFacade, TreeTableColumn<LineElement, ?>>	columnFactory;
	private Function<HeadlineFacade, TreeTableColumn<LineElement, ?>> getColumnFactory() {
		// Built once and reused for every headline.
		if (columnFactory==null) columnFactory = new Function<HeadlineFacade, TreeTableColumn<LineElement,?>>() {
			@Override
			public TreeTableColumn<LineElement, ?> apply(HeadlineFacade hl) {
				TreeTableColumn<LineElement,CellElement> column = new TreeTableColumn<>();
				column.setUserData(hl);
				column.textProperty().bind(hl.name);
				// Visibility flows from column to headline only, while width goes both ways: the
				// headline's width sets the preferred width, and the actual width is written back
				// as an int, so 120.7 becomes 120.
				hl.visible.bind(column.visibleProperty());

				ContextIconMenuSupport.addContextMenu(column, "data-table-column-heading", x -> isInConfigMode());
				column.sortableProperty().bind(tree.config.inConfigModeProperty.not());
				BindUtils.addAndRunListener(hl.width, (o,was,width) -> column.setPrefWidth(width.doubleValue()));
				column.widthProperty().addListener((o,was,width) -> hl.setWidth(width.intValue()));

				// A row without a value throws NullPointerException in this chain, and the cell
				// then gets a null value.
				column.setCellValueFactory(cellData -> {
					try {
						return (ObservableValue<CellElement>) cellData.getValue().getValue().createCell(hl).observable;
					} catch (NullPointerException e) {
						return null;
					}
				});
				column.setCellFactory(tableSupport.getCellFactory());
				return column;
			};
		};
		return columnFactory;
	}

	/**
	 * The else belongs to the inner if: on activation the undo manager is registered outside
	 * config mode, and in config mode the config area is activated; losing activation deactivates
	 * the config area.
	 */
	ChangeListener<IActivatable>	activationListener	= (o,oldUnit,newUnit) -> {
		if (newUnit==this) if (!tree.config.isInConfigMode()) UndoService.getDefault().registerUndoManager(tree.connector.getUndoManager());
		else if (configArea!=null) configArea.activated(true);
		if (oldUnit==this && configArea!=null) configArea.activated(false);
	};
	/**
	 * The field above holds the listener strongly, so it lives as long as this area does.
	 */
	WeakChangeListener<IActivatable>	weakActivationListener	= new WeakChangeListener<>(activationListener);

}
