/*
 * Round-trips table view descriptions through the table manager's saver, which writes a file, and
 * its loader, which imports it into a section. setUp builds an Environment holding a
 * ViewDescriptionsManager and a TableDescriptionManager, each added before it is initialized with
 * that environment, and registers a "Sales" section that every import targets. Further tests cover
 * the older file form with separate alignments, the manager's dirty flag across an import and a
 * commit, and repository content that breaks off mid-document.
 */
package de.evbenia.views.table.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.entities.Section;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.SetChangeListener;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A table view description exported by the table manager's saver and imported back by its loader. */
class TableDescriptionExportImportTest {

	/**
	 * JUnit gives each test its own empty directory and deletes it afterwards, so file names can
	 * repeat across tests.
	 */
	@TempDir
	Path dir;

	private TableDescriptionManager mgr;
	private Section section;

	@BeforeEach
	void setUp() {
		Environment env = new Environment(null);
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		env.addComponent(vMgr);
		vMgr.initialize(env);
		// Stands in for the access control of the admin part, which protects every view that
		// enters the manager.
		vMgr.allViews.addListener((SetChangeListener<IViewDescription>) c -> {
			if (c.wasAdded()) {
				c.getElementAdded().setProtector(new OpenProtector());
			}
		});
		mgr = new TableDescriptionManager();
		env.addComponent(mgr);
		mgr.initialize(env);
		// The section is both created and added to allSections; every import below goes into it.
		section = vMgr.doCreateNewSection("Sales");
		vMgr.allSections.add(section);
	}

	@Test
	void savedDescriptionLoadsBackIntoTheSection() throws Exception {
		// Each part gets a value the assertions after loading check one to one: the root line, one
		// headline and one column container with one column.
		TableDescription desc = new TableDescription();
		desc.setName("Orders");
		desc.info = "open orders";
		desc.rootLine.path = "Order";
		desc.rootLine.isEditEnabled = true;
		// The colour goes in as a comma-separated string and is compared verbatim after the round
		// trip.
		desc.rootLine.setLineColorString("10,20,30");
		HeadlineDescription hl = new HeadlineDescription();
		hl.title = "Customer";
		hl.width = 140;
		hl.fix = true;
		desc.headlines.add(hl);
		ColumnContainer cc = new ColumnContainer();
		cc.typeName = "Order";
		ColumnDescription col = new ColumnDescription();
		col.path = "customer.name";
		col.isEditEnabled = true;
		// One combined alignment string, vertical part first, the same form the legacy test
		// expects when it joins vAlign "bottom" and align "right" into "bottom-right".
		col.setAlignment("center-right");
		cc.columns.add(col);
		desc.columns.add(cc);

		File file = dir.resolve("Orders.view").toFile();
		// The saver reports success as a boolean rather than by throwing.
		assertTrue(mgr.saver.exportViewDescription(desc, file));

		// The loader returns a general view description, hence the cast.
		TableDescription loaded = (TableDescription) mgr.loader.importViewDescription(section, null, file);

		assertNotSame(desc, loaded);
		assertEquals("open orders", loaded.info);
		assertEquals("Order", loaded.rootLine.path);
		assertTrue(loaded.rootLine.isEditEnabled);
		assertEquals("10,20,30", loaded.rootLine.getLineColorString());
		assertEquals(1, loaded.headlines.size());
		assertEquals("Customer", loaded.headlines.get(0).title);
		assertEquals(140, loaded.headlines.get(0).width);
		assertTrue(loaded.headlines.get(0).fix);
		assertEquals(1, loaded.columns.size());
		assertEquals("Order", loaded.columns.get(0).typeName);
		ColumnDescription loadedCol = loaded.columns.get(0).columns.get(0);
		assertEquals("customer.name", loadedCol.path);
		assertTrue(loadedCol.isEditEnabled);
		assertEquals("center-right", loadedCol.getAlignment());

		// The import puts the description at the front of the section and gives it an id.
		assertSame(loaded, section.allEntries.get(0));
		assertNotEquals(0, loaded.getID());
		// startsWith allows the imported name to carry more text after "Orders".
		assertTrue(loaded.getName().startsWith("Orders"));
	}

	@Test
	void oldSeparateAlignmentsAreJoinedOnLoad() throws Exception {
		File file = dir.resolve("old.view").toFile();
		// Hand-written version 5 file whose column keeps the alignments in two attributes, align
		// and vAlign.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<tableDescription version=\"5\">"
				+ "<columns type=\"Order\"><column path=\"total\" align=\"right\" vAlign=\"bottom\"/></columns>"
				+ "</tableDescription>");

		TableDescription loaded = (TableDescription) mgr.loader.importViewDescription(section, null, file);

		assertEquals("bottom-right", loaded.columns.get(0).columns.get(0).getAlignment());
	}

	@Test
	void importedDescriptionIsNoLongerDirtyOnceSaved() throws Exception {
		File file = dir.resolve("Orders.view").toFile();
		// An empty description suffices, as only the dirty flag is checked.
		assertTrue(mgr.saver.exportViewDescription(new TableDescription(), file));
		mgr.loader.importViewDescription(section, null, file);
		// The import itself marks the manager dirty.
		assertTrue(mgr.dirty.get());

		// A save ends with the persistor committing the record to every saver.
		mgr.saver.commitChanges(new ChangeRecord());

		assertFalse(mgr.dirty.get());
	}

	@Test
	void descriptionWhoseStoredContentCannotBeReadCanBeOpenedAgain() throws Exception {
		// The in-memory entry is named after the id given to desc below, so the loader finds it
		// for that description.
		RepositoryPersistor pers = new RepositoryPersistor();
		// cut off after its columns' start tag
		pers.zip.setEntry("7.view", "<tableDescription version=\"5\"><columns type=\"Order\">".getBytes(StandardCharsets.UTF_8));
		mgr.loader.setRepositoryPersistor(pers);
		TableDescription desc = new TableDescription();
		desc.id = 7;

		// The first fill of unreadable content yields null.
		assertNull(mgr.loader.fillViewDescription(desc));

		// assertTimeoutPreemptively runs the second fill on another thread and abandons it after 5
		// seconds, so a hang fails the test instead of blocking; the second fill must return an
		// empty string.
		assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> mgr.loader.fillViewDescription(desc)));
	}

	/** Allows everything. */
	private static class OpenProtector implements IViewProtector {
		/**
		 * Held in a field so personal() hands out the same property on each call.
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
}
