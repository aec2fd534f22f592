package de.evbenia.model.ui.metamodel.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.menu.view.ContextListMenu;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.transactions.CreateNewMMTypeTransaction;
import de.evbenia.model.ui.transactions.DeleteMMTypeTransaction;
import de.evbenia.model.ui.transactions.SwitchMMRelationEndTransaction;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Meta model types are created and deleted through the editor's transactions; the modifier turns
 * what is left on the undo list into changes of the real meta model.
 */
class MetaModelModifierTest {

	private MetaModel mm;
	private MMEditorController controller;

	@BeforeEach
	void setUp() {
		Environment env = new Environment(null);
		RepositoryPersistor pers = new RepositoryPersistor();
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		VariablesManager vMgr = new VariablesManager();
		env.addComponent(pers);
		env.addComponent(mmm);
		env.addComponent(kMgr);
		env.addComponent(hMgr);
		env.addComponent(vMgr);
		pers.initialize(env);
		mmm.initialize(env);
		kMgr.initialize(env);
		hMgr.initialize(env);
		vMgr.initialize(env);
		kMgr.injectForTest(hMgr);
		StartUpManager.getDefault().environment.set(env);
		mm = mmm.getMetaModel();

		controller = new MMEditorController();
		controller.refresh();
		// granted to administrators when the editor opens
		controller.editEnabled.set(true);
	}

	private JobContext context(Object element, String params) {
		JobContext ctx = new JobContext(element);
		ctx.properties.put(IElementManager.class, controller);
		ctx.params = params;
		ctx.queue = true;
		return ctx;
	}

