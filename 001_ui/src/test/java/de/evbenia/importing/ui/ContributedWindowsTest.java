package de.evbenia.importing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ClassContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.reflection.ReflectionHelper;
import de.evbenia.core.ui.controls.table.TableJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.model.metamodel.jobs.CreateInitialPropsJob;
import de.evbenia.model.metamodel.jobs.CreateInitialTypeJob;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.TableConfigControllersManager;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.views.jobs.CreateInitialViewJob;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;
import de.evbenia.workbench.ui.view.ApplicationMainWindow;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every window of the contributions is made by its presenter as the program opens it, in the
 * environment of a new repository: the presenter gets the context of a table (reconnect), finds
 * the FXML by its window id (FxmlLoadHelper.getFxmlUrl through ContributionManager.getURI), loads
 * it with itself as controller and runs initializeContent on it. The FXML must parse, each fx:id
 * and handler it names must bind to the presenter, and the presenter must find in the window what
 * it binds. Needs a display (Xvfb).
 */
class ContributedWindowsTest {

	@Test
	void everyContributedWindowIsInitialisedByItsPresenter(@TempDir Path dir) throws Exception {
		ContributionManager cm = ContributionManager.getDefault();
		cm.collectContributions();
		assertFalse(cm.windows.isEmpty());
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		FXRunner.forUnitTests = false;
		FXRunner.setStarted(true);
		// The program opens its main window before it opens a repository.
		WorkbenchWindow mainWindow = (WorkbenchWindow) newPresenter(ApplicationMainWindow.class);
		WindowsManager.getDefault().mainWindow = mainWindow;
		mainWindow.open(null, null);
		SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.environment.set(null); // an earlier test's environment
		sum.start();
		sum.selectRepository(dir.resolve("Sales.jcmr").toString().replace('\\', '/'), true);
		for (int i = 0; i < 400 && (sum.getEnv() == null || ExecutionEngine.getActualTask() != null); i++)
			Thread.sleep(50);
		assertNotNull(sum.getEnv());
		makeElements(sum.getEnv(), dir);

		CompletableFuture<List<String>> failures = new CompletableFuture<>();
		Platform.runLater(() -> {
			List<String> failed = new ArrayList<>();
			for (WindowContribution window : new TreeMap<>(cm.windows).values()) {
				try {
					ClassContribution presenter = cm.presenters.get(window.presenter);
					assertNotNull(presenter, "no presenter " + window.presenter);
					Class<?> type = Class.forName(presenter.type);
					try {
						assertNotNull(((AbstractPresenter) newPresenter(type)).getNode());
					} catch (Throwable needsItsElements) {
						openWithElements(newPresenter(type));
					}
				} catch (Throwable e) {
					failed.add(window.id + ": " + e);
				}
			}
			failures.complete(failed);
		});
		assertEquals(List.of(), failures.get(2, TimeUnit.MINUTES));
	}

	/**
	 * A presenter that needs the element its opener hands over (facade, controller, connector,
	 * credentials) gets a minimal real one for each such field, is reconnected to the context of a
	 * table as OpenDialogJob does, and then shows its node.
	 */
	private static void openWithElements(Object presenter) throws Exception {
		for (Field field : presenter.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(FXML.class)
					&& field.getType().getName().startsWith("de.evbenia.")
					&& !AbstractPresenter.class.isAssignableFrom(field.getType())
					&& presenter.getClass().getModule().isOpen(presenter.getClass().getPackageName(), ReflectionHelper.class.getModule())
					&& ReflectionHelper.getValueFromSimpleField(field.getName(), presenter) == null)
				ReflectionHelper.setValueOfSimpleField(field.getName(), presenter, make(field.getType(), 0));
		}
		JobContext ctx = new TableJobContext<>(new TableView<>());
		((WorkbenchWindow) presenter).reconnect(ctx);
		open(presenter);
	}

	/**
	 * Opens the window as WindowsManager does, which runs initializeContent, and hides it again
	 * (closing the main window would end the program).
	 */
	private static void open(Object presenter) {
		WorkbenchWindow window = (WorkbenchWindow) presenter;
		window.open(null, null);
		assertNotNull(window.getNode().getScene());
		window.getWindow().hide();
	}

	/**
	 * The presenter as ContributionManager makes it. The windows made for one facade or controller
	 * (main window, credentials change, meta-model type, view description and variables dialogs)
	 * have no constructor without arguments; they get a minimal real object of each argument type.
	 */
	private static Object newPresenter(Class<?> type) throws Exception {
		try {
			return ContributionManager.getDefault().getInstance(type);
		} catch (InternalError needsArguments) {
			Constructor<?> constructor = type.getConstructors()[0];
			return constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(t -> make(t, 0)).toArray());
		}
	}

	/** Elements the program opens windows for, by their type. */
	private static final Map<Class<?>, Object> elements = new HashMap<>();

	/**
	 * The elements of a new repository that windows are opened for, made as the program makes them:
	 * what its "new repository" entry runs after opening the repository (a first type with
	 * properties, a first view), the configuration of that view with its first column, and the
	 * import preview of a one-line file with its first column mapping.
	 */
	private static void makeElements(Environment env, Path dir) throws Exception {
		CreateInitialTypeJob.COMMAND.execute(null);
		CreateInitialPropsJob.COMMAND.execute(null);
		CreateInitialViewJob.COMMAND.execute(null);
		TableDescription view = ((TableDescriptionManager) env.getComponent("TableViewsManager"))
				.getAllViewDescriptions().values().iterator().next();
		TableConfigController config = ((TableConfigControllersManager) env
				.getComponent(TableConfigControllersManager.class.getSimpleName())).getOrCreateController(view);
		elements.put(TableConfigController.class, config);
		elements.put(ColumnFacade.class, config.containers.get(0).columns.get(0));

		ImportController importer = new ImportController(env);
		importer.initialize();
		Path file = dir.resolve("orders.txt");
		Files.writeString(file, "A-1\n");
		importer.setFileToImport(file.toFile());
		for (int i = 0; i < 200 && (importer.isLoading() || importer.typeMappings.get(0).container.mappings.isEmpty()); i++)
			Thread.sleep(50);
		elements.put(PropertyMappingFacade.class, importer.typeMappings.get(0).container.mappings.get(0));
	}

	/**
	 * An element of the new repository, a component of the environment, or an object made by the
	 * public constructor with the fewest parameters from objects made the same way; null for what
	 * cannot be made.
	 */
	private static Object make(Class<?> type, int depth) {
		if (elements.containsKey(type))
			return elements.get(type);
		Environment env = StartUpManager.getDefault().getEnv();
		for (IApplicationComponent component : env != null ? env.getAllComponents() : new IApplicationComponent[0])
			if (type.isInstance(component))
				return component;
		if (depth > 3 || type.isInterface() || Modifier.isAbstract(type.getModifiers())
				|| AbstractPresenter.class.isAssignableFrom(type) || !type.getName().startsWith("de.evbenia."))
			return null;
		try {
			Constructor<?> constructor = Arrays.stream(type.getConstructors())
					.min(Comparator.comparingInt(Constructor::getParameterCount)).get();
			return constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(t -> make(t, depth + 1)).toArray());
		} catch (Throwable cannotBeMade) {
			return null;
		}
	}
}
