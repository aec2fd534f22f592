/*
 * Checks that copying a report names the copy from the theme's message tables, once for each of
 * English, German and French. The test first loads the theme module's properties files into
 * I18NMessages' static tables. It then builds a small environment with a "Reports" section holding
 * one report. Finally it switches the language before each copy.
 */
package de.evbenia.forms.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A report copied in the view explorer is named after the original, with the theme's texts of each
 * language.
 */
class ReportCopyTest {

	@Test
	void copyIsNamedAfterTheReport() throws Exception {
		// Keys are file-name suffixes: "" loads messages.properties into the English table, "_de"
		// and "_fr" the German and French ones.
		Map<String, Properties> tables = Map.of("", I18NMessages.messages_en, "_de", I18NMessages.messages_de,
				"_fr", I18NMessages.messages_fr);
		for (Map.Entry<String, Properties> table : tables.entrySet())
			try (InputStream in = Files.newInputStream(
					Path.of("../004_theme/src/main/resources/messages/messages" + table.getKey() + ".properties"))) {
				// The path is relative to the working directory, so the test has to run from the
				// forms module's folder, next to 004_theme.
				table.getValue().load(in);
			}
		// No repository is needed; the persistor is added but never initialized, as copying only
		// uses the views and forms managers.
		Environment env = new Environment(null);
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		FormDescriptionsManager mgr = new FormDescriptionsManager();
		env.addComponent(new RepositoryPersistor());
		env.addComponent(vMgr);
		env.addComponent(mgr);
		vMgr.initialize(env);
		mgr.initialize(env);
		vMgr.allSections.add(vMgr.doCreateNewSection("Reports"));
		ReportDescription desc = new ReportDescription();
		desc.setName("Customers");
		vMgr.getSection("Reports").allEntries.add(desc);

		for (String[] expected : new String[][] { { "en", "Copy of Customers" }, { "de", "Kopie von Customers" },
				{ "fr", "Copie de Customers" } }) {
			// The language is switched before each copy, so copyFormDescription builds the name
			// from the current language's table, e.g. "de" gives "Kopie von Customers".
			I18NMessages.setLanguage(expected[0]);
			assertEquals(expected[1], mgr.copyFormDescription(desc).getName());
		}
	}
}
