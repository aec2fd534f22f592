package de.evbenia.importing.ui.jobs;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.preview.view.DataMergerPreView;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Using this command a new instance of {@link DataMergerPreView} is created. The last used {@link ImportController}
 * is reused if no open view is associated with it anymore and its data has not been processed yet.
 */
public class OpenDataMergerPreViewJob extends Job { 
	
	public OpenDataMergerPreViewJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( OpenDataMergerPreViewJob.class, true);
	
	/**
	 * This is shared across invocations. It is cleared once that controller's data has been
	 * processed, so a processed controller is never reused.
	 */
	private static ImportController lastController;

	@SuppressWarnings("unchecked")
	@Override
	public void execute( JobContext ctx) {

		Environment env = StartUpManager.getDefault().getEnv();
		// Without an environment no controller can be created, so the job does nothing.
		if( env == null) return;
		
		ViewWindowsManager windowsMgr = ViewWindowsManager.getDefault();
		
		// the last controller is only reused if none of the open views still refers to it
		boolean useLast = lastController != null;
		search:
		if( useLast) {
			for( IViewArea area: windowsMgr.getAllViews()) {
				// Views are matched by comparing their view key with the controller itself.
				if( area.getViewKey() != null && area.getViewKey().equals( lastController)) {
					useLast = false;
					break search;
				}
			}
		}
			
		ImportController controller = (useLast) ? lastController : new ImportController( env);
		
		DataMergerPreView view = new DataMergerPreView( controller);
		
		// The controller is remembered before the view is added, so the next invocation can
		// consider it for reuse.
		lastController = controller;
		windowsMgr.addView( view);
				
		// Once the new view becomes active, the listener removes itself and the next chained
		// command runs later with the same context.
		BindUtils.addAndRunListener( GeneralUIObservables.activeArea, new ChangeListener<IActivatable>() {

			@Override
			public void changed( ObservableValue<? extends IActivatable> o, IActivatable old, IActivatable active) {
				if( active == view) {
					o.removeListener( this);
					FXRunner.runLater( () -> {
						COMMAND.runNextCommand( ctx);
					});
				}
			}
		});
		
		// A reused controller already carries this listener from the invocation that created it.
		if( !useLast) controller.dataProcessed.addListener( (o, old, processed) -> {
			// The identity check keeps a newer controller from being forgotten when an older one
			// finishes processing.
			if( processed && controller == lastController) {
				lastController = null;
			}
		});
		
	}
}
