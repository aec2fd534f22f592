/*
 * Exports each view description selected in the explorer to a file the user picks in a save
 * dialog. For every selected view, the job reduces the filter text in ctx.params to the
 * name/extension pairs that fit the view's extension and adds a default file name. It then runs
 * the inherited dialog with a context of its own. The file left in that context goes to the
 * manager's exporters in turn until one reports success.
 */
package de.evbenia.tableview.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.jobs.SaveFileDialogJob;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.ExplorerArea;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.views.persistence.IDescriptionExporter;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.workbench.ui.view.ApplicationMainWindow;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.scene.control.TreeItem;

public class
ExportViewJob extends SaveFileDialogJob {

	/**
	 * Shared command type that the constructor assigns to each instance; the lambda reads the
	 * startup manager's environment only when it is called.
	 */
	public static final CommandType COMMAND = new ExistenceCommandType (ExportViewJob.class, () -> StartUpManager.getDefault().environment, true);
	
	
	public
	ExportViewJob () {
		command = COMMAND;
	}
	
	
	@Override
	public void
	execute (
			JobContext ctx ) { 
		
		Environment env = StartUpManager.getDefault().getEnv();
		// The manager is looked up by component name and cast; only its savers list is used, once
		// a file is chosen.
		ViewDescriptionsManager mgr = (ViewDescriptionsManager)env.getComponent( "ViewsManager" );
		ExplorerArea explorer = ((ApplicationMainWindow)WindowsManager.getDefault().mainWindow).getExplorerPane();
		
		List<TreeItem<IExplorerEntry>> selected = explorer.getSelectedViews();
		String filterText = ctx.params;
		for ( TreeItem<IExplorerEntry> sel : selected ) {
			if ( sel.getValue() instanceof IViewDescription ) {
				 
				IViewDescription desc = (IViewDescription)sel.getValue();
				StringBuilder sb = new StringBuilder();
				// Filter text is a first part followed by name/pattern pairs; e.g.
				// "Save|Table|*.tbl|All|*.*" with extension "tbl" keeps "Save|Table|*.tbl" and
				// drops the "All" pair.
				String[] parts = filterText.split("\\|");
				if ( parts.length > 0 ) {
					sb.append( parts[0] );
				}
				if ( parts.length > 1 ) {
					for ( int i=1; i<parts.length; i++ ) {
						// A last part with no partner is never appended.
						if ( parts.length > i+1 ) {
							String ext = parts[i+1];
							if ( ext.endsWith( desc.getExtension() ) ) {
								sb.append("|").append(parts[i]).append("|").append(parts[i+1]);
							}
							// Skips the pattern half of the pair just examined, so the loop steps
							// two parts at a time.
							i++;
						}
					}
				}
				// The default file name is always added last, e.g. "|Report.tbl".
				sb.append("|").append( desc.getName() ).append(".").append( desc.getExtension() );
				// ctx.params is overwritten, but the next selected view starts from the original
				// filter text.
				ctx.params = sb.toString();
				
				// The dialog gets a context of its own to put the chosen file in: the explorer's
				// context always answers its focused entry as primary element.
				JobContext fileCtx = new JobContext( null );
				fileCtx.anchor = ctx.anchor;
				fileCtx.params = ctx.params;
				super.execute( fileCtx );
				
				Object file = fileCtx.getPrimaryElement();
				// Nothing is exported unless the dialog context holds a File as its primary
				// element.
				if ( file instanceof File ) {
					// Exporters are tried in order; the first that returns true ends the loop,
					// while false or an IOException (which is shown as an error) moves on to the
					// next one.
					for ( IDescriptionExporter saver : mgr.savers ) {
						try {
							if ( saver.exportViewDescription( desc, (File)file ) ) {
								break;
							}
						} catch ( IOException e ) {
							Logger.showError( this, I18NKeys.exportViewSaveProblem, e );
						}
					}
				}
			}
		}
	}
}