	private static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		FXRunner.setStarted(true);
	}

	private TypeFacade createType(String name) {
		CreateNewMMTypeTransaction.COMMAND.execute(context(null, name));
		return controller.allTypes.get(controller.allTypes.size() - 1);
	}

	@Test
	void typeIsCreatedUndoneRedoneAndDeleted() {
		TypeFacade customer = createType("Customer");
		assertNotNull(customer);

		// undone: nothing is left to implement
		UndoService.getDefault().chainUndo(controller, 1);
		assertTrue(customer.isDeleted());
		assertFalse(controller.analyseMMChanges());

		UndoService.getDefault().chainRedo(controller, 1);
		assertFalse(customer.isDeleted());
		controller.implementChanges(null);
		assertSame(customer.td, mm.getType("Customer"));
		assertFalse(controller.hasUndoTransactions());

		DeleteMMTypeTransaction.COMMAND.execute(context(customer, null));
		controller.implementChanges(null);
		assertNull(mm.getType("Customer"));
	}

	@Test
	void typeCreatedAndDeletedInOneSessionNeverReachesTheMetaModel() {
		TypeFacade order = createType("Order");
		DeleteMMTypeTransaction.COMMAND.execute(context(order, null));

		assertFalse(controller.analyseMMChanges());
		controller.implementChanges(null);
		assertNull(mm.getType("Order"));
	}

	/**
	 * What a barrel does with the mouse: a drag on its top moves the type (two steps make one
	 * move), a drag from its side released on another barrel relates both types.
	 */
	@Test
	void relationAndMoveMadeByTheBarrelAreUndoneAndRedone() {
		TypeFacade order = createType("Order");
		TypeFacade item = createType("Item");
		Point2D start = item.loc.get();
		item.moveLocation(30, 0);
		item.moveLocation(10, -5);
		RelationFacade rel = order.createNewRelation(item);
		assertSame(rel, controller.getRelation(item, order));

		UndoService.getDefault().chainUndo(controller, 2);
		assertTrue(rel.isDeleted());
		assertEquals(start, item.loc.get());

		UndoService.getDefault().chainRedo(controller, 2);
		assertFalse(rel.isDeleted());
		assertEquals(start.add(40, -5), item.loc.get());

		controller.implementChanges(null);
		TypeDefinition itemTd = mm.getType("Item");
		assertEquals(Math.round(start.getX() + 40), itemTd.x);
		assertSame(mm.getType("Order"), itemTd.getPropDef("order").getType());
		assertSame(itemTd, mm.getType("Order").getPropDef("item").getType());
	}

	/** Both ends of a saved relation switched in one session, the reverse end last: each end's new property is on its own type. */
	@Test
	void bothEndsSwitchedInOneSessionKeepEachPropertyOnItsType() {
		TypeFacade order = createType("Order");
		TypeFacade item = createType("Item");
		RelationFacade rel = order.createNewRelation(item);
		controller.implementChanges(null);
		switchEnd(rel, "|0");
		controller.implementChanges(null);
		assertNull(rel.getPd1());

		switchEnd(rel, "|1");
		switchEnd(rel, "reverse|1");
		controller.implementChanges(null);
		assertSame(rel.end1.td, rel.getPd1().getOwner());
		assertSame(rel.end2.td, rel.getPd1().getType());
	}

	private void switchEnd(RelationFacade rel, String params) {
		SwitchMMRelationEndTransaction.FOR_UNIT_TEST = true;
		try {
			SwitchMMRelationEndTransaction.COMMAND.execute(context(rel, params));
		} finally {
			SwitchMMRelationEndTransaction.FOR_UNIT_TEST = false;
		}
	}

	/** A type renamed in the type dialog after a relation to it was made: the relation takes the new name. */
	@Test
	void relationMadeInTheSessionFollowsTheRenameOfItsType() {
		TypeFacade order = createType("Order");
		TypeFacade item = createType("Item");
		order.createNewRelation(item);
		SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(item);
		ctx.prop = item.name;
		ctx.value = "Product";
		ctx.msg = new I18NMessage(TypeChangeEvent.nameChanged, "Product");
		ctx.properties.put(IElementManager.class, controller);
		SetValueJob.COMMAND.execute(ctx);

		controller.implementChanges(null);
		assertSame(mm.getType("Product"), mm.getType("Order").getPropDef("product").getType());
		assertNull(mm.getType("Order").getPropDef("item"));
	}

	/** Renamed to a taken name ("Order_#2") and then again: the relation follows to the last name. */
	@Test
	void relationFollowsARenameThroughATakenName() {
		TypeFacade order = createType("Order");
		TypeFacade item = createType("Item");
		order.createNewRelation(item);
		setValue(item, item.name, "Order", TypeChangeEvent.nameChanged);
		assertEquals("Order_#2", item.name.get());
		setValue(item, item.name, "Gadget", TypeChangeEvent.nameChanged);

		controller.implementChanges(null);
		assertSame(mm.getType("Gadget"), mm.getType("Order").getPropDef("gadget").getType());
	}

	/** Both types of a saved relation renamed in one save: the rules through it from either side take the new names. */
	@Test
	void rulesThroughARelationFollowTheRenameOfBothItsTypes() {
		TypeFacade item = createType("Item");
		TypeFacade widget = createType("Widget");
		item.createNewRelation(widget);
		controller.implementChanges(null);
		ValidationContext ctx = ((VariablesManager) controller.env.getComponent("VariablesManager")).globalContext.validationCtx;
		NavRuleManager itemRule = new NavRuleManager(ctx);
		itemRule.setBaseType(item.td);
		itemRule.setInitialText("widget");
		NavRuleManager widgetRule = new NavRuleManager(ctx);
		widgetRule.setBaseType(widget.td);
		widgetRule.setInitialText("item");

		setValue(item, item.name, "Unit", TypeChangeEvent.nameChanged);
		setValue(widget, widget.name, "Gizmo", TypeChangeEvent.nameChanged);
		controller.implementChanges(null);
		assertEquals("gizmo", itemRule.getText());
		assertEquals("unit", widgetRule.getText());
	}

	/** A property named on the type dialog's new line gets its Default value field (the cell's rule facade). */
	@Test
	void propertyNamedOnTheNewLineGetsItsDefaultValueField() {
		TypeFacade order = createType("Order");
		PropertyFacade price = order.props.getNewElement();
		assertNull(price.getFacadeProperty().get());

		SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(price);
		ctx.prop = price.name;
		ctx.value = "Price";
		ctx.msg = new I18NMessage(PropertyChangeEvent.nameChanged, "Price");
		ctx.properties.put(IElementManager.class, controller);
		SetValueJob.COMMAND.execute(ctx);
		assertNotNull(price.getFacadeProperty().get());
	}

	private void setValue(Object element, ObservableValue<?> field, Object value, II18nMsg event) {
		SetValueJob.SetValueContext<Object> ctx = new SetValueJob.SetValueContext<>(element);
		ctx.prop = field;
		ctx.value = value;
		ctx.msg = new I18NMessage(event, value);
		ctx.properties.put(IElementManager.class, controller);
		SetValueJob.COMMAND.execute(ctx);
	}

	/** A property named on the type dialog's new line with its Default value cell shown, which makes its definition. */
	private PropertyFacade shownProperty(TypeFacade type, String name) {
		PropertyFacade prop = type.props.getNewElement();
		setValue(prop, prop.name, name, PropertyChangeEvent.nameChanged);
		prop.getFacadeProperty();
		return prop;
	}

	/** A property made in the session with type and format keeps its format in the meta model. */
	@Test
	void formatOfAPropertyMadeInTheSessionIsSaved() {
		TypeFacade order = createType("Order");
		PropertyFacade count = order.props.getNewElement();
		setValue(count, count.name, "Count", PropertyChangeEvent.nameChanged);
		setValue(count, count.targetType, BaseTypeFactory.getIntegerType(), PropertyChangeEvent.typeChanged);
		setValue(count, count.format, "#0000", PropertyChangeEvent.defaultFormatChanged);

		controller.implementChanges(null);
		assertEquals("#0000", mm.getType("Order").getPropDef("Count").defltFormat);
	}

	/** A saved property deleted from the type dialog's table (deleteElement): undone, redone, then saved. */
	@Test
	void propertyDeletedIsUndoneAndSaved() {
		TypeFacade order = createType("Order");
		PropertyFacade count = order.props.getNewElement();
		setValue(count, count.name, "Count", PropertyChangeEvent.nameChanged);
		controller.implementChanges(null);
		assertNotNull(mm.getType("Order").getPropDef("Count"));

		DeleteElementJob.COMMAND.execute(context(count, null));
		assertTrue(count.isDeleted());
		UndoService.getDefault().chainUndo(controller, 1);
		assertFalse(count.isDeleted());
		UndoService.getDefault().chainRedo(controller, 1);
		controller.implementChanges(null);
		assertNull(mm.getType("Order").getPropDef("Count"));
	}

	/** A property whose Default value cell was shown, deleted before the save, is not saved. */
	@Test
	void propertyShownAndDeletedBeforeTheSaveIsNotSaved() {
		TypeFacade order = createType("Order");
		PropertyFacade pic = shownProperty(order, "Pic");
		DeleteElementJob.COMMAND.execute(context(pic, null));

		controller.implementChanges(null);
		assertNull(mm.getType("Order").getPropDef("Pic"));
	}

	/** A shown property whose creation is undone leaves its saved type; redone, it is saved. */
	@Test
	void propertyShownWhoseCreationIsUndoneLeavesItsTypeUntilRedone() {
		TypeFacade shop = createType("Shop");
		controller.implementChanges(null);
		shownProperty(shop, "Gone");
		UndoService.getDefault().chainUndo(controller, 1);
		assertNull(mm.getType("Shop").getPropDef("Gone"));

		UndoService.getDefault().chainRedo(controller, 1);
		controller.implementChanges(null);
		assertNotNull(mm.getType("Shop").getPropDef("Gone"));
	}

	/** A shown property discarded with the window ("Apply the meta model changes?": Discard) leaves its type. */
	@Test
	void propertyShownAndDiscardedWithTheWindowLeavesItsType() {
		TypeFacade shop = createType("Shop");
		controller.implementChanges(null);
		shownProperty(shop, "Drop");
		assertTrue(controller.cleanup());
		assertNull(mm.getType("Shop").getPropDef("Drop"));
	}

	/** A type discarded with the window is not made by the next implementation (e.g. at the save). */
	@Test
	void typeDiscardedWithTheWindowIsNotMadeLater() {
		createType("Gone");
		assertTrue(controller.cleanup());
		controller.implementChanges(null);
		assertNull(mm.getType("Gone"));
	}

	/**
	 * The type dialog's property table leaves its new line blank; a property named there shows its
	 * type at once (needs a display).
	 */
	@Test
	void propertyNamedOnTheNewLineShowsItsType() throws Exception {
		startToolkit();
		TypeFacade order = createType("Order");
		PropertyFacade price = order.props.getNewElement();
		TableView<PropertyFacade> table = new TableView<>(new FxListWrapper<>(order.visibleProps));
		TableColumn<PropertyFacade, String> typeColumn = new TableColumn<>();
		table.getColumns().add(typeColumn);
		TableViewSupport.prepareRowFactory(table);
		TableViewSupport.prepareColumnForFixValues(typeColumn, p -> p.targetType, BaseTypeFactory.getBaseTypes(),
				BaseTypeFactory.baseTypeKeys, PropertyChangeEvent.typeChanged);
		Platform.runLater(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(table));
			stage.show();
		});
		assertEquals("", typeText(table, price, ""));

		Platform.runLater(() -> setValue(price, price.name, "Price", PropertyChangeEvent.nameChanged));
		String type = typeColumn.getCellObservableValue(price).getValue();
		assertFalse(type.isEmpty());
		assertEquals(type, typeText(table, price, type));
	}

	/**
	 * Edit → Undo undoes off the FX thread; a shown message naming the renamed type (here its
	 * creation's undo entry) follows the name back without an error (needs a display).
	 */
	@Test
	void undoneRenameUpdatesAShownMessageOfTheType() throws Exception {
		startToolkit();
		TypeFacade order = createType("Order");
		II18nMsg created = controller.getTopTransaction().getMsg();
		Label label = new Label();
		FXRunner.run(() -> {
			label.textProperty().bind(created.text());
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(label)));
			stage.show();
		});
		FXRunner.run(() -> setValue(order, order.name, "Product", TypeChangeEvent.nameChanged));
		assertTrue(labelText(label).contains("Product"));

		List<Throwable> errors = new ArrayList<>();
		Logger.catcher = (t, e) -> errors.add(e);
		UndoService.getDefault().chainUndo(controller, 1);
		Logger.catcher = null;
		assertEquals(List.of(), errors);
		assertEquals("Order", order.name.get());
		assertTrue(labelText(label).contains("Order"));
	}

	/**
	 * The type dialog's Copy cell, opened for editing, lists the labels of no and yes, not false and
	 * true (needs a display).
	 */
	@Test
	void copyCellEditorListsTheLabels() throws Exception {
		startToolkit();
		TypeFacade order = createType("Order");
		PropertyFacade price = order.props.getNewElement();
		setValue(price, price.name, "Price", PropertyChangeEvent.nameChanged);
		TableView<PropertyFacade> table = new TableView<>(new FxListWrapper<>(order.visibleProps));
		TableColumn<PropertyFacade, String> copyColumn = new TableColumn<>();
		table.getColumns().add(copyColumn);
		table.getProperties().put(IElementManager.class, controller);
		table.setEditable(true);
		TableViewSupport.prepareRowFactory(table);
		TableViewSupport.prepareColumnForFixValues(copyColumn, p -> p.copy,
				new II18nMsg[] { I18NKeys.columnCopyNo, I18NKeys.columnCopyYes }, PropertyChangeEvent.copyChanged);
		FXRunner.run(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(table));
			stage.show();
		});
		CompletableFuture<List<String>> labels = new CompletableFuture<>();
		for (int i = 0; i < 50 && !labels.isDone(); i++) {
			Thread.sleep(100);
			Platform.runLater(() -> {
				table.edit(table.getItems().indexOf(price), copyColumn);
				Window.getWindows().stream().filter(w -> w instanceof ContextListMenu).findFirst()
						.ifPresent(m -> labels.complete(((ContextListMenu) m).entries.stream()
								.map(MenuEntry::getLabel).collect(Collectors.toList())));
			});
		}
		assertEquals(List.of(I18NKeys.columnCopyNo.getText(), I18NKeys.columnCopyYes.getText()),
				labels.get(10, TimeUnit.SECONDS));
	}

	/** The text of a label, read on the FX thread after what is queued there has run. */
	private static String labelText(Label label) throws Exception {
		CompletableFuture<String> text = new CompletableFuture<>();
		Platform.runLater(() -> text.complete(label.getText()));
		return text.get(10, TimeUnit.SECONDS);
	}

	/** The text of the type cell of a property's row, after waiting up to 5 s for the expected one. */
	private static String typeText(TableView<PropertyFacade> table, PropertyFacade prop, String expected) throws Exception {
		String text = null;
		for (int i = 0; i < 50 && !expected.equals(text); i++) {
			Thread.sleep(100);
			CompletableFuture<String> cellText = new CompletableFuture<>();
			Platform.runLater(() -> {
				for (Node node : table.lookupAll(".table-cell"))
					if (((TableCell<?, ?>) node).getTableRow().getItem() == prop)
						cellText.complete(((TableCell<?, ?>) node).getText());
				cellText.complete(null);
			});
			text = cellText.get(10, TimeUnit.SECONDS);
		}
		return text;
	}
}
