package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.jobs.OpenFileDialogJob;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A Job for exporting the locations of repositories to a file.
 */
public class ExportRepositoryLocationsJob extends Job {

	public static final CommandType COMMAND = new OpenFileDialogJob.FileCommandType(ExportRepositoryLocationsJob.class){

	    @Override
        public boolean prepareContext(final JobContext ctx) {
	        // The selection is stored in the static toExport, which execute reads later. Every
	        // selected element must be a Repository, or the cast fails. A table and a list both
	        // give their selection through getElements.
	        toExport = ctx.getElements().stream().map(o->(Repository)o).collect(Collectors.toList());
	        if (!toExport.isEmpty()) {
	            // A suggested file name is appended after "|". One repository named "Main Repo"
	            // gives "location_for_Main_Repo.xml". Several give "locations.xml".
	            ctx.params += ("|" + (toExport.size() == 1 ? 
	                    "location_for_"+toExport.get(0).getDisplayName().replaceAll(" ", "_") :
	                    "locations") + "." + "xml");
	            return true;
	        }
	        // With an empty selection, false is returned and no file dialog context is prepared.
	        return false;
	    }
	    
	};
	private static List<Repository> toExport;

	@Override
	public synchronized void execute(final JobContext ctx) {
	    Object file = ctx.getPrimaryElement();
	    // Nothing is exported unless the primary element is a File.
	    if (file instanceof File)
	        StartUpManager.getDefault().repositoriesMgr.get().exportLocationsFile(toExport, (File)file);
	}
	
}
