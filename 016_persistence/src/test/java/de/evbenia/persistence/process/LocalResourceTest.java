/*
 * Checks that a resource on a file host can be written, appended to, read back as text, listed,
 * renamed and checked on disk, using a JUnit temporary folder as the host directory.
 */
package de.evbenia.persistence.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.persistence.entities.Resource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A repository resource in a local folder is written, read back, listed and renamed through Resource. */
class LocalResourceTest {

	@Test
	void resourceIsWrittenAndReadBackInALocalFolder(@TempDir Path dir) throws IOException {
		// The trailing slash matters because the local manager builds a file path by gluing the
		// resource path onto the host's URL path.
		Resource root = ResourceManager.createResource(dir + "/");
		Resource file = root.createResource("repo/main.jcmr");

		file.write("first");
		// The read below must show both pieces in order, so append adds to the file instead of
		// replacing it.
		file.append(" second");

		assertTrue(file.isLocalResource());
		assertEquals("first second", file.read());
		// Reads the real file, so the content is checked on disk as well as through Resource.
		assertEquals("first second", Files.readString(dir.resolve("repo/main.jcmr")));
		assertEquals(List.of(file), file.getDirectory().members());
	}

	@Test
	void missingResourceReadsAsNullAndRenameStaysInItsDirectory(@TempDir Path dir) throws IOException {
		Resource file = ResourceManager.createResource(dir + "/").createResource("repo/main.jcmr");
		// A file that was never written reads as null instead of throwing.
		assertNull(file.read());

		file.write("data");
		// The rename stays in repo/ and updates the path of the same Resource object.
		file.rename("main.jcmr.old");
		assertEquals("repo/main.jcmr.old", file.path);
		assertEquals("data", Files.readString(dir.resolve("repo/main.jcmr.old")));
		assertFalse(Files.exists(dir.resolve("repo/main.jcmr")));

		// A new name that holds a slash is refused, so the file cannot move out of its directory
		// this way.
		assertThrows(IOException.class, () -> file.rename("../elsewhere.jcmr"));
	}
}
