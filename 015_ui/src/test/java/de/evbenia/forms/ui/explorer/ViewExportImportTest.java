package de.evbenia.forms.ui.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.view.view.ReportDisplayTest.OpenProtector;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.views.entities.Section;
import de.evbenia.views.persistence.IDescriptionExporter;
import de.evbenia.views.persistence.IDescriptionImporter;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.SetChangeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A table view is exported and imported again the way View → Export view and View → Import view
 * do it: the first saver of the views manager that takes the view writes it, and the first loader
 * that returns an element makes the imported view. The forms manager registers its loader before
 * the table views manager, as at the program's start.
 */
class ViewExportImportTest {

	private static ViewDescriptionsManager vMgr;
	private static Section section;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		FXRunner.setStarted(true);
		Environment env = new Environment(null);
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		vMgr = new ViewDescriptionsManager();
		List<IApplicationComponent> components = List.of(new MetaModelManager(), kMgr, hMgr, new ElementEditingManager(),
				vMgr, new VariablesManager(), new FormDescriptionsManager(), new TableDescriptionManager());
		for (IApplicationComponent c : components)
			env.addComponent(c);
		for (IApplicationComponent c : components)
			c.initialize(env);
		kMgr.injectForTest(hMgr);
		// Stands in for the access control of the admin part, which protects every view that
		// enters the manager.
		vMgr.allViews.addListener((SetChangeListener<IViewDescription>) c -> {
			if (c.wasAdded()) {
				c.getElementAdded().setProtector(new OpenProtector());
			}
		});
		section = vMgr.doCreateNewSection("Sales");
		vMgr.allSections.add(section);
	}

	@Test
	void exportedViewIsImportedAsTableView() throws Exception {
		TableDescription desc = new TableDescription();
		desc.setName("Orders");
		desc.rootLine.path = "Order";
		File file = dir.resolve("Orders." + desc.getExtension()).toFile();
		boolean written = false;
		for (IDescriptionExporter saver : vMgr.savers) {
			if (written = saver.exportViewDescription(desc, file))
				break;
		}
		assertTrue(written);

		IViewDescription imported = importView(file);

		assertTrue(imported instanceof TableDescription, "imported as " + imported);
		assertEquals("Order", ((TableDescription) imported).rootLine.path);
		assertTrue(section.allEntries.contains(imported));

		// a file that no loader takes ends in the job's message that no loader fits
		File text = dir.resolve("notes.txt").toFile();
		Files.writeString(text.toPath(), "hello");
		assertNull(importView(text));
	}

	private static IViewDescription importView(File file) throws Exception {
		for (IDescriptionImporter loader : vMgr.loaders) {
			IViewDescription element = loader.importViewDescription(section, null, file);
			if (element != null)
				return element;
		}
		return null;
	}
}
