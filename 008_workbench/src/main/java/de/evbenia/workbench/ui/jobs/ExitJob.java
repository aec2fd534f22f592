/*
 * Closes the main window of the default windows manager, which ends the application.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.workbench.control.WindowsManager;

/**
 * This Job exits the application by closing the main window.
 */
public class ExitJob extends Job {
    
    public static final CommandType COMMAND =
            new CommandType(ExitJob.class);

	@Override
	public void execute(final JobContext ctx) {
	    // The close is handed to a new thread from the execution engine rather than run in the
	    // calling job.
	    ExecutionEngine.runInNewThread(()->{
	        WindowsManager.getDefault().mainWindow.close();
	    });
	}
	
}
