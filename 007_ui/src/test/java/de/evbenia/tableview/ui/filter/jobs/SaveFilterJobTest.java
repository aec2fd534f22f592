/*
 * Builds an environment over a repository in a temporary folder, defines a Car type with a string
 * colour, and shows a one-column table of Car elements. Three cars are typed into the table's new
 * line. The table adds their lines on its own thread, so the test polls before each check. The
 * filter controller is then driven as its dialog would be: the filter is applied, saved through
 * SaveFilterJob's command, read back from the filter resource, applied again and deleted through
 * the filter explorer's menu entry. The colours helper sorts its result, so no check depends on
 * line order.
 */
package de.evbenia.tableview.ui.filter.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.filter.control.ColumnConditionFacade;
import de.evbenia.tableview.ui.filter.control.ViewFilterController;
import de.evbenia.tableview.ui.filter.control.ViewTypeFilterFacade;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.jobs.forelements.NewDataElementsJobTest.OpenProtector;
import de.evbenia.views.persistence.ViewFilterMemento;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;
import de.evbenia.views.table.process.TableFiltersManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A filter "colour = red" is applied to a table of three cars, saved through its job, read back from its file, loaded and applied again, and deleted from the saved-filter list. */
class SaveFilterJobTest {

	@Test
	void savedFilterIsLoadedBackAndKeepsOnlyTheRedCars(@TempDir Path dir) throws Exception {
		FXRunner.forUnitTests = true;
		Repository repository = new Repository(null, true);
		// The temporary folder's path may hold backslashes on Windows; the location is stored with
		// forward slashes only.
		repository.setLocation(dir.resolve("Cars.jcmr").toString().replace('\\', '/'));
		Environment env = new Environment(repository);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		ElementEditingManager editor = new ElementEditingManager();
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		TableDescriptionManager tMgr = new TableDescriptionManager();
		VariablesManager varMgr = new VariablesManager();
		TableFiltersManager fMgr = new TableFiltersManager();
		// Every component is added before the first initialize call, the same order the other
		// test's setup keeps.
		for (var c : List.of(mmm, kMgr, hMgr, editor, vMgr, tMgr, varMgr, fMgr)) env.addComponent(c);
		for (var c : List.of(mmm, kMgr, hMgr, editor, vMgr, tMgr, varMgr, fMgr)) c.initialize(env);
		kMgr.injectForTest(hMgr);

		TypeDefinition car = new TypeDefinition();
		car.setName("Car");
		mmm.getMetaModel().addType(car);
		PropertyDefinition colour = new PropertyDefinition(car, "colour", BaseTypeFactory.getStringType());
		mmm.assignIds();

		TableDescription desc = new TableDescription();
		desc.setName("Cars");
		desc.state = 2;
		desc.rootLine.path = "Car";
		desc.rootLine.isEditEnabled = true;
		HeadlineDescription hl = new HeadlineDescription();
		hl.title = "Colour";
		desc.headlines.add(hl);
		ColumnContainer cc = new ColumnContainer();
		cc.typeName = "Car";
		ColumnDescription col = new ColumnDescription();
		col.path = "colour";
		col.isEditEnabled = true;
		cc.columns.add(col);
		desc.columns.add(cc);
		// OpenProtector, from the other test, answers true to every read, edit and delete check.
		desc.setProtector(new OpenProtector());

		TableConfigController config = new TableConfigController(desc);
		config.initialize(varMgr.globalContext.validationCtx);
		TreeStructure tree = new TreeStructure(config);
		ParametricFilterCollector params = new ParametricFilterCollector(config);
		params.initialize(new EvaluationContext(varMgr.globalContext, config.ctx));
		tree.initialize(params);
		tree.createStructure();
		// Each value gets a fresh new line, and the test requires setValue to return null for it;
		// the two "red" entries give two red cars, so the filter must later keep two lines.
		for (String value : List.of("red", "blue", "red")) {
			LineElement newLine = tree.getNewLine();
			assertNull(tree.changer.setValue(newLine, newLine.createCell(tree.config.headlines.get(0)), value));
		}
		// the table adds the lines when the history reports the creations
		for (int i = 0; i < 100 && tree.getRoot().getChildren().size() < 4; i++) Thread.sleep(50);
		// At most 100 × 50 ms = 5 s is spent waiting for four children: the three car lines plus
		// one line without an element, which colours skips.
		Thread.sleep(100);
		// Sorted, so "blue" comes before the two "red".
		assertEquals(List.of("blue", "red", "red"), colours(tree, colour));

		// the filter dialog: a section for the only type, the condition colour = red, and a name
		ViewFilterController filterer = tree.filterer;
		// startEditing comes before the section is created, as the dialog opens before its
		// sections are made.
		filterer.startEditing();
		ViewTypeFilterFacade section = filterer.createNewTypeFilter();
		ColumnConditionFacade cond = new ColumnConditionFacade(section);
		section.conditions.add(cond);
		// Headline 0 is the table's only column, Colour.
		cond.setHeadline(section.getHeadlines().get(0));
		cond.setEquation(Tokens.EQUALS);
		cond.setFilter(cond.filterElementCreator().apply("red"));
		filterer.getFacade().setName("Red cars");
		// applied before it is saved: the applied filter is not saved yet
		filterer.applyFilters();
		// Only the blue car is hidden, while the filter exists only in the controller and not yet
		// in any file.
		assertEquals(List.of("red", "red"), colours(tree, colour));

		// Save filter, as offered in the dialog: the context finds the controller at the dialog's root
		Pane dialogRoot = new Pane();
		// DynamicJobContext finds the controller through this property of the pane it is given.
		dialogRoot.getProperties().put(DynamicJobContext.ELEMENT_KEY, filterer);
		DynamicJobContext ctx = new DynamicJobContext(dialogRoot);
		ctx.queue = true;
		// The context is initialized before isEnabled is read and before the command executes.
		SaveFilterJob.COMMAND.initializeContext(ctx);
		assertTrue(ctx.isEnabled());
		SaveFilterJob.COMMAND.execute(ctx);

		// the saved filters are read back from their file, as when the repository is opened again
		fMgr.filters.clear();
		// With the list cleared first, any filter found afterwards can only have come from the
		// file.
		new ViewFilterMemento(fMgr).loadAndInstantiate(env.policy.getFilterResource().getInputStream());
		assertEquals(List.of("Red cars"), fMgr.filters.stream().map(f -> f.name).collect(Collectors.toList()));

		// With all filters cleared, all three cars show again, so the later red-only result comes
		// from the loaded filter.
		tree.clearAllFilters();
		assertEquals(List.of("blue", "red", "red"), colours(tree, colour));
		// The saved group is looked up by its type, Car; index 0 is the one filter read back.
		NamedFilterGroup saved = fMgr.getFilters(List.of(car)).get(0);
		filterer.loadFilter(saved);
		filterer.applyFilters();
		assertEquals(List.of("red", "red"), colours(tree, colour));

		// Delete filter, as offered in the saved-filter list's menu, on the filter listed there
		filterer.startEditing();
		// Waits up to 5 s for the saved filter to show in the controller's list, the list the
		// delete entry acts on.
		for (int i = 0; i < 100 && !filterer.filterList.contains(saved); i++) Thread.sleep(50);
		// Contributions are collected here, before the "filterExplorerTable" context is looked up;
		// this class has no setup that collects them.
		ContributionManager.getDefault().collectContributions();
		EntryContribution delete = CommandManager.getDefault().contexts.get("filterExplorerTable").entries.stream()
				.filter(e -> "FilterEditDialog.delete".equals(e.key)).findFirst().get();
		JobContext deleteCtx = new JobContext(saved);
		deleteCtx.queue = true;
		// The entry's command is executed with a context holding the saved filter, as the list's
		// menu would pass it.
		delete.getCommand().getCommand().execute(deleteCtx);
		assertTrue(filterer.filterList.isEmpty());
		// the deleting thread writes the file after it has taken the filter from the list
		String file = "Red cars";
		// file starts as "Red cars", so the loop reads the resource at least once; an empty read
		// counts as not yet written and is read again.
		for (int i = 0; i < 100 && (file.isEmpty() || file.contains("Red cars")); i++) {
			Thread.sleep(50);
			file = new String(env.policy.getFilterResource().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		// gone from the file, as when the repository is opened again
		new ViewFilterMemento(fMgr).loadAndInstantiate(env.policy.getFilterResource().getInputStream());
		// Reading the file once more gives no filters, so the deletion reached the file and not
		// only the list.
		assertTrue(fMgr.filters.isEmpty());
	}

	/** The colours of the element lines the table shows, sorted. */
	private static List<String> colours(TreeStructure tree, PropertyDefinition colour) throws Exception {
		List<String> colours = new ArrayList<>();
		// Lines without a value or without an element, such as the new line, are skipped; the
		// colour of each remaining line is read as a StringElement.
		for (TreeItem<LineElement> line : tree.getRoot().getChildren())
			if (line.getValue() != null && line.getValue().getElement() != null)
				colours.add(((StringElement) PropertyHandler.getFieldEntry(line.getValue().getElement().getTypedElement(), colour)).getValue());
		Collections.sort(colours);
		return colours;
	}
}
