package de.evbenia.importing.ui.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.access.process.SessionManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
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
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lines of a text file are loaded into the import preview, mapped to a property and merged into the model. */
class MergeImportedDataJobTest {

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the components on a repository in dir, with anna logged in as administrator. */
	private static Environment start(Path dir, AccessControlManager acm, List<IApplicationComponent> components) {
		FXRunner.forUnitTests = true;
		Repository repository = new Repository(null, true);
		repository.setLocation(dir.resolve("Sales.jcmr").toString().replace('\\', '/'));
		Environment env = new Environment(repository);
		StartUpManager.getDefault().environment.set(env);
		for (var c : components) env.addComponent(c);
		for (var c : components) c.initialize(env);
		User anna = acm.getStore().findOrCreateUser("anna");
		acm.getStore().relateUserAndRole(acm.getAdminRole(), anna);
		CurrentUserManager.getDefault().setCurrentUser(anna);
		CurrentUserManager.getDefault().setCurrentRole(acm.getAdminRole());
		return env;
	}

	/** Loads two lines from a text file into the preview. */
	private static void load(ImportController controller, Path dir) throws Exception {
		Path file = dir.resolve("orders.txt");
		Files.writeString(file, "A-1\nB-2\n");
		controller.setFileToImport(file.toFile());
		waitFor(() -> controller.root.getChildren().size() == 2 && !controller.isLoading());
	}

	/** Runs the merge command as the import view does and waits until the data is processed. */
	private static void merge(ImportController controller) throws InterruptedException {
		Pane view = new Pane();
		view.getProperties().put(ImportController.class, controller);
		JobContext ctx = new JobContext(null);
		ctx.anchor = view;
		MergeImportedDataJob.COMMAND.execute(ctx);
		waitFor(() -> controller.isDataProcessed());
	}

	@Test
	void previewedLinesBecomeOrders(@TempDir Path dir) throws Exception {
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		AccessControlManager acm = new AccessControlManager();
		Environment env = start(dir, acm, List.of(mmm, kMgr, hMgr, new ElementEditingManager(), new VariablesManager(),
				new ModelApplicationComponent(), acm, CurrentUserManager.getDefault()));
		kMgr.injectForTest(hMgr);

		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		PropertyDefinition name = new PropertyDefinition(order, "name", BaseTypeFactory.getStringType());
		mmm.assignIds();
		mmm.isNew = false;

		ImportController controller = new ImportController(env);
		controller.initialize();
		controller.typeMappings.get(0).setType(order);

		load(controller, dir);

		PropertyMappingFacade column = controller.typeMappings.get(0).container.mappings.get(0);
		// What the mapping cell commits when "name" is typed into it.
		column.getRuleManager().applyText("name");
		waitFor(() -> column.pm.getPath() != null);
		// The preview assigns the cells to the mapped property collectively a moment later.
		waitFor(() -> controller.root.getChildren().stream().allMatch(l -> l.getValue().getAllCellWrappers().stream()
				.allMatch(c -> c.getCascade() != null && c.getCascade().segment.getPd() == name)));

		merge(controller);

		List<String> names = new ArrayList<>();
		for (TypedElement te : kMgr.getTypeManager(order).getElements())
			names.add(((StringElement) PropertyHandler.getFieldEntry(te, name)).getValue());
		Collections.sort(names);
		assertEquals(List.of("A-1", "B-2"), names);
	}

	@Test
	void aNewPropertyOfANewMetaModelIsSavedWithoutAsking(@TempDir Path dir) throws Exception {
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		AccessControlManager acm = new AccessControlManager();
		Environment env = start(dir, acm, List.of(new RepositoryPersistor(), mmm, kMgr, hMgr, new ElementEditingManager(),
				new VariablesManager(), new ModelApplicationComponent(), acm, CurrentUserManager.getDefault(), new SessionManager()));
		kMgr.injectForTest(hMgr);
		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		mmm.assignIds();
		mmm.isNew = true;

		ImportController controller = new ImportController(env);
		controller.initialize();
		// the meta model may be changed once the preview has checked that no other user edits it
		waitFor(() -> controller.getMMEditorController().isEditEnabled());
		controller.typeMappings.get(0).setType(order);
		load(controller, dir);
		PropertyMappingFacade column = controller.typeMappings.get(0).container.mappings.get(0);
		// "code" is no property yet, so it is created in the new meta model
		column.getRuleManager().applyText("code");
		waitFor(() -> order.getPropDef("code") != null && column.pm.getPath() != null);
		waitFor(() -> controller.root.getChildren().stream().allMatch(l -> l.getValue().getAllCellWrappers().stream()
				.allMatch(c -> c.getCascade() != null && c.getCascade().segment.getPd() == order.getPropDef("code"))));
		// no view is made of the imported type here
		controller.saveAsView.set(false);

		// nobody answers a question here: the new meta model must be saved without one
		merge(controller);
		assertEquals(2, kMgr.getTypeManager(order).getElements().length);
	}
}
