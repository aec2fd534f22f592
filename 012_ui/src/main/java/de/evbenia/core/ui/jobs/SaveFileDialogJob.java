package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;

/**
 * This job is built upon the OpenFileDialogJob and opens a standard FileChooser
 * in save mode. It offers an easy access through the prepare commands. 
 *
 */
public class SaveFileDialogJob extends OpenFileDialogJob {
	
	/** The prepare expression. Definitions are separated by "pipe". 
	 * The first parameter "p1" must be a literal and it is used as title. 
	 * Then it follows list of extensions, where "e1" is description "e2" the file extension.
	 * Optional, as last parameter, the default location (directory or file) can be set. 
	 *  
	 * p1|e1|e2|p2|... */
	public static final CommandType COMMAND = new CommandType(SaveFileDialogJob.class, true);
	
	/**
	 * Parsing and flow are the same as for the open dialog, but a save dialog is shown and this
	 * class's own COMMAND is chained.
	 */
	public SaveFileDialogJob() {
		forSave = true; 
		command = COMMAND;
	}
}
