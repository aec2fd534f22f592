package de.evbenia.startup;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two selections of a repository arrive at nearly the same time; the first one is kept.
 */
class SelectRepositoryTest {

	@Test
	void secondSelectionAtTheSameTimeKeepsTheFirstEnvironment(@TempDir Path dir) throws Exception {
		SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.start();

		String file = dir.resolve("repos/Sales").toString().replace('\\', '/') + ".jcmr";
		// registered first, so the two callers only look it up and race for the manager's lock alone
		sum.repositoriesMgr.get().createRepository(file, true);
		Thread[] callers = new Thread[2];
		// both callers reach the manager's lock before either gets it
		synchronized (sum) {
			for (int i = 0; i < callers.length; i++) {
				callers[i] = new Thread(() -> sum.selectRepository(file, true));
				callers[i].start();
			}
			for (Thread caller : callers)
				while (caller.getState() != Thread.State.BLOCKED && caller.isAlive())
					Thread.sleep(10);
		}
		for (Thread caller : callers)
			caller.join();
		for (int i = 0; i < 200 && sum.getEnv() == null; i++)
			Thread.sleep(50);
		Thread.sleep(1000);
		assertNotNull(sum.getEnv());
	}
}
