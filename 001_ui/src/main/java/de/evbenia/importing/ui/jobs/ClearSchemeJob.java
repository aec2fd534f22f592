package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.ui.control.ImportController;

/**
 * Using this command the current view's {@link ImportController} is instructed to clear the
 * {@link ImportScheme} associated with the view's imported model elements. 
 */
public class ClearSchemeJob extends Job { 
	
	public static final CommandType COMMAND = new CommandType( ClearSchemeJob.class);
	
	public ClearSchemeJob() {
		super();
	}

	@Override
	public synchronized void execute( JobContext ctx) {
		// The controller is resolved from the anchor's properties with no null check, so this job
		// only works when invoked from a view that carries an ImportController.
		ImportController controller =  (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		controller.clearScheme();		
	}
	
}
