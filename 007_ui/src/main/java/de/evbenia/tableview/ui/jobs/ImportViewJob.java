/*
 * Imports a view description from the file in the job context into a section or next to a selected
 * view. The target is the first selected explorer entry. With no selection, the last section is
 * used, or a new section is created when there is none. The registered loaders are tried in order,
 * and the first one that returns an element commits this job to the undo manager and sets done.
 * The error path reports both loader IOExceptions and the case where no loader accepts the file.
 */
package de.evbenia.tableview.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.ExplorerArea;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.jobs.NewViewElementJob;
import de.evbenia.views.persistence.IDescriptionImporter;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.workbench.ui.view.ApplicationMainWindow;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.scene.control.TreeItem;

public class 
ImportViewJob extends NewViewElementJob {

	public static final CommandType COMMAND = new ExistenceCommandType (ImportViewJob.class, () -> StartUpManager.getDefault().environment, true);

	
	@Override
	public void 
	execute (
			JobContext ctx ) {
		
		// Once an import has succeeded, done is non-null and later calls do nothing.
		if ( done == null ) {
			Environment env = StartUpManager.getDefault().getEnv();

			Section section = null;
			IViewDescription ref = null;
			ExplorerArea explorer = ((ApplicationMainWindow)WindowsManager.getDefault().mainWindow).getExplorerPane();
			List<TreeItem<IExplorerEntry>> selected = explorer.getSelectedViews();
			if ( !selected.isEmpty() ) {
				IExplorerEntry sel = selected.get( 0 ).getValue();
				if ( sel instanceof Section ) {
					section = (Section)sel;
				} else {
					// Any selected entry that is not a Section is cast to a view description and
					// passed to loaders as the reference.
					ref = (IViewDescription)sel;
				}
			}

			ViewDescriptionsManager mgr = (ViewDescriptionsManager)env.getComponent( "ViewsManager" );;
			if ( section == null && ref == null ) {
				List<Section> sections = mgr.getSections();
				if ( !sections.isEmpty() ) {
					// With no selection, the last section in the manager's list is the target.
					section = sections.get( sections.size()-1 );
				} else {
					JobContext sectionCtx = new JobContext( null );
					sectionCtx.params = "Section";
					// With no sections at all, one is created by running the new-element command
					// with params "Section".
					section = (Section)((NewViewElementJob)NewViewElementJob.COMMAND.execute( sectionCtx )).element;
				}
				if ( section == null ) {
					return;
				}
			}

			try {
				// A null file ends the job quietly and leaves done null.
				File file = (File)ctx.getPrimaryElement();
				if ( file != null ) {
					for ( IDescriptionImporter loader : mgr.loaders ) {
						// The first loader that returns a non-null element wins; a null result
						// moves on to the next one.
						element = loader.importViewDescription( section, ref, file );
						if ( element != null ) {
							// The job is registered as a committed transaction before the element
							// is flagged and done is set.
							mgr.undoMgr.addAndCommitTransaction( this );
							element.setNewlyCreated( true );
							done = true;
							break;
						}
					}
					// No loader accepted the file; the extension goes into the error message,
					// which the catch below shows.
					if ( done == null ) {
						String ext = FileUtil.getExtension( file.getName() );
						throw new IOException( I18NMessages.getMessage( I18NKeys.importViewNoLoader, ext ) );
					}
				}
			} catch ( IOException e ) {
				Logger.showError( this, I18NKeys.importViewLoadProblem, e );
			}
		}
	}
	
	
	/**
	 * Depends on element, which a successful execute sets.
	 */
	public II18nMsg 
	getMsg() {
		
		return new I18NMessage( I18NKeys.importView, element.getDescription() );
	}
}
