/*
 * Builds report descriptions in memory, opens each in a ReportView through a
 * TableDescriptionAdapter and a FormDataConnector, and checks the figures that the view's display
 * and designer panes create. Some forms are first written to XML and read back with
 * ReportDescriptionMemento, so the view works on the loaded copy. setUp builds one Environment of
 * managers that all tests share, so each test adds its own meta model type under its own name.
 * Figure work runs on the JavaFX thread through onFx, and find searches the figure tree for the
 * first figure of a class.
 */
package de.evbenia.forms.ui.view.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.figures.FeedbackImageFigure;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.labeled.LabeledTextFigure;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.config.control.FormRulesUpdater;
import de.evbenia.forms.ui.config.view.ReportDesignerPane;
import de.evbenia.forms.ui.view.control.FormDataConnector;
import de.evbenia.forms.ui.view.control.TableDescriptionAdapter;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.history.entities.ChangeRecordChanges;
import de.evbenia.model.history.process.ChangeRecordUpdater;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.views.forms.old.entities.GridCellDescription;
import de.evbenia.views.forms.old.entities.GridColumnDescription;
import de.evbenia.views.forms.old.entities.GridDescription;
import de.evbenia.views.forms.old.entities.GridLineDescription;
import de.evbenia.views.forms.old.entities.LabelDescription;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.old.entities.ReportDescriptionMemento;
import de.evbenia.views.forms.old.entities.RuledLabelDescription;
import de.evbenia.views.forms.old.entities.SectionDescription;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A form with a label and a grid is saved in the repository's format, loaded back and shown in the
 * report view's display.
 */
public class ReportDisplayTest {

	/**
	 * Set once in setUp and then shared by every test and helper; openView reads
	 * varMgr.globalContext, so setUp must have run first.
	 */
	private static VariablesManager varMgr;
	private static MetaModelManager mmm;
	private static ModelKernelManager kMgr;
	private static ModelHistoryManager hMgr;

	@BeforeAll
	static void setUp() {
		// onFx depends on Platform.runLater, which only works once the JavaFX toolkit is running.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		FXRunner.setStarted(true);
		Environment env = new Environment(null);
		mmm = new MetaModelManager();
		kMgr = new ModelKernelManager();
		hMgr = new ModelHistoryManager();
		varMgr = new VariablesManager();
		// Every component is added to the environment before any is initialized, so each
		// initialize call runs with the full set already registered.
		List<IApplicationComponent> components = List.of(mmm, kMgr, hMgr, new ElementEditingManager(),
				new ViewDescriptionsManager(), varMgr, new FormDescriptionsManager());
		for (IApplicationComponent c : components)
			env.addComponent(c);
		for (IApplicationComponent c : components)
			c.initialize(env);
		kMgr.injectForTest(hMgr);
		// Makes this environment the one that StartUpManager.getDefault().getEnv() returns, which
		// later tests use to look up the forms and views managers by name.
		StartUpManager.getDefault().environment.set(env);
	}

