/*
 * Two round trips of a report description with widgets. The first saves the description into a
 * repository file and fills a fresh, id-only description back from that file. The second exports a
 * description to a file and imports it into a section. The first runs on a real repository that
 * the startup manager opens in a temporary folder. The second needs only an in-memory environment.
 * Both set up the persistor, views manager and forms manager through ReportChangeRecordTest.start.
 * The nested protector allows every access, so those checks never block the managers.
 */
package de.evbenia.forms.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.old.entities.GridCellDescription;
import de.evbenia.views.forms.old.entities.GridColumnDescription;
import de.evbenia.views.forms.old.entities.GridDescription;
import de.evbenia.views.forms.old.entities.GridLineDescription;
import de.evbenia.views.forms.old.entities.LabelDescription;
import de.evbenia.views.forms.old.entities.RectangleDescription;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.old.entities.RuledLabelDescription;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report description with a few widgets, created by the forms manager, is saved by its saver into
 * a repository file and filled back from that file by its loader.
 */
class ReportSaveLoadTest {

	@Test
	void reportWithWidgetsIsSavedIntoTheRepositoryAndLoadedBack(@TempDir Path dir) throws Exception {
		// Points the instance area into the temporary folder, so the startup manager's own files
		// land there too.
		SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.start();
		// The repository path gets forward slashes and the .jcmr ending; for example a Windows
		// path like C:\tmp\repos\Reports becomes C:/tmp/repos/Reports.jcmr.
		sum.selectRepository(dir.resolve("repos/Reports").toString().replace('\\', '/') + ".jcmr", true);
		// The environment appears some time after selectRepository, so this polls up to 200 times
		// at 50 ms, about 10 seconds in all; if it is still null the assertNotNull below fails.
		for (int i = 0; i < 200 && sum.getEnv() == null; i++)
			Thread.sleep(50);
		Environment env = sum.getEnv();
		assertNotNull(env);

		RepositoryPersistor pers = new RepositoryPersistor();
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		FormDescriptionsManager mgr = new FormDescriptionsManager();
		// Adds the components to the startup manager's environment and creates the "Reports"
		// section that newFormDescription is given below.
		ReportChangeRecordTest.start(env, pers, vMgr, mgr);

		ReportDescription desc = mgr.newFormDescription("Reports");
		desc.format = ReportDescription.LANDSCAPE;
		LabelDescription label = new LabelDescription();
		label.id = 1;
		label.x = 10;
		label.y = 20;
		label.w = 120;
		label.h = 16;
		label.text = "Customer";
		label.bgColor = "#ffeecc";
		desc.labels.add(label);
		RuledLabelDescription name = new RuledLabelDescription();
		name.id = 2;
		name.path = "Customer.name";
		name.multiline = true;
		desc.rlabels.add(name);
		GridDescription grid = new GridDescription();
		grid.id = 3;
		GridColumnDescription column = new GridColumnDescription();
		column.width = 80;
		column.locked = true;
		grid.columns.add(column);
		GridLineDescription line = new GridLineDescription();
		line.path = "Customer.orders";
		line.height = 18;
		GridCellDescription cell = new GridCellDescription();
		cell.widgetID = 2;
		cell.hAlign = 4;
		cell.hSpan = 2;
		cell.margins.set(2, 4, 2, 4);
		line.cells.add(cell);
		grid.lines.add(line);
		desc.grids.add(grid);

		// A non-zero id shows the manager assigned one when it created the description; the loader
		// later finds the stored content by this id.
		assertNotEquals(0, desc.getID());
		assertTrue(mgr.reportsDirty.get());
		// The label, ruled label and grid added above leave one single item, of change type
		// FORM_CONTENT.
		List<IChangeItem> items = mgr.saver.getChangeItems();
		assertEquals(1, items.size());
		assertEquals(FormDescriptionChangeItem.FORM_CONTENT, ((FormDescriptionChangeItem) items.get(0)).getChangeType());
		// Committing the saver's changes clears reportsDirty; only then is the repository file
		// written.
		mgr.saver.commitChanges(null);
		assertFalse(mgr.reportsDirty.get());
		pers.writeZipFile();

		// A second persistor reads the repository file; the entry as the view explorer lists it
		// (id only) is filled from there.
		RepositoryPersistor pers2 = new RepositoryPersistor();
		// The second persistor shares the environment, so it reads the same repository file the
		// first one wrote.
		pers2.initialize(env);
		pers2.loadZipFile();
		FormDescriptionsLoader loader = new FormDescriptionsLoader(mgr, vMgr);
		loader.setRepositoryPersistor(pers2);
		// The description starts empty apart from its id; fillFormDescription must bring back
		// everything asserted below.
		ReportDescription loaded = new ReportDescription();
		loaded.id = desc.getID();
		loader.fillFormDescription(loaded);

		// Filling sets state to 2.
		assertEquals(2, loaded.state);
		assertEquals(ReportDescription.LANDSCAPE, loaded.format);
		assertEquals(1, loaded.labels.size());
		LabelDescription loadedLabel = loaded.labels.get(0);
		assertEquals("Customer", loadedLabel.text);
		assertEquals(10, loadedLabel.x);
		assertEquals(20, loadedLabel.y);
		assertEquals(120, loadedLabel.w);
		assertEquals("#ffeecc", loadedLabel.bgColor);
		assertEquals("Customer.name", loaded.rlabels.get(0).path);
		assertTrue(loaded.rlabels.get(0).multiline);
		GridDescription loadedGrid = loaded.grids.get(0);
		assertEquals(80, loadedGrid.columns.get(0).width);
		assertTrue(loadedGrid.columns.get(0).locked);
		assertEquals("Customer.orders", loadedGrid.lines.get(0).path);
		GridCellDescription loadedCell = loadedGrid.lines.get(0).cells.get(0);
		assertEquals(2, loadedCell.widgetID);
		assertEquals(4, loadedCell.hAlign);
		// vAlign and vSpan were never set on the saved cell, so 16 and 1 are what the round trip
		// yields for unset values.
		assertEquals(16, loadedCell.vAlign);
		assertEquals(2, loadedCell.hSpan);
		assertEquals(1, loadedCell.vSpan);
		// margins.set(2, 4, 2, 4) reads back as top 2 and left 4, so set takes top first, then
		// left.
		assertEquals(2, loadedCell.margins.top);
		assertEquals(4, loadedCell.margins.left);
	}

