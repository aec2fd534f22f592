package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;
import java.util.List;

/**
 * Using this command the current view's {@link ImportController} is instructed to set the {@link ImportScheme}
 * specified in a scheme file (.importScheme). The scheme or file object must be given as the first context
 * element. Valid types of elements are {@link ImportScheme}, {@link File} and {@link String} where the later
 * is a file path of the form 'file:/C:\...'. The scheme is set and the data is loaded.
 */
public class SetSchemeFileJob extends Job {
	
	public SetSchemeFileJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( SetSchemeFileJob.class);
	public static final String SCHEME = ".importScheme";
	
	@Override
	public synchronized void execute( JobContext ctx) {
		ImportController controller =  (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		
		List<Object> list = ctx.getElements();
		
		// An empty element list leaves prim null, so no type matches and nothing happens.
		Object prim = (!list.isEmpty()) ? list.get( 0) : null;
		ImportScheme scheme = null;
		
		if( prim instanceof ImportScheme) {
			scheme = (ImportScheme) prim;
			// A new ImportScheme is built from the given scheme's file instead of using the passed
			// instance.
			scheme = new ImportScheme( scheme.getFile());
		} else if( prim instanceof File) {
			scheme = new ImportScheme( (File) prim);
		} else if( prim instanceof String) {
			String[] parts = ((String) prim).split( StringUtil.CRLF);
			File file;
			// Unlike SetFileToLoadJob, every CRLF-separated entry is scanned and the first one
			// ending in SCHEME wins. For example, 'a.txt' followed by 'file:/C:\b.importScheme'
			// yields 'C:\b.importScheme'.
			for( int i = 0; i < parts.length; i++) {
				if( parts[i].endsWith( SCHEME)) {
					if( parts[i].startsWith( "file:/")) parts[i] = parts[i].substring( parts[i].matches( "file:/[A-Za-z]:.*") ? 6 : 5);
					file = new File( parts[i]);
					scheme = new ImportScheme( file);
					break;
				}
			}
		}
		
		// Without a recognised scheme the controller is left unchanged.
		if( scheme != null) {
			controller.setSchemeAndLoad( scheme);
		}
	}
	
}