	@Test
	void savedFormIsShownWithItsLabelAndGrid() throws Exception {
		ReportDescription form = new ReportDescription();
		form.setName("Customers");
		form.format = ReportDescription.PORTRAIT;
		form.setBounds(new Rectangle(0, 0, 761, 1077));
		LabelDescription label = new LabelDescription();
		label.id = 1;
		label.setBounds(new Rectangle(30, 40, 120, 16));
		label.text = "Customer";
		label.height = 10;
		form.labels.add(label);
		GridDescription grid = new GridDescription();
		grid.id = 2;
		grid.setBounds(new Rectangle(30, 100, 200, 60));
		// The two columns of width 100 add up to the grid's width of 200, and the single line of
		// height 60 fills its height of 60.
		for (int i = 0; i < 2; i++) {
			GridColumnDescription column = new GridColumnDescription();
			column.width = 100;
			grid.columns.add(column);
		}
		GridLineDescription line = new GridLineDescription();
		line.height = 60;
		line.path = "";
		line.cells.add(new GridCellDescription());
		line.cells.add(new GridCellDescription());
		grid.lines.add(line);
		form.grids.add(grid);

		// The form is marshalled to XML and loaded back, so the display is built from what the
		// memento reads rather than from the objects built above.
		String xml = new ReportDescriptionMemento(null).marshal(form);
		ReportDescription saved = new ReportDescriptionMemento(null).loadAndInstantiate(new StringReader(xml));
		// The loaded copy is marked LOADED, the same state ruledLabelReport gives the forms it
		// builds.
		saved.state = IViewDescription.LOADED;

		// Opening, refreshing and returning the content all happen in one task on the JavaFX
		// thread, so the figures exist before the test queries them.
		FormDisplayContentPane content = onFx(() -> {
			ReportDisplayPane display = openReport(saved);
			display.refresh(true);
			return display.content;
		});

		LabelDisplayFigure labelFigure = onFx(() -> find(content, LabelDisplayFigure.class));
		assertNotNull(labelFigure);
		// The display figure keeps the description's position and size exactly: 30,40 and 120 by
		// 16.
		assertEquals(new Rectangle(30, 40, 120, 16), labelFigure.bounds);
		assertEquals("Customer", find(labelFigure, Label.class).getText());
		GridDisplayFigure gridFigure = onFx(() -> find(content, GridDisplayFigure.class));
		assertNotNull(gridFigure);
		assertEquals(new Rectangle(30, 100, 200, 60), gridFigure.bounds);
	}

	@Test
	void ruledLabelShowsThePropertyOfTheElementOfItsPage() throws Exception {
		TypeDefinition customer = new TypeDefinition();
		customer.setName("Customer");
		mmm.getMetaModel().addType(customer);
		PropertyDefinition name = new PropertyDefinition(customer, "name", BaseTypeFactory.getStringType());
		// Called after the type and its property are defined and before any element of the type is
		// created.
		mmm.assignIds();
		// Element creation is bracketed by a create transaction, and the commit closes it; every
		// test that needs elements follows this order.
		hMgr.startCreateTransaction(true);
		TypedElement smith = kMgr.getTypeManager(customer).newElement();
		PropertyHandler.setOrRelate(smith, name, new StringElement("Smith"), null, true, false);
		hMgr.commitTransaction();

		// one page per customer, showing the customer's name
		ReportDescription form = ruledLabelReport("Customer pages", "Customer", "name");
		// the administrator may see every path
		AccessControlObservables.setCurrentRole(AccessControlObservables.ADMINISTRATOR);

		FormDisplayContentPane content = onFx(() -> {
			ReportDisplayPane display = openReport(form);
			display.refresh(true);
			return display.content;
		});

		RuledLabelDisplayFigure fieldFigure = onFx(() -> find(content, RuledLabelDisplayFigure.class));
		assertNotNull(fieldFigure);
		// Only one Customer element exists, so the single page shows its name.
		assertEquals("Smith", find(fieldFigure, Label.class).getText());
	}

