package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;

/**
 * After the user has specified an external data source for importing a new model elements this command
 * can be used to instruct the application to load the data using the current view's {@link ImportController}.
 */
public class LoadExternalDataJob extends Job { 
	
	public LoadExternalDataJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( LoadExternalDataJob.class);
	
	@Override
	public synchronized void execute( JobContext ctx) {
		ImportController controller =  (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		// While a load is in progress, further invocations do nothing rather than start a second
		// load.
		if( controller.isLoading()) return;
		
		// Existing data is replaced only after the user confirms the override prompt. Declining
		// leaves the current preview untouched.
		if( controller.hasData() && !Logger.logMessage( Message.createConfirmMessage( I18NKeys.overridePreview))) return;
		controller.loadData();
	}
	
}
