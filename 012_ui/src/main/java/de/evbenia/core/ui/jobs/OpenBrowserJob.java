package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.ui.workbench.view.App;

public class OpenBrowserJob extends Job {

	public static final CommandType COMMAND = new CommandType(OpenBrowserJob.class);
	
	/**
	 * Opens a browser with the URL in the <code>ctx.params</code>.<br> 
	 * The job supports {@link I18NContributedKey I18NContributedKey} for the URL, 
	 * i.e., instead of an address the user may supply an I18N-key, if the key 
	 * cannot be found in the properties database the {@link JobContext#params params} 
	 * value is used. 
	 */
	@Override
	public void execute(JobContext ctx) {
		
		String url = ctx.params;
		// The params value doubles as an I18N key: a message found for it replaces the address,
		// otherwise the raw params value is used.
		String localized = I18NMessages.getMessage(new I18NContributedKey(url));
		if (localized != null){
			url = localized;
		}
		
		// Null params with no message found means there is nothing to open.
		if (url == null)
			return;
		
		App.startBrowser(url);
		
	}// execute
	
}// class
