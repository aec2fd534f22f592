package de.evbenia.workbench.ui.images;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Repository;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Images of a repository in a temporary folder, registered, deleted and loaded again by a second
 * manager as at the next start. Needs a display (Xvfb).
 */
class ImageManagerTest {

	@Test
	void deletedLastImageStaysDeletedAtTheNextStart(@TempDir Path dir) throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		Path png = dir.resolve("logo.png");
		try (InputStream in = ImageManager.class.getClassLoader().getResourceAsStream("images/image_loading.png")) {
			Files.copy(in, png);
		}
		Repository repository = new Repository(null, false);
		repository.setLocation(dir.resolve("Sales").toString().replace('\\', '/'));
		Environment env = new Environment(repository);

		ImageManager mgr = start(env);
		ImageWrapper image = mgr.newImage(png.toString(), true);
		assertNotNull(image);
		image.setDeleted(true);

		assertTrue(start(env).getFixImages().isEmpty());
	}

	private static ImageManager start(Environment env) throws Exception {
		ImageManager mgr = new ImageManager();
		mgr.initialize(env);
		mgr.start();
		// waits until the image list is loaded
		mgr.getImage(0);
		return mgr;
	}
}