	@Test
	void baseTypeTypedInTheDesignerShowsTheValuesOfItsElements() throws Exception {
		TypeDefinition product = new TypeDefinition();
		product.setName("Product");
		mmm.getMetaModel().addType(product);
		PropertyDefinition title = new PropertyDefinition(product, "title", BaseTypeFactory.getStringType());
		mmm.assignIds();
		hMgr.startCreateTransaction(true);
		// Two elements give two pages, and which page comes first is not fixed, so the assertion
		// below accepts either value.
		for (String value : List.of("Pen", "Ink")) {
			TypedElement element = kMgr.getTypeManager(product).newElement();
			PropertyHandler.setOrRelate(element, title, new StringElement(value), null, true, false);
		}
		hMgr.commitTransaction();

		// a new report with a rule label but no base type yet
		ReportDescription form = ruledLabelReport("Products", null, "title");
		AccessControlObservables.setCurrentRole(AccessControlObservables.ADMINISTRATOR);

		FormDisplayContentPane content = onFx(() -> {
			ReportView view = openView(form);
			// showConfig(true, ...) brings up the designer; showConfig(false, ...) later returns
			// to the display, which then uses the base type typed into the designer.
			view.showConfig(true, false);
			ReportDesignerPane designer = find(view.getRootPane().root, ReportDesignerPane.class);
			// the base type is typed into the designer's field and taken with Return
			LabeledTextFigure baseType = find(designer, LabeledTextFigure.class);
			baseType.text.setText("Product");
			baseType.text.apply();
			view.showConfig(false, false);
			ReportDisplayPane display = find(view.getRootPane().root, ReportDisplayPane.class);
			display.refresh(true);
			return display.content;
		});

		RuledLabelDisplayFigure fieldFigure = onFx(() -> find(content, RuledLabelDisplayFigure.class));
		assertNotNull(fieldFigure);
		// Before the commit the form's path is still null, as ruledLabelReport left it.
		assertTrue(Set.of("Pen", "Ink").contains(find(fieldFigure, Label.class).getText()));
		// saving writes the base type as the report's path
		((FormDescriptionsManager) StartUpManager.getDefault().getEnv().getComponent("FormsManager")).commitDirtyElements();
		assertEquals("Product", form.path);
	}

	@Test
	void reportOpenedAgainShowsWhatItsDesignerChanged() throws Exception {
		TypeDefinition note = new TypeDefinition();
		note.setName("Note");
		mmm.getMetaModel().addType(note);
		PropertyDefinition text = new PropertyDefinition(note, "text", BaseTypeFactory.getStringType());
		mmm.assignIds();
		hMgr.startCreateTransaction(true);
		PropertyHandler.setOrRelate(kMgr.getTypeManager(note).newElement(), text, new StringElement("Memo"), null, true, false);
		hMgr.commitTransaction();
		ReportDescription form = ruledLabelReport("Notes", null, "text");
		AccessControlObservables.setCurrentRole(AccessControlObservables.ADMINISTRATOR);

		FormDisplayContentPane content = onFx(() -> {
			// the report is designed in its first view and closed there, keeping the changes
			TableDescriptionAdapter adapter = newAdapter(form);
			ReportView first = openView(adapter);
			first.showConfig(true, false);
			LabeledTextFigure baseType = find(find(first.getRootPane().root, ReportDesignerPane.class), LabeledTextFigure.class);
			baseType.text.setText("Note");
			baseType.text.apply();
			// The first view is closed before the second opens; the label showing "Memo" shows
			// that the base type "Note" outlived the close.
			first.closed();
			// opened again from the explorer, which hands the new view the explorer's controller
			ReportDisplayPane display = find(openView(adapter).getRootPane().root, ReportDisplayPane.class);
			display.refresh(true);
			return display.content;
		});

		RuledLabelDisplayFigure fieldFigure = onFx(() -> find(content, RuledLabelDisplayFigure.class));
		assertNotNull(fieldFigure);
		assertEquals("Memo", find(fieldFigure, Label.class).getText());
	}

	@Test
	void openReportWhoseTypeHadNoElementsShowsAndPagesOnAsTheyAreCreated() throws Exception {
		TypeDefinition guest = new TypeDefinition();
		guest.setName("Guest");
		mmm.getMetaModel().addType(guest);
		PropertyDefinition name = new PropertyDefinition(guest, "name", BaseTypeFactory.getStringType());
		mmm.assignIds();
		AccessControlObservables.setCurrentRole(AccessControlObservables.ADMINISTRATOR);
		// opened and shown again after its designer while the type has no elements: no page
		ReportDisplayPane display = onFx(() -> {
			ReportDisplayPane pane = openReport(ruledLabelReport("Guests", "Guest", "name"));
			pane.refresh(true);
			pane.view.showConfig(true, false);
			pane.view.showConfig(false, false);
			return pane;
		});
		LabeledTextFigure pageNo = find(display, LabeledTextFigure.class);
		// With no Guest element there is no page, so the page number field is hidden.
		assertFalse(pageNo.isShowing());
		FeedbackImageFigure next = find(display, FeedbackImageFigure.class);
		Label field = find(find(display, RuledLabelDisplayFigure.class), Label.class);

		// each commit refreshes the pages on a pool thread, the headline before the content
		createGuest(guest, name, "Dan");
		// Polls up to 100 times at 50 ms, at most 5 seconds, and stops early once the field shows
		// "Dan"; the assertion after it fails if the refresh never arrived.
		for (int i = 0; i < 100 && !"Dan".equals(field.getText()); i++)
			Thread.sleep(50);
		assertEquals("Dan", field.getText());
		assertTrue(pageNo.isShowing());
		assertEquals("1", pageNo.getText());
		// A single element gives a single page, so there is no next page and the button stays
		// disabled.
		assertFalse(next.isEnabled());
		// a second element gives a second page, which the next page button leads on to
		createGuest(guest, name, "Eve");
		// Waits up to 5 seconds for the second element's page to enable the next page button.
		for (int i = 0; i < 100 && !next.isEnabled(); i++)
			Thread.sleep(50);
		assertEquals(2, display.getPageCount());
		assertTrue(next.isEnabled());
	}

