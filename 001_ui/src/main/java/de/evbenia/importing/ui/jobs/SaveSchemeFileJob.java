package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.jobs.OpenFileDialogJob;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;

/**
 * Using this command the current view's {@link ImportController} is instructed to save the current {@link ImportScheme}
 * it wraps to the corresponding file. The {@link File} object defining the save location must be given as {@link JobContext#getPrimaryElement()}.
 * If not given the user is prompted to specify. 
 */
public class SaveSchemeFileJob extends Job {
	
	public static final CommandType COMMAND = new OpenFileDialogJob.FileCommandType( SaveSchemeFileJob.class) {

		@Override
		public boolean prepareContext( JobContext ctx) {
			// The controller is kept in a static field for execute to use, so prepareContext must
			// run before execute.
			controller = (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
			
			if( controller != null) {
				
				ImportScheme scheme = controller.getScheme();
				
				// An empty scheme aborts the command with a message. A known file name is appended
				// to the params after a '|' separator.
				if( !scheme.isEmpty()) {
					if( !scheme.getFileName().isEmpty())
						ctx.params += "|" + scheme.getFileName();
					return true;
				} else Logger.showMessage( I18NKeys.emptyScheme);
			}

			return false;
		}
		
	};
	
	private static ImportController controller;
	
	@Override
	public synchronized void execute( JobContext ctx) {			
		// Anything other than a File as the primary element is ignored without feedback.
		if( ctx.getPrimaryElement() instanceof File) {		
			controller.saveScheme( (File) ctx.getPrimaryElement());
		}
	}

}
