package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.preview.view.DataMergerDialog;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Using this command the current view's {@link ImportController} is instructed to apply the produced model elements 
 * from the MERGE phase to the workspace's overall model structure and to create the final model elements. The user
 * might use the same command to cancel the applying operation.
 */
public class MergeImportedDataJob extends Job { 
	
	@SuppressWarnings("unchecked")
	public static final CommandType COMMAND = new ConditionalCommandType(
			MergeImportedDataJob.class,
		
			// The single dialog moves to each newly active preview, so there the enablement follows
			// the dialog's current controller rather than the one found when the button was set up.
			ctx -> {
				Object window = PropertyUtil.findPropertyValue( ctx.anchor, WorkbenchWindow.class);
				ObservableValue<ImportController> controller = window instanceof DataMergerDialog 
						? ((DataMergerDialog) window).controllerProp
						: new SimpleObjectProperty<>( (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class));
				return BooleanExpression.booleanExpression( controller.flatMap( c -> c.dataPending)); 
			}
	);
	
	@Override
	public synchronized void execute( JobContext ctx) {
		ImportController controller =  (ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		// The toggled state marks a running merge. Invoking the command again while toggled
		// cancels it instead of starting another.
		if( ctx.isToggled()) {
			controller.cancelImport();
			ctx.setToggled(false);
			return;
		}
		
		// The merge runs in a new thread. The toggled flag is set for its duration, so a second
		// invocation reaches the cancel branch above.
		ctx.setToggled(true);
		ExecutionEngine.runInNewThread( new Task( I18NKeys.mergeData, true) {
			@Override
			public void execute() {
				try {
					controller.applyToModel( this);
				} finally {
					ctx.setToggled(false);
				}
			}
		});
	}

}