	@Test
	void closedReportIsNoLongerRefreshedByCommitsOrLoadedChangeRecords() throws Exception {
		TypeDefinition visitor = new TypeDefinition();
		visitor.setName("Visitor");
		mmm.getMetaModel().addType(visitor);
		PropertyDefinition name = new PropertyDefinition(visitor, "name", BaseTypeFactory.getStringType());
		mmm.assignIds();
		AccessControlObservables.setCurrentRole(AccessControlObservables.ADMINISTRATOR);
		ReportDisplayPane closed = onFx(() -> {
			ReportDisplayPane pane = openReport(ruledLabelReport("Visitors", "Visitor", "name"));
			// This view is closed before any change happens; everything below checks that it no
			// longer reacts.
			pane.view.closed();
			return pane;
		});
		// a report still open hears the same changes
		ReportDisplayPane open = onFx(() -> openReport(ruledLabelReport("Visitor list", "Visitor", "name")));
		AtomicInteger closedRefreshes = new AtomicInteger();
		// The open report must hear two MODIFIED events, one for the commit of the new visitor and
		// one for the loaded change records.
		CountDownLatch openRefreshes = new CountDownLatch(2);
		// Listens for the MODIFIED event of each pane's mgr, counting for the closed report and
		// counting down for the open one; SAME_THREAD handles each event on the thread that sends
		// it.
		Notifier.addListener(new Listener(this, closed.mgr.MODIFIED, Listener.SAME_THREAD) {
			public void handleEvent(Notifier.Notification event) {
				closedRefreshes.incrementAndGet();
			}
		});
		Notifier.addListener(new Listener(this, open.mgr.MODIFIED, Listener.SAME_THREAD) {
			public void handleEvent(Notifier.Notification event) {
				openRefreshes.countDown();
			}
		});

		createGuest(visitor, name, "Ann");
		// Sends a change-records-loaded event with an empty change set, the second trigger
		// alongside the commit.
		Notifier.notify(ChangeRecordUpdater.CHANGE_RECORD_LOADED, new ChangeRecordChanges());

		// Fails if the open report has not refreshed twice within 10 seconds.
		assertTrue(openRefreshes.await(10, TimeUnit.SECONDS));
		// After the open report has refreshed, waits up to another second (20 polls of 50 ms) so
		// that a late refresh of the closed report would still be counted.
		for (int i = 0; i < 20 && closedRefreshes.get() == 0; i++)
			Thread.sleep(50);
		assertEquals(0, closedRefreshes.get());
	}

	/**
	 * Creates one element of the given type with the given string property in a transaction of its
	 * own; the test over Visitor uses it too.
	 */
	private static void createGuest(TypeDefinition guest, PropertyDefinition name, String value) throws Exception {
		hMgr.startCreateTransaction(true);
		PropertyHandler.setOrRelate(kMgr.getTypeManager(guest).newElement(), name, new StringElement(value), null, true, false);
		hMgr.commitTransaction();
	}

