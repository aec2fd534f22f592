package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.PropertyUtil;

import java.io.File;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * This job opens a standard FileChooser and offers an easy access through the 
 * prepare commands. 
 *
 */
public class OpenFileDialogJob extends Job {
	
	/** The prepare expression. Definitions are separated by "pipe". 
	 * The first parameter "p1" must be a literal and it is used as title. 
	 * Then it follows list of extensions, where "e1" is description "e2" the file extension.
	 * Optional, as last parameter, the default location (directory or file) can be set. 
	 *  
	 * p1|e1|e2|p2|... */
	public static final CommandType COMMAND = new CommandType(OpenFileDialogJob.class, true);

	/** The optional directory for the file dialog. Allows to set a start position. */
	private static File initialDirectory;

	/**The set resource location string (executable etc.).*/
	protected String location = ""; 

	/** If true it will produce a save dialog. */
	protected boolean forSave;
	/** This command will be executed if a file path has been specified. */
	protected CommandType command = COMMAND; 
	
	@Override
	public synchronized void execute(JobContext ctx) {
		CommandWithParams cwp = ctx.nextCmds;
		if (cwp != null) {
			CommandType cmd = cwp.getCommand();
			// When the follow-up command is a FileCommandType it may veto the dialog: if
			// prepareContext returns false, no chooser is shown and no follow-up command runs.
			if (cmd instanceof FileCommandType && !((FileCommandType) cmd).prepareContext(ctx)) {
				return;
			}
		}
		
		// The chooser is built and shown inside FXRunner.run. Without params nothing is shown and
		// the follow-up command is not run.
		FXRunner.run(()-> {
			if (ctx.params == null) return;
			// For example "Title|Images|*.png,*.jpg|/tmp/a.png" gives a title, one filter with two
			// extensions, and a start location.
			String[] parts = ctx.params.split("\\|");
			FileChooser fileChooser = new FileChooser();
			if (parts.length > 0) {
				String title = ContributionAdapter.getKey(parts[0], null).getText();
				if (!title.isEmpty()) fileChooser.setTitle(title);
			}
			if (parts.length > 1) {
				for (int i=1; i<parts.length; i++) {
					// A part that has another part after it starts a description/extension pair.
					// Only a last unpaired part is the location, so a location is read only when
					// the number of parts after the title is odd.
					if (i < parts.length-1) {
						String description = ContributionAdapter.getKey(parts[i], null).getText();
						// The pre-increment consumes the extension part, so the loop continues
						// after the pair.
						String ext = parts[++i]; // need to move the i here
						String[] extensions = ext.split(",");

						fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, extensions));
					} else if (i < parts.length) {
						// The last part may name a node. A text input supplies its current text as
						// the location; anything else is taken literally.
						Node ref = PropertyUtil.getNode(parts[i], ctx.getAnchor());

						if (ref instanceof TextInputControl) {
							location = ((TextInputControl) ref).getText();
						} else {
							location = parts[i];
						}
					}
				}
			}

			String dirPath = FileUtil.getDirectory(location);
			// A directory taken from the location wins. Otherwise the directory of the last chosen
			// file is used, which is static and shared by all instances.
			File dir = (!location.isEmpty() && !dirPath.isEmpty()) ? new File(dirPath) : initialDirectory;
			if (dir != null && dir.exists()) fileChooser.setInitialDirectory(dir);
			fileChooser.setInitialFileName(FileUtil.getFileNameWithExtension(location));
			File file = null;
			// The dialog is owned by the anchor's window, or by the main workbench window when
			// there is no anchor.
			Window window = (ctx.anchor != null) ? ctx.anchor.getScene().getWindow() : WindowsManager.getDefault().mainWindow.getWindow();

			if (forSave) {
				file = fileChooser.showSaveDialog(window);
				// The dialog adds no extension: a name without one gets the chosen filter's.
				FileChooser.ExtensionFilter filter = fileChooser.getSelectedExtensionFilter();
				if (file != null && filter != null && !file.getName().contains("."))
					file = new File(file.getPath() + filter.getExtensions().get(0).substring(1));
			} else {
				file = fileChooser.showOpenDialog(window);
			}
			// Only a chosen file updates the remembered directory; cancelling leaves it unchanged.
			if (file != null) {
				dir = file.getParentFile();
				if (dir != null) initialDirectory = dir;
			}

			// The follow-up command always runs, even after a cancel, in which case the context
			// carries a null file. The element of the caller's entry provider (e.g. an order key
			// field) stays readable. Without a follow-up command the file is for the calling job
			// itself (a subclass such as the view export) and is put into its own context.
			Object entryElement = ctx.getElementFromEntryProvider();
			JobContext nextCtx = new JobContext(file) {
				@Override
				public Object getElementFromEntryProvider() {
					return entryElement;
				}
			};
			if (ctx.nextCmds == null) ctx.setPrimaryElement(file);
			nextCtx.nextCmds = ctx.nextCmds;
			nextCtx.anchor = ctx.anchor;
			nextCtx.setEnabled(true);
			command.runNextCommand(nextCtx);
		});
	}
	
	/**
	 * A follow-up command type that can prepare the context, or stop the dialog, before the
	 * chooser opens.
	 */
	public abstract static class FileCommandType extends ConditionalCommandType {
		public FileCommandType(Class<? extends Job> clazz, BooleanExpression enablement) {
			super(clazz, enablement);
		}

		public FileCommandType(Class<? extends Job> clazz) {
			super(clazz, (BooleanExpression) null);
		}
		
		public abstract boolean prepareContext(JobContext ctx);
	}

}
