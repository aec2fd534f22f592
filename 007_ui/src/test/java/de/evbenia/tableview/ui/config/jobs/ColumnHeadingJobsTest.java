/*
 * Tests build a fresh in-memory environment in setUp: seven components, an Order type with amount
 * and name properties, and an "Orders" table description whose two headlines and columns are
 * wrapped by a TableConfigController, a TreeStructure and a ParametricFilterCollector. Each test
 * then drives column or line jobs, undo, or JavaFX cells built from the factories, and checks the
 * controller's facades or the description written back by commitChanges. Several jobs and undos
 * finish on other threads, so those tests poll with waitFor before asserting. Tests that need
 * JavaFX nodes or stages first call startToolkit, which tolerates a toolkit already started by an
 * earlier test.
 */
package de.evbenia.tableview.ui.config.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.tableview.ui.config.control.ColumnTableController.ColumnLineElement;
import de.evbenia.tableview.ui.config.control.ColumnTableController;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.jobs.forelements.NewDataElementsJobTest.OpenProtector;
import de.evbenia.tableview.ui.view.view.ElementTableViewSupport;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An order table with the columns Amount and Name: columns are inserted and deleted by the jobs of
 * the column heading menu, and a column dragged to another place keeps that place in the view
 * description that is saved, or goes back to its place when the move is undone. The rule cells of
 * the configuration dialog's column table open the rule editor on a click, and a column restored
 * by undoing its deletion has its cells filled again. A rule typed into the placeholder column
 * after renaming it goes to a column with that heading, and the dialog's rule column heading follows
 * each language switch also after a garbage collection. A line colour picked on the order row of
 * the configuration curtain paints the cells of the order lines, and a type chosen there through
 * "Types of the line" becomes the order line's type; "Editable" there switches the order line's
 * editability. Variables dropped on the last column fill it as one undo step; those left without a
 * column stay undropped.
 */
class ColumnHeadingJobsTest {

	/**
	 * The description the controller wraps; tests read it after commitChanges to see what would be
	 * saved.
	 */
	private TableDescription desc;
	/**
	 * Rebuilt before every test, so column moves or insertions in one test never reach another;
	 * its config field is the controller under test.
	 */
	private TreeStructure tree;

	@BeforeEach
	void setUp() {
		FXRunner.forUnitTests = true;
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		ElementEditingManager editor = new ElementEditingManager();
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		TableDescriptionManager tMgr = new TableDescriptionManager();
		VariablesManager varMgr = new VariablesManager();
		// All seven components are registered before the first initialize runs, so every component
		// is already in the environment when any of them initializes.
		for (var c : List.of(mmm, kMgr, hMgr, editor, vMgr, tMgr, varMgr)) env.addComponent(c);
		mmm.initialize(env);
		kMgr.initialize(env);
		hMgr.initialize(env);
		editor.initialize(env);
		vMgr.initialize(env);
		tMgr.initialize(env);
		varMgr.initialize(env);
		// Hands the history manager to the kernel manager directly.
		kMgr.injectForTest(hMgr);

		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		// The property objects are not stored; each constructor is given the owning Order type.
		new PropertyDefinition(order, "amount", BaseTypeFactory.getIntegerType());
		new PropertyDefinition(order, "name", BaseTypeFactory.getStringType());
		// Ids are assigned after all types and properties are added; the type-choice test repeats
		// this after adding Customer.
		mmm.assignIds();

		desc = new TableDescription();
		desc.setName("Orders");
		desc.state = 2;
		desc.rootLine.path = "Order";
		desc.rootLine.isEditEnabled = true;
		ColumnContainer cc = new ColumnContainer();
		cc.typeName = "Order";
		// Headline and column are built in the same order, so headline 0 titled "amount" pairs
		// with the column whose path is amount, and headline 1 with name.
		for (String prop : List.of("amount", "name")) {
			HeadlineDescription hl = new HeadlineDescription();
			hl.title = prop;
			desc.headlines.add(hl);
			ColumnDescription col = new ColumnDescription();
			col.path = prop;
			col.isEditEnabled = true;
			cc.columns.add(col);
		}
		// A single container for the Order type holds both columns, which is why tests use
		// containers.get(0).
		desc.columns.add(cc);
		desc.setProtector(new OpenProtector());

		TableConfigController controller = new TableConfigController(desc);
		// The controller is initialized with the validation context of the variables manager's
		// global context, the same source params uses below.
		controller.initialize(varMgr.globalContext.validationCtx);
		tree = new TreeStructure(controller);
		ParametricFilterCollector params = new ParametricFilterCollector(controller);
		// The filter context combines the global context with the controller's own context;
		// tree.initialize then receives the collector rather than a bare context.
		params.initialize(new EvaluationContext(varMgr.globalContext, controller.ctx));
		tree.initialize(params);
	}