	@Test
	void ruledLabelInAGridCellShowsTheValuesOfTheElements() throws Exception {
		TypeDefinition item = new TypeDefinition();
		item.setName("Item");
		mmm.getMetaModel().addType(item);
		PropertyDefinition label = new PropertyDefinition(item, "label", BaseTypeFactory.getStringType());
		mmm.assignIds();
		hMgr.startCreateTransaction(true);
		for (String value : List.of("Bolt", "Nut")) {
			TypedElement element = kMgr.getTypeManager(item).newElement();
			PropertyHandler.setOrRelate(element, label, new StringElement(value), null, true, false);
		}
		hMgr.commitTransaction();

		// a report over the items with a rule label placed in the cell of a grid
		ReportDescription form = new ReportDescription();
		form.setName("Items");
		form.format = ReportDescription.PORTRAIT;
		form.setBounds(new Rectangle(0, 0, 761, 1077));
		form.path = "Item";
		RuledLabelDescription field = new RuledLabelDescription();
		field.id = 1;
		field.setBounds(new Rectangle(34, 104, 92, 16));
		field.path = "label";
		form.rlabels.add(field);
		GridDescription grid = new GridDescription();
		grid.id = 2;
		grid.setBounds(new Rectangle(30, 100, 100, 60));
		GridColumnDescription column = new GridColumnDescription();
		column.width = 100;
		grid.columns.add(column);
		// the label's cell above an empty one
		for (int widgetId : new int[] { 1, 0 }) {
			GridLineDescription line = new GridLineDescription();
			// Two lines of height 30 make up the grid's height of 60; the label at 34,104 lies
			// inside the grid at 30,100.
			line.height = 30;
			line.path = "";
			GridCellDescription cell = new GridCellDescription();
			cell.widgetID = widgetId;
			line.cells.add(cell);
			grid.lines.add(line);
		}
		form.grids.add(grid);

		String xml = new ReportDescriptionMemento(null).marshal(form);
		ReportDescription saved = new ReportDescriptionMemento(null).loadAndInstantiate(new StringReader(xml));
		saved.state = IViewDescription.LOADED;
		// The protector is set on the loaded copy, the object that is actually shown.
		saved.setProtector(new OpenProtector());
		AccessControlObservables.setCurrentRole(AccessControlObservables.ADMINISTRATOR);

		FormDisplayContentPane content = onFx(() -> {
			ReportDisplayPane display = openReport(saved);
			display.refresh(true);
			// Validates the content so the grid lays out its cells and the label's bounds are set
			// before its width is checked.
			display.content.validate();
			return display.content;
		});

		GridDisplayFigure gridFigure = onFx(() -> find(content, GridDisplayFigure.class));
		assertNotNull(gridFigure);
		// The label is searched for inside the grid figure, so finding it there shows it was
		// placed in the cell rather than at the top level.
		RuledLabelDisplayFigure fieldFigure = find(gridFigure, RuledLabelDisplayFigure.class);
		assertNotNull(fieldFigure);
		assertTrue(Set.of("Bolt", "Nut").contains(find(fieldFigure, Label.class).getText()));
		// the empty cell below leaves the column its width
		assertTrue(fieldFigure.bounds.width > 0);
	}

