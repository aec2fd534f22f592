/*
 * Closes the window that holds the anchoring control by firing a window-close request on it, so
 * close-request handlers on that window take part instead of the window being hidden directly.
 */
package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;

import javafx.event.Event;
import javafx.scene.control.Control;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class CloseDialogJob extends Job {

	public static final CommandType COMMAND = new CommandType(CloseDialogJob.class);
	
	/**
	 * Closes the window by sending window-close-request.
	 */
	@Override
	public synchronized void execute(JobContext ctx){

		// Anchors that are not controls, null included, are ignored and nothing is closed.
		if (ctx.anchor instanceof Control){
			Window window = ctx.anchor.getScene().getWindow();
			Event.fireEvent(window, new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
		}
		
	}// execute
	
}// class
