/*
 * Exercises the full path of creating a repository: StartUpManager.selectRepository registers the
 * new location, and its Environment only appears later, so the test polls for it. A
 * RepositoryPersistor initialized with that environment then writes a zip entry, and the test
 * reads the .jcmr file back from disk.
 */
package de.evbenia.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A new local repository is selected through the StartUpManager; the program's settings point its
 * instance area at a temporary folder.
 */
class NewRepositoryTest {

	@Test
	void newLocalRepositoryIsRegisteredAndWrittenToDisk(@TempDir Path dir) throws Exception {
		SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.start();

		// The expected location uses forward slashes and no extension, the form the repository
		// reports back, while the selected file name adds .jcmr.
		String location = dir.resolve("repos/Sales").toString().replace('\\', '/');
		sum.selectRepository(location + ".jcmr", true);
		// Polls up to 200 times at 50 ms, about 10 seconds, until the environment is set.
		for (int i = 0; i < 200 && sum.getEnv() == null; i++)
			Thread.sleep(50);
		Environment env = sum.getEnv();
		assertNotNull(env);
		assertEquals(location, env.policy.repository.getLocation());
		assertTrue(Files.readString(dir.resolve("instance/locations.xml")).contains(location));

		RepositoryPersistor pers = new RepositoryPersistor();
		pers.initialize(env);
		pers.zip.setEntry("MetaModel.xml", "<model/>".getBytes(StandardCharsets.UTF_8));
		pers.writeZipFile();

		try (InputStream in = Files.newInputStream(dir.resolve("repos/Sales.jcmr"));
				ZipInputStream zip = new ZipInputStream(in)) {
			boolean found = false;
			// found stays true once the entry is seen; the remaining entries are still read.
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				found |= e.getName().equals("MetaModel.xml");
			assertTrue(found);
		}
	}
}