	@Test
	void headingMenuInsertsAColumnBeforeTheClickedOneAndDeletesTheClickedOne() throws Exception {
		TableConfigController config = tree.config;
		// Index 1 is the "name" headline, the last of the two.
		HeadlineFacade name = config.headlines.get(1);
		// The heading menu's context holds the clicked column's headline, as for a TableColumnHeader.
		InsertColumnsJob.COMMAND.execute(new JobContext(name));
		// The job's thread commits the list and its transaction after the column is in.
		waitFor(() -> config.headlines.size() == 3 && config.getCurrentTransaction() == null);
		// The new column goes before the clicked one, so name moves from index 1 to index 2.
		assertEquals(name, config.headlines.get(2));
		// Only commitChanges writes the facades back into desc; before it desc still has two
		// headlines.
		config.commitChanges();
		assertEquals(3, desc.headlines.size());
		assertEquals("name", desc.headlines.get(2).title);

		// Deletes index 0, the original amount column, leaving the inserted column and name.
		DeleteColumnsJob.COMMAND.execute(new JobContext(config.headlines.get(0)));
		waitFor(() -> config.headlines.size() == 2);
		config.commitChanges();
		// The first title is read from desc itself, so the assertion does not depend on the title
		// the inserted column got.
		assertEquals(List.of(desc.headlines.get(0).title, "name"), titles());
		assertEquals(2, desc.headlines.size());
	}

	@Test
	void columnRestoredByUndoOfItsDeletionGetsItsCellsFilledAgain() throws Exception {
		TableConfigController config = tree.config;
		HeadlineFacade name = config.headlines.get(1);
		DeleteColumnsJob.COMMAND.execute(new JobContext(name));
		// The job hides the column before it records itself for undo.
		waitFor(() -> config.hasUndoTransactions());
		// A concurrent list, because the listener can add from another thread while waitFor reads
		// it from the test thread.
		List<ColumnFacade> refreshed = new CopyOnWriteArrayList<>();
		// Registered only after the deletion is recorded, so just the refreshes caused by the undo
		// are collected.
		config.columnContentChanged.addListener(t -> refreshed.add(t.getData()));
		UndoService.getDefault().chainUndo(config, 1);
		waitFor(() -> !refreshed.isEmpty());
		// Exactly one refresh, for the column of the restored name headline in the single
		// container.
		assertEquals(List.of(config.containers.get(0).getColumn(name)), refreshed);
	}

	@Test
	void ruleTypedIntoTheRenamedPlaceholderGoesToAColumnWithItsHeading() throws Exception {
		TableConfigController config = tree.config;
		// After this call a placeholder headline sits at index 2, behind amount and name.
		config.openedConfigFromDialog();
		HeadlineFacade placeholder = config.headlines.get(2);
		// The placeholder is renamed before a rule is typed into its column.
		placeholder.setName("Double");
		config.containers.get(0).getColumn(placeholder).getRuleManager().applyText("amount * 2");
		// Four headlines: amount, name, the created column at index 2 and the placeholder pushed
		// to index 3.
		waitFor(() -> config.headlines.size() == 4);
		HeadlineFacade created = config.headlines.get(2);
		assertEquals("Double", created.getName());
		assertEquals("amount * 2", config.containers.get(0).getColumn(created).getRuleManager().getText());
	}

