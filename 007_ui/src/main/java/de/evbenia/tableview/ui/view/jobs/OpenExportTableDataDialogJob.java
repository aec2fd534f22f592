/*
 * Opens the table data export dialog. It creates and registers the dialog with the default windows
 * manager on first use and reopens that same instance on later calls. The command is bound to a
 * model tree table area, but execute reads nothing from the context.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.tableview.ui.view.dialogs.ExportTableDataDialog;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

public class OpenExportTableDataDialogJob extends Job
{
	public static final CommandType  COMMAND
					= new WindowDependentCommandType ( OpenExportTableDataDialogJob.class, ModelTreeTableArea.class, null );

	/**
	 * Static and shared by every job instance. It is null until the first execute.
	 */
	private static ExportTableDataDialog dialog; // The dialog is managed by{@link WindowsManager#registerWindow}.

	@Override
	public synchronized void execute( JobContext ctx )
	{
		WindowsManager windowsMgr = WindowsManager.getDefault();
		if ( dialog == null )
		{
			dialog = new ExportTableDataDialog ();
			windowsMgr.registerWindow( dialog );
		}

		windowsMgr.openWindow( dialog );
	}
}