	@Test
	void deletedSubSectionLeavesTheLabelBelowItShown() throws Exception {
		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		PropertyDefinition no = new PropertyDefinition(order, "no", BaseTypeFactory.getStringType());
		mmm.assignIds();
		hMgr.startCreateTransaction(true);
		PropertyHandler.setOrRelate(kMgr.getTypeManager(order).newElement(), no, new StringElement("A1"), null, true, false);
		hMgr.commitTransaction();

		// a page per order with a sub-section listing its number, and a label below the sub-section
		ReportDescription form = ruledLabelReport("Orders", "Order", "no");
		SectionDescription numbers = new SectionDescription();
		numbers.id = 2;
		// The sub-section spans y 80 to 120, and the label at y 200 lies below it.
		numbers.setBounds(new Rectangle(30, 80, 300, 40));
		numbers.path = "no";
		form.sections.add(numbers);
		LabelDescription label = new LabelDescription();
		label.id = 3;
		label.setBounds(new Rectangle(30, 200, 120, 16));
		label.text = "Total";
		form.labels.add(label);
		AccessControlObservables.setCurrentRole(AccessControlObservables.ADMINISTRATOR);

		FormDisplayContentPane content = onFx(() -> {
			ReportDisplayPane display = openReport(form);
			display.refresh(true);
			// An assertion failing inside onFx completes the future exceptionally, so the test
			// fails through result.get.
			assertNotNull(find(display.content, SectionDisplayFigure.class));
			// the sub-section is deleted in the designer, and the display shown again
			display.view.connector.controller.rootFacade.sections.get(0).setHidden(true);
			display.refresh(false);
			return display.content;
		});

		assertNull(find(content, SectionDisplayFigure.class));
		// The label keeps its described place at 30,200, 120 by 16, after the section above it is
		// gone.
		assertEquals(new Rectangle(30, 200, 120, 16), find(content, LabelDisplayFigure.class).bounds);
	}

	@Test
	void openReportShowsTheLanguageSwitchedToAfterAGarbageCollection() throws Exception {
		// Both message tables get the page label text directly, so the result does not depend on
		// the resource files.
		I18NMessages.messages_en.setProperty("ReportDisplayPane.page.Label", "Page");
		I18NMessages.messages_de.setProperty("ReportDisplayPane.page.Label", "Seite");
		I18NMessages.setLanguage("en");
		Label page = onFx(() -> find(openReport(ruledLabelReport("Pages", null, "name")), LabeledTextFigure.class).label);
		assertEquals("Page", page.getText());

		// The collection runs before the language switch, so the label must still follow the
		// language after a GC for the German text to appear.
		System.gc();
		I18NMessages.setLanguage("de");
		assertEquals("Seite", page.getText());
	}

	@Test
	void renamedReportRetitlesItsView() throws Exception {
		ReportDescription form = new ReportDescription();
		form.setName("New report");
		form.format = ReportDescription.PORTRAIT;
		form.setBounds(new Rectangle(0, 0, 761, 1077));
		ReportView view = onFx(() -> openView(form));

		// the explorer's name cell edits the description's name property
		onFx(() -> {
			// Renamed on the JavaFX thread, the thread on which the explorer's name cell would
			// make the change.
			form.getNameProperty().set("Customer sheet");
			return null;
		});
		assertEquals("Customer sheet", view.getTitleProperty().get());
	}

	@Test
	void renamedTypeAndPropertyAreWrittenIntoTheReport() throws Exception {
		TypeDefinition contact = new TypeDefinition();
		contact.setName("Contact");
		mmm.getMetaModel().addType(contact);
		PropertyDefinition phone = new PropertyDefinition(contact, "phone", BaseTypeFactory.getStringType());
		mmm.assignIds();
		ReportDescription form = ruledLabelReport("Contacts", "Contact", "phone");
		RuledLabelDescription field = form.rlabels.get(0);
		Environment env = StartUpManager.getDefault().getEnv();
		((ViewDescriptionsManager) env.getComponent("ViewsManager")).allViews.add(form);

		// a first meta model change has the rules updater read the reports
		FormRulesUpdater updater = new FormRulesUpdater(env);
		// The first call reads the report before its label exists; the second call below picks up
		// the label added after the first.
		updater.initializeAllFormDescriptions();
		// the report's designer saves a label
		LabelDescription label = new LabelDescription();
		label.id = 2;
		label.setBounds(new Rectangle(30, 80, 120, 16));
		label.text = "Phone";
		form.labels.add(label);
		// the next change renames the type and the property; the meta model editor has every rule
		// take its new path before the reports are asked (MetaModelModifier)
		updater.initializeAllFormDescriptions();
		contact.setName("Client");
		phone.setName("mobile");
		// The validation context updates its paths to the new names before the report's controller
		// is asked, the order the preceding comment describes.
		varMgr.globalContext.validationCtx.updatePaths();

		// updatePaths(true) returns true here because paths changed: the form's "Contact" becomes
		// "Client" and the field's "phone" becomes "mobile".
		assertTrue(updater.getController(form).updatePaths(true));
		assertEquals("Client", form.path);
		assertEquals("mobile", field.path);
		// The label saved between the two calls is still the report's only label after the paths
		// are rewritten.
		assertEquals(List.of(label), form.labels);
	}