	@Test
	void columnDraggedToTheFrontIsFirstInTheSavedDescription() {
		dragSecondColumnToTheFront();

		// The drag changes only the view's column list; commitChanges writes the new order into
		// desc.
		tree.config.commitChanges();
		assertEquals(List.of("name", "amount"), titles());
	}

	@Test
	void columnDraggedInConfigurationModeGoesBackOnUndo() {
		// With configuration mode on the drag is recorded, so one chained undo step restores
		// amount before name.
		tree.config.inConfigModeProperty.set(true);
		dragSecondColumnToTheFront();
		UndoService.getDefault().chainUndo(tree.config, 1);

		tree.config.commitChanges();
		assertEquals(List.of("amount", "name"), titles());
	}

	@Test
	void twoHeadingsDroppedOnTheLastHeadingGoBehindIt() throws Exception {
		TableConfigController config = tree.config;
		HeadlineFacade amount = config.headlines.get(0);
		HeadlineFacade name = config.headlines.get(1);
		InsertColumnsJob.COMMAND.execute(new JobContext(name));
		// The job's thread commits the list and its transaction after the column is in.
		waitFor(() -> config.headlines.size() == 3 && config.getCurrentTransaction() == null);
		// Inserted before name, so the list is amount, inserted, name.
		HeadlineFacade inserted = config.headlines.get(1);
		// A drop within the same table: both sources are put behind the target name.
		DropContext drop = new DropContext((Object) null);
		drop.sameTable = true;
		drop.sourceElements = List.of(amount, inserted);
		drop.targetElements = List.of(name);
		// The job is executed directly rather than through its command, so the assertion needs no
		// waiting.
		new MoveColumnsJob().execute(drop);
		// The sources keep their relative order: amount stays before inserted after the move.
		assertEquals(List.of(name, amount, inserted), config.headlines);
	}

	@Test
	void variableDroppedOnTheLastColumnFillsItAndIsKeptForUndo() {
		TableConfigController config = tree.config;
		// The column of name, the last column of the container.
		ColumnFacade name = config.containers.get(0).getColumn(config.headlines.get(1));
		// A mutable list, because handleRuleDrop removes each variable it places.
		List<VariableDefinition> vars = new ArrayList<>(List.of(variable("total")));
		// The returned column is the one that was filled, here the drop target itself.
		assertEquals(name, config.handleRuleDrop(config.containers.get(0), name, List.of(), vars, false));
		assertEquals("total", name.getRuleManager().getText());
		// The fill is recorded as an undoable step on the controller.
		assertTrue(config.hasUndoTransactions());
	}

	@Test
	void moreVariablesThanColumnsLeftFillTheColumnsUpToTheLast() {
		TableConfigController config = tree.config;
		ColumnFacade name = config.containers.get(0).getColumn(config.headlines.get(1));
		VariableDefinition second = variable("count");
		List<VariableDefinition> vars = new ArrayList<>(List.of(variable("total"), second));
		assertEquals(name, config.handleRuleDrop(config.containers.get(0), name, List.of(), vars, false));
		assertEquals("total", name.getRuleManager().getText());
		// total filled name; with no column after name, count stays in the list undropped.
		assertEquals(List.of(second), vars);
	}

	@Test
	void variableCopiedWithoutATargetColumnGoesIntoANewLastColumn() {
		TableConfigController config = tree.config;
		List<VariableDefinition> vars = new ArrayList<>(List.of(variable("total")));
		// With no target column and copy set, a new column is appended, landing at index 2 behind
		// amount and name.
		ColumnFacade filled = config.handleRuleDrop(config.containers.get(0), null, List.of(), vars, true);
		assertEquals(config.headlines.get(2), filled.getHl());
		assertEquals("total", filled.getRuleManager().getText());
	}

