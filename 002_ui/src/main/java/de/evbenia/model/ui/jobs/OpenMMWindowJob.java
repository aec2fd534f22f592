package de.evbenia.model.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.model.ui.metamodel.view.MetaModelWindow;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.jobs.StartEmptyRepositoryJob;

import java.util.List;

/**
 * Open the {@link MetaModelWindow}.
 */
public class OpenMMWindowJob extends Job {

	/**
	 * The singleton used for registration.
	 */
	@SuppressWarnings("synthetic-access")
	public static final CommandType COMMAND = new ExistenceCommandType(OpenMMWindowJob.class, ()->StartUpManager.getDefault().environment, true) {
		@Override
		public void initializeContext(final JobContext ctx, List<CommandType> chain){
			// skip if the chain starts an empty repository
			for(CommandType cmd : chain){
				// A matching command class or any subclass of StartEmptyRepositoryJob anywhere in
				// the chain returns here, skipping the inherited context initialization.
				if(StartEmptyRepositoryJob.class.isAssignableFrom(cmd.clazz))
					return;
			}
			super.initializeContext(ctx, chain);
		}
	};

	/**
	 * Holds the singleton opened for the configuration of the meta model.
	 */
	private static MetaModelWindow window;

	/* (non-Javadoc)
	 * @see de.evbenia.core.commands.Job#execute(de.evbenia.core.commands.JobContext)
	 */
	@Override
	public synchronized void execute(JobContext ctx){
		WindowsManager windowsMgr = WindowsManager.getDefault();

		// The window is static, so all instances share one MetaModelWindow, created and registered
		// only on the first run.
		if(window == null){
			window = new MetaModelWindow();
			windowsMgr.registerWindow(window);
		}

		// A window that is already showing is left as it is.
		if(!window.isVisible())
			windowsMgr.openWindow(window);
	}
}