	/**
	 * Stands in for the access control of the admin part, which protects every view.
	 */
	/** A protector that allows everything; the other tests of this part use it too. */
	public static class OpenProtector implements IViewProtector {
		/**
		 * Each protector has its own personal property; the methods below allow reading, editing
		 * and deleting, and the listener methods register nothing, so no change is ever reported.
		 */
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

	/**
	 * A saved report over the base type path (none for null) with one rule label showing the
	 * field path.
	 */
	private static ReportDescription ruledLabelReport(String name, String path, String fieldPath) {
		ReportDescription form = new ReportDescription();
		form.setName(name);
		// Marked LOADED without an XML round trip, unlike the forms the memento loads.
		form.state = IViewDescription.LOADED;
		form.format = ReportDescription.PORTRAIT;
		form.setBounds(new Rectangle(0, 0, 761, 1077));
		// A null path gives a report with no base type, which the designer tests then fill in.
		form.path = path;
		RuledLabelDescription field = new RuledLabelDescription();
		field.id = 1;
		field.setBounds(new Rectangle(30, 40, 200, 16));
		field.path = fieldPath;
		form.rlabels.add(field);
		form.setProtector(new OpenProtector());
		return form;
	}

	/**
	 * Opens the form's view as the report view handler does; it starts with the display.
	 */
	private static ReportDisplayPane openReport(ReportDescription desc) {
		ReportView view = openView(desc);
		// Called only inside onFx tasks, so a failed assertNotNull reaches the test through the
		// future.
		ReportDisplayPane display = find(view.getRootPane().root, ReportDisplayPane.class);
		assertNotNull(display);
		return display;
	}

	private static ReportView openView(ReportDescription desc) {
		return openView(newAdapter(desc));
	}

	/**
	 * Kept apart from openView so that one adapter, and with it one FormController, can back more
	 * than one view.
	 */
	private static TableDescriptionAdapter newAdapter(ReportDescription desc) {
		TableDescriptionAdapter adapter = new TableDescriptionAdapter(new FormController(desc));
		adapter.initialize(varMgr.globalContext.validationCtx);
		return adapter;
	}

	private static ReportView openView(TableDescriptionAdapter adapter) {
		// The view's context is built on the global context and the adapter's own context.
		EvaluationContext viewCtx = new EvaluationContext(varMgr.globalContext, adapter.ctx);
		ReportView view = new ReportView();
		FormDataConnector connector = new FormDataConnector(adapter);
		connector.initialize(viewCtx, null);
		view.initialize(connector);
		// Gives the root pane a fixed size, lays it out and validates its figures, so bounds are
		// set before callers read them.
		view.getRootPane().resize(1200, 900);
		view.getRootPane().layout();
		view.getRootPane().root.validate();
		return view;
	}

	/**
	 * Returns the first match in depth-first order, or null when no figure of the class is below
	 * the parent; the parent itself is not checked.
	 */
	private static <F> F find(Figure parent, Class<F> type) {
		List<F> all = findAll(parent, type, new ArrayList<>());
		return all.isEmpty() ? null : all.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <F> List<F> findAll(Figure parent, Class<F> type, List<F> found) {
		for (Figure child : parent.children) {
			if (type.isInstance(child))
				found.add((F) child);
			findAll(child, type, found);
		}
		return found;
	}

	/**
	 * Runs the task on the JavaFX thread and waits up to 30 seconds for its result; a failure,
	 * assertion errors included, comes back wrapped in an ExecutionException. It must not be
	 * called on the JavaFX thread itself, which would wait on a task that thread has to run.
	 */
	private static <T> T onFx(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}
}