	@Test
	void ruleCellOfTheConfigurationDialogOpensTheRuleEditorOnAClick() {
		startToolkit();
		// Collecting contributions registers the node click commands that the cell's graphic is
		// looked up in below.
		ContributionManager.getDefault().collectContributions();
		TableColumn<ColumnLineElement, HeadlineFacade> headingColumn = new TableColumn<>("heading");
		TableColumn<ColumnLineElement, ColumnFacade> ruleColumn = new TableColumn<>("rule");
		TableView<ColumnLineElement> table = new TableView<>();
		ColumnTableController columns = new ColumnTableController(tree.config);
		columns.setSelectedLine(tree.config.lineRules.get(0));
		// initialize adds its columns to the table's column list, the rule column second, which
		// the cast below relies on.
		columns.initialize(headingColumn, ruleColumn, new SimpleBooleanProperty(true), table.getColumns());
		table.setItems(new FxListWrapper<>(columns.lineItems));
		// the rule cell of the first row, as the dialog's table lays it out
		@SuppressWarnings("unchecked")
		TableColumn<ColumnLineElement, ColumnFacade> rules = (TableColumn<ColumnLineElement, ColumnFacade>) table.getColumns().get(1);
		// The cell is attached to view, column and index 0 as the table would do, which fills it
		// for the first line rule.
		TableCell<ColumnLineElement, ColumnFacade> cell = rules.getCellFactory().call(rules);
		cell.updateTableView(table);
		cell.updateTableColumn(rules);
		cell.updateIndex(0);
		// The graphic's id is the key of its click contribution.
		EntryContribution click = CommandManager.getDefault().nodeClicks.get(cell.getGraphic().getId());
		assertEquals("openNavigationPathDashboard", click.commandId);
	}

	@Test
	void ruleColumnHeadingOfTheConfigurationDialogFollowsEachLanguageSwitchAfterAGarbageCollection() {
		startToolkit();
		// The same key is given a text in each language; the column title carries the I18N_ prefix
		// in front of that key.
		I18NMessages.messages_en.setProperty("TableConfigDialog.ruleColumn", "Column rule");
		I18NMessages.messages_de.setProperty("TableConfigDialog.ruleColumn", "Spaltenregel");
		I18NMessages.messages_fr.setProperty("TableConfigDialog.ruleColumn", "R\u00e8gle de colonne");
		I18NMessages.setLanguage("en");
		TableView<ColumnLineElement> table = new TableView<>();
		ColumnTableController columns = new ColumnTableController(tree.config);
		columns.setSelectedLine(tree.config.lineRules.get(0));
		columns.initialize(new TableColumn<>("heading"), new TableColumn<>("I18N_TableConfigDialog.ruleColumn"),
				new SimpleBooleanProperty(true), table.getColumns());
		TableColumn<ColumnLineElement, ?> rules = table.getColumns().get(1);
		// Right after initialize the heading already shows the English text, not the raw key.
		assertEquals("Column rule", rules.getText());

		// Switches to German, then French, then back to English, the starting language.
		for (String[] lang : new String[][] { { "de", "Spaltenregel" }, { "fr", "R\u00e8gle de colonne" }, { "en", "Column rule" } }) {
			// A garbage collection before each switch, so a heading that still updates shows the
			// listener relabelling it was not collected.
			System.gc();
			I18NMessages.setLanguage(lang[0]);
			assertEquals(lang[1], rules.getText());
		}
	}

