package de.evbenia.tableview.ui.view.jobs.forelements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContextContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.I18NKeys;
import de.evbenia.core.ui.find.FindDialog;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.jobsupport.IconSupport;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.jobsupport.MenuEntryBarSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.tabbedviews.view.ViewTabWindow;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.filter.control.ColumnConditionFacade;
import de.evbenia.tableview.ui.filter.control.ViewTypeFilterFacade;
import de.evbenia.tableview.ui.filter.jobs.DeleteFilterSectionJob;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.dialogs.CreateMultipleElementsDialog;
import de.evbenia.tableview.ui.view.jobs.forelements.NewDataElementsJob.CreateElementsJob;
import de.evbenia.tableview.ui.view.jobs.forelements.NewDataElementsJob.NewElementContext;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;
import de.evbenia.views.table.process.TableFiltersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An order is created in an order table by the creation job, and its amount is set in the table's cell.
 * The orders' items are lines below their order. A block pasted past the table's last line creates
 * an order for each pasted line, also where it covers a read-only column.
 */
public class NewDataElementsJobTest {

	private ModelKernelManager kMgr;
	private TypeDefinition order;
	private PropertyDefinition amount;
	private TypeDefinition item;
	private PropertyDefinition items;
	private TreeStructure tree;
	private ModelHistoryManager hMgr;
	private VariablesManager varMgr;
	private TableDescription desc;

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		FXRunner.setStarted(true);
		ContributionManager.getDefault().collectContributions();
	}

	@BeforeEach
	void setUp() {
		FXRunner.forUnitTests = true;
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		kMgr = new ModelKernelManager();
		hMgr = new ModelHistoryManager();
		ElementEditingManager editor = new ElementEditingManager();
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		TableDescriptionManager tMgr = new TableDescriptionManager();
		varMgr = new VariablesManager();
		TableFiltersManager fMgr = new TableFiltersManager();
		for (var c : List.of(mmm, kMgr, hMgr, editor, vMgr, tMgr, varMgr, fMgr)) env.addComponent(c);
		mmm.initialize(env);
		kMgr.initialize(env);
		hMgr.initialize(env);
		editor.initialize(env);
		vMgr.initialize(env);
		tMgr.initialize(env);
		varMgr.initialize(env);
		fMgr.initialize(env);
		kMgr.injectForTest(hMgr);

		order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		amount = new PropertyDefinition(order, "amount", BaseTypeFactory.getIntegerType());
		item = new TypeDefinition();
		item.setName("Item");
		mmm.getMetaModel().addType(item);
		items = new PropertyDefinition(order, "items", item);
		items.setToMany(true);
		PropertyDefinition itemOrder = new PropertyDefinition(item, "order", order);
		items.reverse = itemOrder;
		itemOrder.reverse = items;
		mmm.assignIds();

		desc = new TableDescription();
		desc.setName("Orders");
		desc.state = 2;
		desc.rootLine.path = "Order";
		desc.rootLine.isEditEnabled = true;
		HeadlineDescription hl = new HeadlineDescription();
		hl.title = "Amount";
		desc.headlines.add(hl);
		ColumnContainer cc = new ColumnContainer();
		cc.typeName = "Order";
		ColumnDescription col = new ColumnDescription();
		col.path = "amount";
		col.isEditEnabled = true;
		cc.columns.add(col);
		desc.columns.add(cc);
		// Stands in for the access control of the admin part, which protects every view.
		desc.setProtector(new OpenProtector());
		createTree();
	}

	private void createTree() {
		TableConfigController controller = new TableConfigController(desc);
		controller.initialize(varMgr.globalContext.validationCtx);
		tree = new TreeStructure(controller);
		ParametricFilterCollector params = new ParametricFilterCollector(controller);
		params.initialize(new EvaluationContext(varMgr.globalContext, controller.ctx));
		tree.initialize(params);
		tree.createStructure();
	}

	@Test
	void createdOrderGetsTheAmountTypedIntoItsCell() throws Exception {
		ListSortedMap<TypeDefinition, IOperand> candidates = tree.changer.collectNewElementTypes(null, true);
		assertEquals(List.of(order), candidates.keyList());

		NewElementContext ctx = new NewElementContext(candidates.get(order), null, tree, 1, null);
		ctx.queue = true;
		CreateElementsJob.COMMAND.execute(ctx);

		List<TypedElement> orders = List.of(kMgr.getTypeManager(order).getElements());
		assertEquals(1, orders.size());
		TypedElement created = orders.get(0);

		// The table adds the line of the new order when the history reports the creation.
		LineElement line = null;
		for (int i = 0; i < 100 && line == null; i++) {
			Thread.sleep(50);
			line = tree.getRoot().getChildren().stream().map(l -> l.getValue())
					.filter(l -> l.getElement() != null).findFirst().orElse(null);
		}
		assertSame(created, line.getElement().getTypedElement());
		CellElement cell = line.createCell(tree.config.headlines.get(0));
		assertNull(tree.changer.setValue(line, cell, "42"));
		assertEquals(new IntegerElement(42), PropertyHandler.getFieldEntry(created, amount));
	}

	@Test
	void amountTypedIntoTheNewLineCreatesTheOrderInOneUndoStep() throws Exception {
		LineElement newLine = tree.getNewLine();
		CellElement cell = newLine.createCell(tree.config.headlines.get(0));
		assertNull(tree.changer.setValue(newLine, cell, "7"));
		TypedElement[] orders = kMgr.getTypeManager(order).getElements();
		assertEquals(1, orders.length);
		assertEquals(new IntegerElement(7), PropertyHandler.getFieldEntry(orders[0], amount));

		hMgr.undo(1);
		assertEquals(0, kMgr.getTypeManager(order).getElements().length);
	}

	@Test
	void threeAmountsPastedFromTheNewLineCreateThreeOrdersInOneUndoStep() throws Exception {
		LineElement newLine = tree.getNewLine();
		TreeLine line = (TreeLine) tree.getRoot().getChildren().stream().filter(l -> l.getValue() == newLine).findFirst().get();
		CellElement cell = newLine.createCell(tree.config.headlines.get(0));
		Message problems = Message.createInfoMessage(I18NKeys.pasteProblems);
		tree.changer.handlePasting(List.of(List.of("5"), List.of("6"), List.of("7")), 1, line, cell, problems, new Task() {
			@Override public void execute() { }
		});
		assertEquals(3, kMgr.getTypeManager(order).getElements().length);

		hMgr.undo(1);
		assertEquals(0, kMgr.getTypeManager(order).getElements().length);
	}

	@Test
	void blockPastedOverAReadOnlyColumnStillCreatesTheOrdersBelowTheTable() throws Exception {
		// a second, read-only amount column, which the pasted block covers too
		addSecondAmountColumn();
		createTree();
		LineElement newLine = tree.getNewLine();
		TreeLine line = (TreeLine) tree.getRoot().getChildren().stream().filter(l -> l.getValue() == newLine).findFirst().get();
		CellElement cell = newLine.createCell(tree.config.headlines.get(0));
		Message problems = Message.createInfoMessage(I18NKeys.pasteProblems);
		tree.changer.handlePasting(List.of(List.of("5", "1"), List.of("6", "1"), List.of("7", "1")), 2, line, cell, problems, new Task() {
			@Override public void execute() { }
		});
		assertFalse(problems.isEmpty());
		assertEquals(3, kMgr.getTypeManager(order).getElements().length);
	}

	@Test
	void ordersCreatedAfterAnAmountOfZeroStillGetTheirLines() throws Exception {
		ListSortedMap<TypeDefinition, IOperand> candidates = tree.changer.collectNewElementTypes(null, true);
		// Create several elements with 0, then two single orders, each refreshing the lines
		for (int amount : new int[] { 0, 1, 1 }) {
			NewElementContext ctx = new NewElementContext(candidates.get(order), null, tree, amount, null);
			ctx.queue = true;
			CreateElementsJob.COMMAND.execute(ctx);
			Thread.sleep(300);
		}
		waitFor(() -> tree.getRoot().getChildren().stream().filter(l -> l.getValue().getElement() != null).count() == 2);
	}

	@Test
	void createSeveralDialogShowsOneRadioButtonPerType() throws Exception {
		CreateMultipleElementsDialog dialog = new CreateMultipleElementsDialog();
		onFx(() -> dialog.initialize((TreeLine) tree.getRoot(), tree));
		waitFor(() -> dialog.getNode().lookupAll(".radio-button").stream().anyMatch(r -> r.getUserData() == order));
		assertEquals(1, dialog.getNode().lookupAll(".radio-button").size());
	}

	@Test
	void ctrlNCreatesAnOrderInTheActiveTable() throws Exception {
		StackPane root = new StackPane();
		showInWindow(root);
		onFx(() -> {
			new ContributionAdapter(root).addRootContributions();
			Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.N, false, true, false, false));
			return null;
		});
		waitFor(() -> kMgr.getTypeManager(order).getElements().length == 1);
	}

	@Test
	void deleteFromTheTablesContextMenuRemovesTheFocusedOrder() throws Exception {
		ListSortedMap<TypeDefinition, IOperand> candidates = tree.changer.collectNewElementTypes(null, true);
		NewElementContext create = new NewElementContext(candidates.get(order), null, tree, 2, null);
		create.queue = true;
		CreateElementsJob.COMMAND.execute(create);
		ModelTreeTableArea area = showInWindow(new StackPane());
		waitFor(() -> area.getTable().getExpandedItemCount() >= 2);

		// the focused cell of the first order, as a right click leaves it
		TypedElement first = onFx(() -> {
			area.getTable().getSelectionModel().select(0, area.getTable().getColumns().get(0));
			area.getTable().getFocusModel().focus(0, area.getTable().getColumns().get(0));
			return area.getTable().getTreeItem(0).getValue().getElement().getTypedElement();
		});
		// the table's context menu entries, as its handler builds them
		ContextContribution contrib = CommandManager.getDefault().contexts.get("modelTreeTable");
		List<MenuEntry> entries = onFx(() -> ContextIconMenuSupport.updateEntryEnablement(area.getTable(), area.getTable(),
				ContributionAdapter.getMenuEntries(contrib.entries), contrib.hideIfDisabled));
		MenuEntry delete = entries.stream().filter(e -> "tableDeleteElements".equals(e.id)).findFirst().get();
		waitFor(() -> delete.getSubEntries().size() == 1);
		onFx(() -> {
			MenuEntry choice = delete.getSubEntries().get(0);
			// the main menu shows the same choice and gives it a context of its own
			choice.setContext(JobContextProvider.createContext(choice, new MenuBar()));
			choice.run();
			return null;
		});

		List<TypedElement> orders = List.of(kMgr.getTypeManager(order).getElements());
		assertEquals(1, orders.size());
		assertTrue(orders.get(0) != first);
	}

	@Test
	void deleteIconOfTheContextMenuRemovesTheOrderRightClickedAfterAnother() throws Exception {
		ListSortedMap<TypeDefinition, IOperand> candidates = tree.changer.collectNewElementTypes(null, true);
		NewElementContext create = new NewElementContext(candidates.get(order), null, tree, 2, null);
		create.queue = true;
		CreateElementsJob.COMMAND.execute(create);
		ModelTreeTableArea area = showInWindow(new StackPane());
		waitFor(() -> area.getTable().getExpandedItemCount() >= 2);
		ContextContribution contrib = CommandManager.getDefault().contexts.get("modelTreeTable");
		TreeTableView<LineElement> table = area.getTable();

		// the context menu's delete icon is made while the first order is still focused, as a
		// right click's menu request comes before the click moves the focus to its line; the
		// menu updates its entries again when it shows
		List<MenuEntry> entries = ContributionAdapter.getMenuEntries(contrib.entries);
		entries.forEach(e -> e.isShortTerm = true);
		Button icon = onFx(() -> {
			table.getSelectionModel().select(0, table.getColumns().get(0));
			table.getFocusModel().focus(0, table.getColumns().get(0));
			MenuEntry delete = ContextIconMenuSupport.updateEntryEnablement(table, table, entries,
					contrib.hideIfDisabled).stream().filter(e -> "tableDeleteElements".equals(e.id)).findFirst().get();
			Button b = new Button();
			b.getStyleClass().add("icon");
			new IconSupport(b, delete, false).connect();
			return b;
		});
		TypedElement second = onFx(() -> {
			table.getSelectionModel().clearAndSelect(1, table.getColumns().get(0));
			table.getFocusModel().focus(1, table.getColumns().get(0));
			ContextIconMenuSupport.updateEntryEnablement(table, table, entries, contrib.hideIfDisabled);
			return table.getTreeItem(1).getValue().getElement().getTypedElement();
		});
		Thread.sleep(500);
		onFx(() -> {
			icon.fire();
			return null;
		});

		waitFor(() -> kMgr.getTypeManager(order).getElements().length == 1);
		assertTrue(kMgr.getTypeManager(order).getElements()[0] != second);
		// the menu closes: its entries drop their contexts
		onFx(() -> {
			entries.forEach(e -> e.setContext(null));
			return null;
		});
	}

	@Test
	void newElementIconOfTheMainBarIsEnabledForTheTableAlsoAfterItsContextMenuClosed() throws Exception {
		StackPane root = new StackPane();
		TreeTableView<LineElement> table = showInWindow(root).getTable();
		// the main icon bar, bound as the main window binds it, in the table's window
		Node icon = onFx(() -> {
			HBox bar = new HBox();
			root.getChildren().add(bar);
			new MenuEntryBarSupport().bindIconBars(bar, ContributionAdapter.getMenuEntries(
					ContributionManager.getDefault().iconBars.get("mainIconBar").iconbars));
			return bar.lookup("#iconNewElements");
		});
		waitFor(() -> !icon.isDisabled());

		// the table's context menu shows its New element icon and closes
		ContextContribution contrib = CommandManager.getDefault().contexts.get("modelTreeTable");
		List<MenuEntry> entries = ContributionAdapter.getMenuEntries(contrib.entries);
		entries.forEach(e -> e.isShortTerm = true);
		onFx(() -> {
			MenuEntry create = ContextIconMenuSupport.updateEntryEnablement(table, table, entries,
					contrib.hideIfDisabled).stream().filter(e -> "tableNewElements".equals(e.id)).findFirst().get();
			Button b = new Button();
			b.getStyleClass().add("icon");
			new IconSupport(b, create, false).connect();
			entries.forEach(e -> e.setContext(null));
			return null;
		});
		Thread.sleep(300);
		assertFalse(icon.isDisabled());
	}

	@Test
	void itemDroppedOnAnotherOrdersLineMovesToItAndBackByUndo() throws Exception {
		TypedElement[] made = orderWithItems(1);
		TypedElement o1 = made[0];
		TypedElement i1 = made[1];
		hMgr.startCreateTransaction(true);
		TypedElement o2 = kMgr.getTypeManager(order).newElement();
		hMgr.commitTransaction();
		TreeTableView<LineElement> table = showExpanded(o1);
		waitFor(() -> lineOf(table.getRoot(), o2) != null);

		// the item's line dropped into the cell of the other order's line, as that cell's drop hands it on
		onFx(() -> {
			TreeTableColumn<LineElement, CellElement> column = (TreeTableColumn<LineElement, CellElement>) table.getColumns().get(0);
			TreeTableCell<LineElement, CellElement> cell = column.getCellFactory().call(column);
			TreeTableRow<LineElement> row = new TreeTableRow<>();
			int index = table.getRow(lineOf(table.getRoot(), o2));
			row.updateTreeTableView(table);
			row.updateIndex(index);
			cell.updateTreeTableView(table);
			cell.updateTableColumn(column);
			cell.updateTableRow(row);
			cell.updateIndex(index);
			DropElementsJob.DropContext drop = new DropElementsJob.DropContext(
					List.of(lineOf(lineOf(table.getRoot(), o1), i1).getValue()), new ArrayList<>(List.of(cell.getItem())));
			drop.tree = tree;
			drop.cell = cell;
			drop.pos = DropElementsJob.DropContext.SELECT;
			ContributionManager.getDefault().dnds.get(table.getId()).getCommand().execute(drop);
			return null;
		});
		waitFor(() -> related(o2).contains(i1) && !related(o1).contains(i1));

		hMgr.undo(1);
		assertEquals(List.of(i1), related(o1));
		assertTrue(related(o2).isEmpty());
	}

	@Test
	void ctrlXInTheTableCutsTheFocusedItemFromItsOrder() throws Exception {
		TypedElement[] made = orderWithItems(1);
		TreeTableView<LineElement> table = showExpanded(made[0]);
		onFx(() -> {
			// shown, so that the table gets its skin and with it its control keys
			((Stage) table.getScene().getWindow()).show();
			int row = table.getRow(lineOf(lineOf(table.getRoot(), made[0]), made[1]));
			table.getSelectionModel().select(row, table.getColumns().get(0));
			table.getFocusModel().focus(row, table.getColumns().get(0));
			Event.fireEvent(table, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.X, false, true, false, false));
			((Stage) table.getScene().getWindow()).hide();
			return null;
		});
		waitFor(() -> related(made[0]).isEmpty());
	}

	@Test
	void findsFilterShowsTheBranchOfSeveralHitsOnce() throws Exception {
		// the items show their order's amount, so an order's amount is a hit in its items too
		itemsShowTheirOrdersAmount();
		TypedElement o1 = orderWithItems(2)[0];
		hMgr.startCreateTransaction(true);
		PropertyHandler.setOrRelate(o1, amount, new IntegerElement(7), null, true, false);
		PropertyHandler.setOrRelate(kMgr.getTypeManager(order).newElement(), amount, new IntegerElement(8), null, true, false);
		hMgr.commitTransaction();
		showExpanded(o1);
		waitFor(() -> tree.getRoot().getChildren().size() == 2);
		// a search walks as many lines as the status line counts, which it does collectively later
		waitFor(() -> tree.statistics.getTotalLines() == 4);

		tree.findController.reset(true, false, "7");
		waitFor(() -> !tree.findController.isSearching() && tree.findController.getResultCount() == 3);
		tree.findController.filterHits();
		waitFor(() -> tree.getRoot().getChildren().size() == 1 && lineOf(tree.getRoot(), o1).getChildren().size() == 2);
	}

	@Test
	void findsFilterIsSwitchedOffWhileTheTableMovesItsFocus() throws Exception {
		TypedElement o8 = showOrdersFilteredByFind();

		// A new order switches the filter off from its job's thread, and the lines are joined on
		// the FX thread, which is busy at first and then moves the table's focus.
		keepFxBusy(300, () -> tree.findController.setFocusCell(null, null));
		Thread job = new Thread(tree.findController::filterHits);
		job.start();
		job.join(5000);
		assertFalse(job.isAlive());
		assertTrue(lineOf(tree.getRoot(), o8) != null);
	}

	@Test
	void findOpenedOnACellFindsItsTextOnEnter() throws Exception {
		TypedElement o7 = newOrders(7)[0];
		ModelTreeTableArea area = showInWindow(new StackPane());
		TreeTableView<LineElement> table = area.getTable();
		waitFor(() -> lineOf(table.getRoot(), o7) != null);
		// Ctrl+F on the focused cell of the active table
		FindDialog find = onFx(() -> {
			int row = table.getRow(lineOf(table.getRoot(), o7));
			table.getSelectionModel().select(row, table.getColumns().get(0));
			table.getFocusModel().focus(row, table.getColumns().get(0));
			GeneralUIObservables.activeArea.set(area);
			FindDialog d = new FindDialog();
			d.open(null, null);
			return d;
		});
		// the cell's text, filled in, is searched; then Enter in the field
		waitFor(() -> tree.findController.getResultCount() == 1);
		onFx(() -> {
			find.getNode().lookup(".text-field").fireEvent(new ActionEvent());
			return null;
		});
		waitFor(() -> tree.foundCell.get() != null);
		// The dialog lets go of the table but stays open: closing the only shown window would end
		// the toolkit for the later tests.
		onFx(() -> {
			GeneralUIObservables.activeArea.set(null);
			return null;
		});
	}

	@Test
	void orderCreatedUnderFindsFilterIsShownAtOnce() throws Exception {
		// two orders before the hit, which a search walking only as many lines as were filtered misses
		newOrders(8, 8);
		TypedElement o8 = showOrdersFilteredByFind();

		// Ctrl+N's entry switches the hit filter off; the lines are joined on the FX thread, which
		// is busy at first.
		keepFxBusy(500, () -> {});
		NewElementContext ctx = new NewElementContext(tree.changer.collectNewElementTypes(null, true).get(order), null, tree, 1, null);
		ctx.queue = true;
		CreateElementsJob.COMMAND.execute(ctx);
		waitFor(() -> kMgr.getTypeManager(order).getElements().length == 5);
		TypedElement created = kMgr.getTypeManager(order).getElements()[4];
		waitFor(() -> lineOf(tree.getRoot(), created) != null && lineOf(tree.getRoot(), o8) != null);
		// the search run by the new line's refresh still finds the hit
		waitFor(() -> !tree.findController.isSearching() && tree.findController.getResultCount() == 1);
	}

	@Test
	void applyAfterDeletingTheOrdersFilterSectionShowsTheOrderItHid() throws Exception {
		itemsShowTheirOrdersAmount();
		TypedElement o7 = orderWithItems(1)[0];
		hMgr.startCreateTransaction(true);
		TypedElement o8 = kMgr.getTypeManager(order).newElement();
		PropertyHandler.setOrRelate(o7, amount, new IntegerElement(7), null, true, false);
		PropertyHandler.setOrRelate(o8, amount, new IntegerElement(8), null, true, false);
		hMgr.commitTransaction();
		waitFor(() -> lineOf(tree.getRoot(), o8) != null);

		// Edit filter: a section "Amount equals 7" for the orders and one for the items, applied
		tree.filterer.startEditing();
		ViewTypeFilterFacade orders = filterSection(order, "7");
		filterSection(item, "7");
		tree.filterer.applyFilters();
		waitFor(() -> lineOf(tree.getRoot(), o8) == null);

		// the orders' section deleted from its menu; applied again, the items' section lets order 8 through
		JobContext delete = new JobContext(orders);
		delete.queue = true;
		DeleteFilterSectionJob.COMMAND.execute(delete);
		tree.filterer.applyFilters();
		waitFor(() -> lineOf(tree.getRoot(), o8) != null && lineOf(tree.getRoot(), o7) != null);
	}

	@Test
	void filterDialogShowsTheAppliedSectionsOnceEachAfterOneIsDeletedAndOneAdded() throws Exception {
		itemsShowTheirOrdersAmount();
		TypedElement o = orderWithItems(0)[0];
		waitFor(() -> lineOf(tree.getRoot(), o) != null);
		tree.filterer.startEditing();
		ViewTypeFilterFacade orders = filterSection(order, "7");
		ViewTypeFilterFacade itemsSection = filterSection(item, "7");
		tree.filterer.applyFilters();

		// the first section deleted and applied: the dialog keeps the other one
		orders.delete();
		tree.filterer.applyFilters();
		assertEquals(List.of(itemsSection), tree.filterer.getFacade().typeFilters);

		// a section added and applied twice is shown once
		orders = filterSection(order, "8");
		tree.filterer.applyFilters();
		tree.filterer.applyFilters();
		assertEquals(List.of(itemsSection, orders), tree.filterer.getFacade().typeFilters);
	}

	@Test
	void filterDialogShowsAConditionAddedToAnAppliedSectionOnce() throws Exception {
		tree.filterer.startEditing();
		ViewTypeFilterFacade orders = filterSection(order, "7");
		tree.filterer.applyFilters();
		ColumnConditionFacade seven = orders.conditions.getElementsWithoutNew().get(0);

		// a condition added and applied twice is shown once
		ColumnConditionFacade eight = condition(orders, "8");
		tree.filterer.applyFilters();
		tree.filterer.applyFilters();
		assertEquals(List.of(seven, eight), orders.conditions.getElementsWithoutNew());
	}

	@Test
	void openingTheViewMenuLeavesTheFilterSectionAsItIs() throws Exception {
		// a second amount column, where the table's focused cell is
		addSecondAmountColumn();
		createTree();
		TypedElement[] orders = newOrders(7, 8);
		TypedElement o7 = orders[0], o8 = orders[1];
		waitFor(() -> lineOf(tree.getRoot(), o8) != null);

		// Edit filter: "Amount equals 7"; the View menu, opened to apply it, reckons the
		// candidates of Filter by selection for the focused cell's column
		tree.filterer.startEditing();
		filterSection(order, "7");
		tree.filterer.calculateFilterCandidates(tree.config.getColumn(order, tree.config.headlines.get(1)));
		tree.filterer.applyFilters();
		waitFor(() -> lineOf(tree.getRoot(), o8) == null && lineOf(tree.getRoot(), o7) != null);
	}

	/** A section of the filter dialog for the type, with the condition Amount equals the value. */
	/** A column "Amount 2" after the others, showing the amount again. */
	private void addSecondAmountColumn() {
		HeadlineDescription hl = new HeadlineDescription();
		hl.title = "Amount 2";
		desc.headlines.add(hl);
		ColumnDescription col = new ColumnDescription();
		col.path = "amount";
		desc.columns.get(0).columns.add(col);
	}

	private ViewTypeFilterFacade filterSection(TypeDefinition td, String value) {
		ViewTypeFilterFacade section = tree.filterer.createNewTypeFilter();
		section.setTd(td);
		condition(section, value);
		return section;
	}

	/** The condition Amount equals the value, added to the section. */
	private ColumnConditionFacade condition(ViewTypeFilterFacade section, String value) {
		ColumnConditionFacade cond = new ColumnConditionFacade(section);
		section.conditions.add(cond);
		cond.setHeadline(section.getHeadlines().get(0));
		cond.setEquation(Tokens.EQUALS);
		cond.setFilter(cond.filterElementCreator().apply(value));
		return cond;
	}

	/** New orders with the amounts, made in one transaction. */
	private TypedElement[] newOrders(int... amounts) throws Exception {
		hMgr.startCreateTransaction(true);
		TypedElement[] orders = new TypedElement[amounts.length];
		for (int i = 0; i < amounts.length; i++) {
			orders[i] = kMgr.getTypeManager(order).newElement();
			PropertyHandler.setOrRelate(orders[i], amount, new IntegerElement(amounts[i]), null, true, false);
		}
		hMgr.commitTransaction();
		return orders;
	}

	/** Switches FXRunner to the real FX thread and keeps that thread busy for the time, then runs the action on it. */
	private static void keepFxBusy(long millis, Runnable then) {
		FXRunner.forUnitTests = false;
		Platform.runLater(() -> {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			then.run();
		});
	}

	/** Shows the orders with the amounts 7 and 8, filtered by Find's hits of "7"; returns the hidden order 8. */
	private TypedElement showOrdersFilteredByFind() throws Exception {
		TypedElement[] orders = newOrders(7, 8);
		TypedElement o7 = orders[0], o8 = orders[1];
		showInWindow(new StackPane());
		waitFor(() -> lineOf(tree.getRoot(), o8) != null);
		// a search walks as many lines as the status line counts, which it does collectively later
		waitFor(() -> tree.statistics.getTotalLines() == kMgr.getTypeManager(order).getElements().length);
		tree.findController.reset(true, false, "7");
		waitFor(() -> !tree.findController.isSearching() && tree.findController.getResultCount() == 1);
		tree.findController.filterHits();
		waitFor(() -> lineOf(tree.getRoot(), o8) == null);
		return o8;
	}

	/** The view shows the items with their order's amount. */
	private void itemsShowTheirOrdersAmount() {
		ColumnContainer cc = new ColumnContainer();
		cc.typeName = "Item";
		ColumnDescription col = new ColumnDescription();
		col.path = "order.amount";
		cc.columns.add(col);
		desc.columns.add(cc);
	}

	/** Shows the tree's table with the order's line expanded. */
	private TreeTableView<LineElement> showExpanded(TypedElement o) throws Exception {
		TreeTableView<LineElement> table = showInWindow(new StackPane()).getTable();
		waitFor(() -> lineOf(table.getRoot(), o) != null);
		onFx(() -> {
			lineOf(table.getRoot(), o).setExpanded(true);
			return null;
		});
		waitFor(() -> lineOf(table.getRoot(), o).getChildren().size() > 0);
		return table;
	}

	/** A new tree with an item line below the order line, and an order with the given count of items. */
	private TypedElement[] orderWithItems(int items) throws Exception {
		LineDescription itemLine = new LineDescription();
		itemLine.path = "Order.items";
		itemLine.isEditEnabled = true;
		desc.childLines.add(itemLine);
		createTree();
		hMgr.startCreateTransaction(true);
		TypedElement[] result = new TypedElement[items + 1];
		result[0] = kMgr.getTypeManager(order).newElement();
		for (int i = 1; i <= items; i++) {
			result[i] = kMgr.getTypeManager(item).newElement();
			PropertyHandler.setOrRelate(result[0], this.items, result[i], null, true, false);
		}
		hMgr.commitTransaction();
		return result;
	}

	private List<TypedElement> related(TypedElement o) {
		try {
			return PropertyHandler.getRelatedAsList(o, items);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static TreeItem<LineElement> lineOf(TreeItem<LineElement> parent, TypedElement te) {
		// a copy, as the tree's threads change the lines meanwhile
		return parent == null ? null : new ArrayList<>(parent.getChildren()).stream()
				.filter(l -> l.getValue().getElement() != null && l.getValue().getElement().getTypedElement() == te)
				.findFirst().orElse(null);
	}

	/**
	 * Shows the tree's table in a view window, as a view tab does, which makes it the window's
	 * active area.
	 */
	private ModelTreeTableArea showInWindow(StackPane root) throws Exception {
		ModelTreeTableArea area = onFx(() -> {
			ModelTreeTableArea a = new ModelTreeTableArea(true);
			root.getChildren().add(a.getNode());
			root.getProperties().put(WorkbenchWindow.class, new ViewTabWindow());
			new Stage().setScene(new Scene(root));
			return a;
		});
		area.initializeTable(tree);
		return area;
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** A protector that allows everything; the other tests of this part use it too. */
	public static class OpenProtector implements IViewProtector {
		private final BooleanProperty personal = new SimpleBooleanProperty();

		@Override public boolean isReadEnabled() { return true; }
		@Override public boolean isEditEnabled() { return true; }
		@Override public boolean isDeleteEnabled() { return true; }
		@Override public BooleanProperty personal() { return personal; }
		@Override public String getOwner() { return ""; }
		@Override public void exchangeUnit(IViewDescription unit) { }
		@Override public void addChangeListener(ChangeTrigger.Listener<Void> listener) { }
		@Override public void removeChangeListener(ChangeTrigger.Listener<Void> listener) { }
	}
}
