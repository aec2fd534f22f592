/*
 * Opens an existing repository from a file taken from the context, on a new thread.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.startup.StartUpManager;

import java.io.File;

/**
 * Opens a repository file and sets the new environment as active.
 */
public class OpenRepositoryJob extends Job{

    public static final CommandType COMMAND = new ExistenceCommandType(OpenRepositoryJob.class, () -> StartUpManager.getDefault().environment, false);
    
    @Override
    public synchronized void execute(final JobContext ctx) {
        Object prim = ctx.getPrimaryElement();
        if (prim instanceof File) {
            final File file = (File)prim;
            // The environment check runs inside the new thread, so a repository is selected only
            // if no environment is active at that moment; otherwise nothing happens. The false
            // argument means open rather than create.
            ExecutionEngine.runInNewThread(()->{
                if (StartUpManager.getDefault().getEnv() == null)
                    StartUpManager.getDefault().selectRepository(file.toString(), false);
            });
        }
    }

}