	@Test
	void lineColourPickedOnATypeRowOfTheCurtainPaintsTheCellsOfThatTypesLines() {
		startToolkit();
		TableConfigController config = tree.config;
		LineFacade orders = config.lineRules.get(0);
		HeadlineFacade amount = config.headlines.get(0);
		// a cell of the element table showing a line of the order rule
		FixableTreeTableView<LineElement> table = new FixableTreeTableView<>();
		TreeTableColumn<LineElement, CellElement> column = new TreeTableColumn<>();
		// The cell value is the cell element's observable, so an invalidation of it reaches the
		// cell as an update.
		column.setCellValueFactory(data -> data.getValue().getValue().createCell(amount).observable);
		table.getColumns().add(column);
		// The root line belongs to the orders line rule, the line the colour is expected to paint.
		table.setRoot(new TreeItem<>(new LineElement(null, null, orders)));
		TreeTableCell<LineElement, CellElement> cell = new ElementTableViewSupport(tree, table).getCellFactory().call(column);
		cell.updateTreeTableView(table);
		cell.updateTableColumn(column);
		cell.updateIndex(0);
		// A concurrent list, since the job may invalidate the observable off the test thread.
		List<Object> repaints = new CopyOnWriteArrayList<>();
		// Counts invalidations of the shown cell element's observable, each one meaning a repaint
		// request.
		cell.getItem().observable.addListener(o -> repaints.add(o));

		// The curtain's menu has the configuration as its element; the colour goes to the lines of the
		// type whose row was clicked.
		Label typeName = new Label("Order");
		// The row holding the type label carries the Order container as its element; the label is
		// the event's source and target.
		new HBox(typeName).getProperties().put(DynamicJobContext.ELEMENT_KEY, config.containers.get(0));
		JobContext ctx = new JobContext(config);
		ctx.event = new ContextMenuEvent(typeName, typeName, ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null);
		// The picker's value, yellow, is the colour the job applies.
		ctx.anchor = new ColorPicker(Color.YELLOW);
		HandleLineColorChangeJob.COMMAND.execute(ctx);

		assertEquals(Color.YELLOW, orders.getBGColor());
		// Exactly one invalidation for the one cell showing an order line.
		assertEquals(1, repaints.size());
		// Re-running the update repaints, because ElementCell treats every item as changed; yellow
		// has red 1, green 1, blue 0 and opacity 1.0, which toWeb writes as rgba(255,255,0,1.0).
		cell.updateIndex(0);
		assertTrue(cell.getStyle().contains("-fx-background-color: rgba(255,255,0,1.0)"), cell.getStyle());
	}

	@Test
	void undoOfALineColourThatSpreadToTheOtherLineOfItsTypeClearsBothLines() throws Exception {
		startToolkit();
		TableConfigController config = tree.config;
		LineFacade orders = config.lineRules.get(0);
		// A copy of the order line rule, giving a second line of the same type.
		LineFacade more = orders.copy();
		config.lineRules.add(more);
		// Here the context element is the line rule itself, with no curtain row.
		JobContext ctx = new JobContext(orders);
		ctx.anchor = new ColorPicker(Color.YELLOW);
		HandleLineColorChangeJob.COMMAND.execute(ctx);
		// The colour picked on orders spread to the copy as well.
		assertEquals(Color.YELLOW, more.getBGColor());

		UndoService.getDefault().chainUndo(config, 1);
		// The undo finishes asynchronously, so the test waits for the first line's colour to
		// clear.
		waitFor(() -> orders.getBGColor() == null);
		assertEquals(null, orders.getBGColor());
		assertEquals(null, more.getBGColor());
	}

