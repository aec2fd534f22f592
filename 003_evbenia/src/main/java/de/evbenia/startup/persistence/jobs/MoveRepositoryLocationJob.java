/*
 * Completes the new repository held by the RepositoryPersistor's policy. If the job's primary
 * element is a File, the repository's jcmr file and runtime directory are copied beside that file
 * under an adapted name and the temporary originals are deleted. The repository is then relocated,
 * registered with the RepositoriesManager and saved. If the primary element is null, the temporary
 * originals are only deleted, and any other element, or no persistor in the environment, changes
 * nothing.
 */
package de.evbenia.startup.persistence.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.policies.RepositoryStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MoveRepositoryLocationJob extends Job {
	/**
	 * The {@link CommandType} instance to be used.
	 */
	public final static CommandType COMMAND = new CommandType(MoveRepositoryLocationJob.class);

	/**
	 * True if the blank new repository is put into the repositories - list else false.
	 */
	public static boolean isNewRepositorySaved;

	@Override
	public synchronized void execute(final JobContext ctx) {
		final Object primary = ctx.getPrimaryElement();
		final Environment env = StartUpManager.getDefault().getEnv();
		final RepositoryPersistor pers = env != null ? (RepositoryPersistor) env.getComponent("RepositoryPersistor")
				: null;
		if (pers != null) {
			final RepositoryStructurePolicy policy = pers.env.policy;
			if (primary instanceof File) {
				final File file = (File) primary;
				final String path = file.toString();
				final String name = FileUtil.getFileName(path);
				final String fileName = FileUtil.adaptName(name);
				final String dir = FileUtil.getDirectory(path);
				try {
					// The try-with-resources block closes both streams before the source jcmr
					// resource is deleted below.
					try (final FileOutputStream out = new FileOutputStream(
							dir + "/" + fileName + "." + "jcmr");
							final InputStream in = policy.getAppJcmrResource(false).getInputStream()) {
						FileUtil.copyData(out, in);
					}
					policy.getAppJcmrResource(false).delete();
					final String runtime = policy.getRuntimeLocation().getFullPath();
					// The runtime data is copied first, and only then is the parent of the old
					// runtime location removed.
					FileUtil.copyDir(runtime, dir + "runtime/" + fileName + "/");
					FileUtil.deleteDir(new File(runtime).getParentFile());
					final Repository rep = policy.repository;
					rep.setLocation(dir + fileName);
					// The display name keeps the name as given, while the file and directory names
					// use the adapted form.
					rep.setDisplayName(name);
					final RepositoriesManager mgr = StartUpManager.getDefault().repositoriesMgr
							.get();
					mgr.addRepository(policy.repository);
					mgr.saveState();
					isNewRepositorySaved = true;
				} catch (final Exception e) {
					Logger.logInternalError(this, "Problem: cannot copy new repository", e);
				}
			} else if (primary == null) {
				// delete the unused empty new repository.
				try {
					policy.getAppJcmrResource(false).delete();
					final String runtime = policy.getRuntimeLocation().getFullPath();
					FileUtil.deleteDir(new File(runtime).getParentFile());
				} catch (final IOException e) {
					Logger.logInternalError(this, "Problem: cannot delete unused new repository", e);
				}
			}
		}
	}
}