	@Test
	void rectangleWithLockedAspectRatioKeepsTheLockWhenExportedAndImported(@TempDir Path dir) throws Exception {
		// Runs without the startup manager: a Repository(null, true) environment in memory is
		// enough for exporting and importing one file.
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		FormDescriptionsManager mgr = new FormDescriptionsManager();
		ReportChangeRecordTest.start(new Environment(new Repository(null, true)), new RepositoryPersistor(), vMgr, mgr);
		// The section that start added, the only one in the manager.
		Section section = vMgr.allSections.get(0);

		// Built directly rather than through the manager, so it has no id or section entry; export
		// takes it as it is.
		ReportDescription desc = new ReportDescription();
		RectangleDescription rectangle = new RectangleDescription();
		rectangle.id = 1;
		rectangle.w = 40;
		rectangle.h = 20;
		rectangle.lockedAspectRatio = true;
		desc.rectangles.add(rectangle);
		File file = dir.resolve("Logo.report").toFile();
		// exportViewDescription returns true once the file is written.
		assertTrue(mgr.saver.exportViewDescription(desc, file));

		// The imported description is placed into the section; the second argument is null here.
		ReportDescription loaded = (ReportDescription) mgr.loader.importViewDescription(section, null, file);

		assertEquals(40, loaded.rectangles.get(0).w);
		assertTrue(loaded.rectangles.get(0).lockedAspectRatio);
	}

	/** Allows everything. */
	static class OpenProtector implements IViewProtector {
		/**
		 * Each protector has its own property, false as a SimpleBooleanProperty starts.
		 */
		private final BooleanProperty personal = new SimpleBooleanProperty();

		@Override public boolean isReadEnabled() { return true; }
		@Override public boolean isEditEnabled() { return true; }
		@Override public boolean isDeleteEnabled() { return true; }
		@Override public BooleanProperty personal() { return personal; }
		/**
		 * The owner is the empty string for every view this protector is set on.
		 */
		@Override public String getOwner() { return ""; }
		@Override public void exchangeUnit(IViewDescription unit) { }
		@Override public void addChangeListener(ChangeTrigger.Listener<Void> listener) { }
		@Override public void removeChangeListener(ChangeTrigger.Listener<Void> listener) { }
	}
}