	@Test
	void typesOfTheLineChosenOnATypeRowOfTheCurtainSetTheTypeOfThatTypesLine() throws Exception {
		startToolkit();
		TableConfigController config = tree.config;
		LineFacade orders = config.lineRules.get(0);
		// The metamodel manager is reached through the line rule's context, so Customer is added
		// to the model the rule resolves types in.
		MetaModelManager mmm = orders.getRuleManager().getContext().getMmm();
		TypeDefinition customer = new TypeDefinition();
		customer.setName("Customer");
		mmm.getMetaModel().addType(customer);
		mmm.assignIds();

		// The curtain's menu has the configuration as its element and the curtain as its anchor; the
		// line is that of the type whose row was clicked.
		Label typeName = new Label("Order");
		HBox row = new HBox(typeName);
		row.getProperties().put(DynamicJobContext.ELEMENT_KEY, config.containers.get(0));
		VBox curtain = new VBox(row);
		JobContext ctx = new JobContext(config);
		ctx.event = new ContextMenuEvent(typeName, typeName, ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null);
		ctx.anchor = curtain;
		// A JavaFX Stage must be created and shown on the FX application thread, so the stage and
		// the job run together inside runLater.
		Platform.runLater(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(curtain));
			stage.show();
			SelectLineRuleTypesJob.COMMAND.execute(ctx);
		});
		// The job exposes its chooser in a static field; the test waits until it exists and is
		// showing.
		waitFor(() -> SelectLineRuleTypesJob.editor != null && SelectLineRuleTypesJob.editor.isShowing());
		assertTrue(SelectLineRuleTypesJob.editor != null && SelectLineRuleTypesJob.editor.isShowing());

		// the chooser's Customer entry
		Platform.runLater(() -> SelectLineRuleTypesJob.editor.onCommit.accept("Customer"));
		// Compared by identity: the resulting type must be the very TypeDefinition added above.
		waitFor(() -> orders.getResultingType() == customer);
		assertEquals(customer, orders.getResultingType());
	}

	@Test
	void editableToggledOnATypeRowOfTheCurtainSwitchesTheEditabilityOfThatTypesLine() throws Exception {
		startToolkit();
		TableConfigController config = tree.config;
		LineFacade orders = config.lineRules.get(0);
		assertTrue(orders.isEditable());

		// The curtain's menu context: the curtain holds the configuration, the clicked row its type.
		Label typeName = new Label("Order");
		HBox row = new HBox(typeName);
		row.getProperties().put(DynamicJobContext.ELEMENT_KEY, config.containers.get(0));
		VBox curtain = new VBox(row);
		// The curtain carries the configuration and the row the container, so the context is built
		// from the node tree as a real menu would.
		curtain.getProperties().put(DynamicJobContext.ELEMENT_KEY, config);
		JobContext ctx = JobContextProvider.getContext(curtain);
		// Initialization decides enabling; the job must be enabled for the clicked curtain.
		ChangeLineRuleEditabilityJob.COMMAND.initializeContext(ctx);
		assertTrue(ctx.isEnabled());

		// The event is set after initialization; its source label identifies the row of the type
		// to change.
		ctx.event = new ContextMenuEvent(typeName, typeName, ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null);
		ChangeLineRuleEditabilityJob.COMMAND.execute(ctx);
		// The order line starts editable, so one execution switches it to not editable.
		waitFor(() -> !orders.isEditable());
		assertFalse(orders.isEditable());
	}

	private void dragSecondColumnToTheFront() {
		startToolkit();
		// Builds the area's node before the table is initialized with the tree.
		ModelTreeTableArea area = new ModelTreeTableArea(true);
		area.getNode();
		area.initializeTable(tree);
		ObservableList<TreeTableColumn<LineElement, ?>> columns = area.getTable().getColumns();
		// Dropping a heading on another place removes its column and adds it there.
		TreeTableColumn<LineElement, ?> name = columns.get(1);
		// Removing a column and adding it at index 0 mimics a heading drop; the area reacts to
		// this change of its column list.
		columns.remove(name);
		columns.add(0, name);
	}

	private static void startToolkit() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running,
			// which is ignored here.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
	}

	/** A variable on the order's amount, as the variables view drags it. */
	private VariableDefinition variable(String name) {
		VariableDefinition var = new VariableDefinition();
		var.setName(name);
		// The variable navigates from an Order to its amount, matching the table's column type.
		var.setType("Order");
		var.setPath("amount");
		// The returned rule manager is not kept; the call is made with the order line rule's
		// context.
		var.getNavRuleManager(tree.config.lineRules.get(0).getRuleManager().getContext());
		return var;
	}

	private List<String> titles() {
		// Titles in saved order, read from desc, so they reflect only committed changes.
		return desc.headlines.stream().map(hl -> hl.title).collect(Collectors.toList());
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds; on timeout it returns silently and the
	 * following assertion reports the failure.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}
}
