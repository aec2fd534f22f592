/*
 * Reads a file of repository locations and passes it to the repositories manager for import.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.startup.StartUpManager;

import java.io.File;

/**
 * A Job for importing previously exported locations.
 */
public class ImportRepositoryLocationsJob extends Job {

	public static final CommandType COMMAND = new CommandType(ImportRepositoryLocationsJob.class);

	@Override
	public synchronized void execute(final JobContext ctx) {
	    Object prim = ctx.getPrimaryElement();
	    // Only a File element is imported; anything else, including a null element, leaves the job
	    // doing nothing.
	    if (prim instanceof File)
	        StartUpManager.getDefault().repositoriesMgr.get().importLocationsFile((File)prim);
	}
	
}
