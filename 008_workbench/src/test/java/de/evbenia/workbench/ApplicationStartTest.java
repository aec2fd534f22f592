package de.evbenia.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.runtime.Main;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.workbench.ui.view.ApplicationMainWindow;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main starts the startup services found through ServiceLoader; the workbench's Application among
 * them keeps the program running and opens the main window. Needs a display (Xvfb).
 */
class ApplicationStartTest {

	@Test
	void mainStartsTheApplicationWhichOpensTheMainWindow(@TempDir Path dir) throws Exception {
		SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());

		assertTrue(Main.getDefault().start(new String[0]));

		WorkbenchWindow window = WindowsManager.getDefault().mainWindow;
		assertTrue(window instanceof ApplicationMainWindow);
		for (int i = 0; i < 200 && !window.isVisible(); i++)
			Thread.sleep(50);
		assertTrue(window.isVisible());
	}
}
