package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.ui.control.ImportController;

/**
 * If the system clipboard contains valid data irt. an import scheme, using this command the data in the clipboard 
 * is loaded using the current view's {@link ImportController}. 
 */
public class PasteFromClipboardJob extends Job { 
	
	public PasteFromClipboardJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( PasteFromClipboardJob.class);
	
	@Override
	public synchronized void execute( JobContext ctx) {
		// There is no null check, so the anchor must provide an ImportController. Whether the
		// clipboard content is usable is decided by the controller.
		ImportController controller =  (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		controller.loadClipboardData();
	}
	
}
