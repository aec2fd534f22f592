package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;

/**
 * Using this command the current view's {@link ImportController} is instructed to load the data from the file
 * specified using the {@link JobContext#getPrimaryElement()} object of the current {@link JobContext}.
 * For each {@link JobContext} one file is accepted, files and their locations are communicated using a
 * {@link File} or a {@link String} of the following form 'file:/C:\...'. A scheme file (.importScheme) is
 * passed on to {@link SetSchemeFileJob}. If the file extension is .xlsx or .txt and the file exists
 * it is set as the file to import. 
 */
public class SetFileToLoadJob extends Job { 
	
	public SetFileToLoadJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( SetFileToLoadJob.class);
	
	@Override
	public synchronized void execute( JobContext ctx) {
		ImportController controller =  (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		
		Object prim = ctx.getPrimaryElement();
		File file = null;
				
		if( prim instanceof String) {
			// Text may hold several CRLF-separated entries, and only the first one is considered.
			String[] parts = ((String) prim).split( StringUtil.CRLF);
			
			// Scheme files are handed to SetSchemeFileJob's command with the same context, and
			// this job stops.
			if( parts[0].endsWith( ".importScheme")) {
				SetSchemeFileJob.COMMAND.execute( ctx);
				return;
			} else {
				// This strips the 'file:/' prefix by character count: 'file:/C:\data.txt' becomes
				// 'C:\data.txt'. Paths without a drive letter keep their leading slash.
				if( parts[0].startsWith( "file:/")) parts[0] = parts[0].substring( parts[0].matches( "file:/[A-Za-z]:.*") ? 6 : 5);
				file = new File( parts[0]);
			}
			
		} else if( prim instanceof File) {
			file = (File) prim;
		}
		
		if( file != null) {
			String name = file.toString();
			// Only existing .xlsx or .txt files are accepted. The check is case-sensitive, so
			// '.XLSX' is ignored without feedback.
			if( (name.endsWith( ".xlsx") || name.endsWith( ".txt")) && file.exists()) {
				controller.setFileToImport( file);
			}
		}
	}
	
}
