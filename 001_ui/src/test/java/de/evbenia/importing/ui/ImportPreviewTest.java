package de.evbenia.importing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.access.process.SessionManager;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.preview.adaptjobs.AssignToJob;
import de.evbenia.importing.ui.preview.adaptjobs.IgnoreLineJob;
import de.evbenia.importing.ui.preview.adaptjobs.NoNewRelationJob;
import de.evbenia.importing.ui.preview.adaptjobs.ResetToImportedJob;
import de.evbenia.importing.ui.preview.adaptjobs.ResetToOriginalJob;
import de.evbenia.importing.ui.preview.adaptjobs.UnassignJob;
import de.evbenia.importing.ui.preview.view.DataMergerPreView;
import de.evbenia.importing.ui.preview.view.PreviewAdaptationDialog;
import de.evbenia.importing.ui.transactions.ChangeMergeCriterionJob;
import de.evbenia.importing.ui.transactions.SwitchFirstRowHeadingJob;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Repository;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Pane;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import preview: an .xlsx file read by the controller's own loader, and the jobs of the
 * adaptation dialog run on a preview line, the way a click on a cell opens the dialog. Needs a
 * display (Xvfb).
 */
class ImportPreviewTest {

	@TempDir
	Path dir;

	private ModelKernelManager kMgr;
	private ModelHistoryManager hMgr;
	private TypeDefinition order;
	private PropertyDefinition name;
	private PropertyDefinition city;
	private ImportController controller;

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try {
				if (condition.getAsBoolean()) return;
			} catch (ConcurrentModificationException stillBinding) {
				// the preview's lines are bound on the FX thread while the condition reads them
			}
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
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
		return result.get(1, TimeUnit.MINUTES);
	}

	@BeforeEach
	void setUp() {
		FXRunner.forUnitTests = true;
		Repository repository = new Repository(null, true);
		repository.setLocation(dir.resolve("Sales.jcmr").toString().replace('\\', '/'));
		Environment env = new Environment(repository);
		StartUpManager.getDefault().environment.set(env);
		MetaModelManager mmm = new MetaModelManager();
		kMgr = new ModelKernelManager();
		hMgr = new ModelHistoryManager();
		ElementEditingManager editor = new ElementEditingManager();
		VariablesManager varMgr = new VariablesManager();
		ModelApplicationComponent modelUi = new ModelApplicationComponent();
		AccessControlManager acm = new AccessControlManager();
		CurrentUserManager cum = CurrentUserManager.getDefault();
		for (var c : List.of(mmm, kMgr, hMgr, editor, varMgr, modelUi, acm, cum)) env.addComponent(c);
		mmm.initialize(env);
		kMgr.initialize(env);
		hMgr.initialize(env);
		editor.initialize(env);
		varMgr.initialize(env);
		modelUi.initialize(env);
		acm.initialize(env);
		cum.initialize(env);
		kMgr.injectForTest(hMgr);
		User anna = acm.getStore().findOrCreateUser("anna");
		acm.getStore().relateUserAndRole(acm.getAdminRole(), anna);
		cum.setCurrentUser(anna);
		cum.setCurrentRole(acm.getAdminRole());

		order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		name = new PropertyDefinition(order, "name", BaseTypeFactory.getStringType());
		city = new PropertyDefinition(order, "city", BaseTypeFactory.getStringType());
		mmm.assignIds();
		mmm.isNew = false;
		controller = new ImportController(env);
	}

	private List<String> column(int index) {
		return controller.root.getChildren().stream()
				.map(line -> line.getValue().getCell(controller.columns.get(index).mapping).getText())
				.collect(Collectors.toList());
	}

	@Test
	void xlsxFileIsLoadedIntoThePreview() throws Exception {
		controller.initialize();
		Path file = dir.resolve("orders.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file.toFile())) {
			Sheet sheet = wb.createSheet("orders");
			String[][] rows = { { "name", "city" }, { "A-1", "Kiel" }, { "B-2", "Bonn" }, { "C-3", "Jena" } };
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue(rows[i][0]);
				row.createCell(1).setCellValue(rows[i][1]);
			}
			wb.write(out);
		}

		controller.setFileToImport(file.toFile());
		waitFor(() -> controller.root.getChildren().size() == 4 && !controller.isLoading());

		assertEquals(List.of("name", "A-1", "B-2", "C-3"), column(0));
		assertEquals(List.of("city", "Kiel", "Bonn", "Jena"), column(1));
	}

	@Test
	void anotherFileInTheSamePreviewKeepsTheHeadingRow() throws Exception {
		controller.initialize();
		controller.typeMappings.get(0).setType(order);
		Path first = dir.resolve("first.txt");
		Path second = dir.resolve("second.txt");
		Files.writeString(first, "name\tcity\nA-1\tKiel\n");
		Files.writeString(second, "name\tcity\nB-2\tBonn\nC-3\tJena\n");
		controller.setFileToImport(first.toFile());
		waitFor(() -> controller.root.getChildren().size() == 2 && !controller.isLoading());
		// the headings box ticked, as its control runs the switch
		controller.firstRowHasHeadings.set(true);
		JobContext ctx = new JobContext(null);
		ctx.properties.put(ImportController.class, controller);
		SwitchFirstRowHeadingJob.COMMAND.execute(ctx);
		waitFor(() -> controller.root.getChildren().size() == 1);

		// the user confirms that the preview is replaced
		ChangeListener<Message> yes = (o, was, msg) -> { if (msg != null) { msg.userDecision = true; msg.eaten = true; } };
		Logger.message.addListener(yes);
		try {
			controller.setFileToImport(second.toFile());
			waitFor(() -> column(0).equals(List.of("B-2", "C-3")) && !controller.isLoading());
		} finally {
			Logger.message.removeListener(yes);
		}
		assertTrue(controller.firstRowHasHeadings.get());
	}

	@Test
	void aChosenSchemeKeepsTheHeadingRowOfTheSavedOne() throws Exception {
		controller.initialize();
		controller.typeMappings.get(0).setType(order);
		Path file = dir.resolve("orders.txt");
		Files.writeString(file, "name\tcity\nA-1\tKiel\nB-2\tBonn\n");
		// the headings box ticked before the file is chosen, then Save scheme
		controller.firstRowHasHeadings.set(true);
		controller.setFileToImport(file.toFile());
		waitFor(() -> controller.root.getChildren().size() == 2 && committed(1));
		Path scheme = dir.resolve("orders.importScheme");
		controller.saveScheme(scheme.toFile());

		// a new preview: Choose scheme (what its job runs), then the file
		controller = new ImportController(StartUpManager.getDefault().getEnv());
		controller.initialize();
		controller.setSchemeAndLoad(new ImportScheme(scheme.toFile()));
		controller.setFileToImport(file.toFile());
		waitFor(() -> controller.root.getChildren().size() == 2 && !controller.isLoading());
		assertEquals(List.of("A-1", "B-2"), column(0));
	}

	@Test
	void adaptJobsChangeAPreviewLine() throws Exception {
		hMgr.startCreateTransaction(false);
		TypedElement existing = kMgr.getTypeManager(order).newElement();
		PropertyHandler.setOrRelate(existing, name, new StringElement("A-1"), null, true, false);
		PropertyHandler.setOrRelate(existing, city, new StringElement("Bonn"), null, true, false);

		ContributionManager.getDefault().collectContributions();
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// The view initializes its controller, as when Data → Import data opens it.
		DataMergerPreView view = onFx(() -> new DataMergerPreView(controller));
		GeneralUIObservables.activeArea.set(view);
		loadOrders("A-1\tKiel\nB-2\tJena\n");
		PropertyMappingFacade nameColumn = controller.typeMappings.get(0).container.mappings.get(0);
		PropertyMappingFacade cityColumn = controller.typeMappings.get(0).container.mappings.get(1);
		// one mapping at a time, as they are typed
		nameColumn.getRuleManager().applyText("name");
		waitFor(() -> Boolean.TRUE.equals(nameColumn.isChampion()));
		cityColumn.getRuleManager().applyText("city");
		waitFor(() -> cityColumn.pm.getPath() != null);
		// The line is merged with the existing order by its name.
		Pane label = new Pane();
		label.getProperties().put(PropertyMappingFacade.class, nameColumn);
		JobContext criterion = new JobContext(null);
		criterion.anchor = label;
		ChangeMergeCriterionJob.COMMAND.execute(criterion);

		LineWrapper line = controller.root.getChildren().get(0).getValue();
		CellWrapper nameCell = line.getCell(controller.columns.get(0).mapping);
		CellWrapper cityCell = line.getCell(controller.columns.get(1).mapping);
		waitFor(() -> nameCell.getElementWrapper() != null && nameCell.getElementWrapper().getElement() == existing);

		// the preview table as the view shows it, one column per column mapping
		TreeTableView<LineWrapper> table = new TreeTableView<>(controller.root);
		table.setShowRoot(false);
		table.getSelectionModel().setCellSelectionEnabled(true);
		for (var mapping : controller.columns) {
			TreeTableColumn<LineWrapper, CellWrapper> col = new TreeTableColumn<>();
			col.setCellValueFactory(f -> f.getValue().getValue().getCell(mapping.mapping).observable);
			table.getColumns().add(col);
		}
		TreeTableRow<LineWrapper> row = new TreeTableRow<>();
		row.updateTreeTableView(table);
		PreviewAdaptationDialog dialog = new PreviewAdaptationDialog();

		// city: reset to the original value of the existing order, then to the imported one
		Node content = clickCell(table, row, dialog, 1);
		run(ResetToOriginalJob.COMMAND, content);
		waitFor(() -> "Bonn".equals(cityCell.getText()));
		content = clickCell(table, row, dialog, 1);
		run(ResetToImportedJob.COMMAND, content);
		waitFor(() -> "Kiel".equals(cityCell.getText()));

		// name: the line is unassigned from the existing order and assigned to it again
		content = clickCell(table, row, dialog, 0);
		run(UnassignJob.COMMAND, content);
		waitFor(() -> nameCell.getElementWrapper().getElement() != existing);
		content = clickCell(table, row, dialog, 0);
		run(AssignToJob.COMMAND, content.lookup("#assignTo"));
		waitFor(() -> nameCell.getElementWrapper().getElement() == existing);

		content = clickCell(table, row, dialog, 0);
		run(IgnoreLineJob.COMMAND, content);
		waitFor(() -> line.ignored);
	}

	@Test
	void noNewRelationHoldsWhenARefreshComesDueDuringTheImport() throws Exception {
		MetaModelManager mmm = (MetaModelManager) StartUpManager.getDefault().getEnv().getComponent("MetaModelManager");
		TypeDefinition town = new TypeDefinition();
		town.setName("Town");
		mmm.getMetaModel().addType(town);
		new PropertyDefinition(town, "name", BaseTypeFactory.getStringType());
		new PropertyDefinition(order, "town", town);
		mmm.assignIds();
		controller.initialize();
		loadOrders("A-1\tBerlin\nB-2\tBonn\n");
		PropertyMappingFacade nameColumn = controller.typeMappings.get(0).container.mappings.get(0);
		PropertyMappingFacade townColumn = controller.typeMappings.get(0).container.mappings.get(1);
		nameColumn.getRuleManager().applyText("name");
		// the name column has become the champion of the line's type before the next column is typed
		waitFor(() -> Boolean.TRUE.equals(nameColumn.isChampion()));
		// the column's type label set to Town, then its property
		townColumn.setOrCreateType("Town");
		waitFor(() -> townColumn.getType() == town);
		townColumn.getRuleManager().applyText("name");
		waitFor(() -> townColumn.pm.getPath() != null);
		// Towns are merged by their name; Berlin is not found and is not to be created.
		Pane label = new Pane();
		label.getProperties().put(PropertyMappingFacade.class, townColumn);
		JobContext criterion = new JobContext(null);
		criterion.anchor = label;
		ChangeMergeCriterionJob.COMMAND.execute(criterion);
		CellWrapper berlin = controller.root.getChildren().get(0).getValue().getCell(controller.columns.get(1).mapping);
		waitFor(() -> berlin.getStatus().canSwitchCreationNewElements());
		Pane link = new Pane();
		link.getProperties().put(ImportController.class, controller);
		link.getProperties().put(WorkbenchWindow.class, new PreviewAdaptationDialog());
		JobContext noNew = new JobContext(berlin.getStatus());
		noNew.anchor = link;
		NoNewRelationJob.COMMAND.execute(noNew);
		waitFor(() -> !berlin.getStatus().canCreateNewElements());

		// A refresh of the assignment comes due while the import runs, as the one the save of
		// the meta model requests when it resets the formatters of the mapped properties.
		controller.applyToModel(new Task() {
			@Override
			public void execute() {
			}

			@Override
			public void startProgressTask(II18nMsg msg, int size) {
				super.startProgressTask(msg, size);
				controller.refreshMappingAssignment(true);
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
		});

		List<String> towns = new ArrayList<>();
		for (TypedElement te : kMgr.getTypeManager(town).getElements())
			towns.add(((StringElement) PropertyHandler.getFieldEntry(te, town.getPropDef("name"))).getValue());
		assertEquals(List.of("Bonn"), towns);
	}

	@Test
	void aSchemeSavedBeforeTheImportNamesTheRenamedRelation() throws Exception {
		SessionManager sessionMgr = new SessionManager();
		StartUpManager.getDefault().getEnv().addComponent(sessionMgr);
		sessionMgr.initialize(StartUpManager.getDefault().getEnv());
		controller.initialize();
		// the meta model may be changed once the preview has checked that no other user edits it
		waitFor(() -> controller.getMMEditorController().isEditEnabled());
		loadOrders("A-1\tKiel\nB-2\tBonn\n");
		PropertyMappingFacade nameColumn = controller.typeMappings.get(0).container.mappings.get(0);
		PropertyMappingFacade townColumn = controller.typeMappings.get(0).container.mappings.get(1);
		// one edit after the other, each committed before the next, as the user makes them
		int edits = controller.undoList.size();
		nameColumn.getRuleManager().applyText("name");
		waitFor(() -> committed(edits + 1) && Boolean.TRUE.equals(nameColumn.isChampion()));
		// a new related type with its default name, then its property
		townColumn.setOrCreateType("");
		waitFor(() -> committed(edits + 2));
		townColumn.getRuleManager().applyText("Town");
		waitFor(() -> committed(edits + 3));
		// <rename type>, then the new name
		townColumn.setOrCreateType(I18NKeys.renameTypeOnTheFly.getText());
		waitFor(() -> townColumn.useTypeTextEditor.get());
		townColumn.setOrCreateType("Town");
		waitFor(() -> committed(edits + 4));

		Path scheme = dir.resolve("people.importScheme");
		controller.saveScheme(scheme.toFile());
		assertTrue(Files.readString(scheme).contains("path=\"town.Town\""), Files.readString(scheme));
	}

	/** The preview of the orders' two-line file, its lines taken as orders. */
	private void loadOrders(String text) throws Exception {
		controller.typeMappings.get(0).setType(order);
		Path file = dir.resolve("orders.txt");
		Files.writeString(file, text);
		controller.setFileToImport(file.toFile());
		waitFor(() -> controller.root.getChildren().size() == 2 && !controller.isLoading());
	}

	/** True once the preview holds the given number of edits and none is still open. */
	private boolean committed(int edits) {
		return controller.undoList.size() == edits && controller.getCurrentTransaction() == null;
	}

	/** What a click on a cell of the first line does: the row's context opens the dialog for the focused cell. */
	private Node clickCell(TreeTableView<LineWrapper> table, TreeTableRow<LineWrapper> row, PreviewAdaptationDialog dialog, int column)
			throws Exception {
		return onFx(() -> {
			table.getSelectionModel().clearAndSelect(0, table.getColumns().get(column));
			table.getFocusModel().focus(0, table.getColumns().get(column));
			JobContext ctx = new JobContext(table.getTreeItem(0).getValue());
			ctx.anchor = row;
			assertTrue(dialog.reconnect(ctx));
			dialog.refresh();
			dialog.getNode().getProperties().put(WorkbenchWindow.class, dialog);
			return dialog.getNode();
		});
	}

	/** A link of the dialog runs its command with the context the contributions give it. */
	private static void run(CommandType command, Node anchor) {
		command.execute(JobContextProvider.getContext(anchor));
	}
}
