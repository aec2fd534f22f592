package de.evbenia.model.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.model.ui.metamodel.view.MetaModelTypeDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Open a dialog for editing a type of the meta model.
 */
public class OpenMetaModelTypeDialogJob extends Job {

	/**
	 * The singleton used for registration.
	 */
	public static final CommandType COMMAND = new CommandType(OpenMetaModelTypeDialogJob.class);

	/* (non-Javadoc)
	 * @see de.evbenia.core.commands.Job#execute(de.evbenia.core.commands.JobContext)
	 */
	@Override
	public synchronized void execute(JobContext ctx){
		TypeFacade type = (TypeFacade)ctx.getPrimaryElement();
		WindowKey key = MetaModelTypeDialog.getKeyFor(type);
		WindowsManager windowsMgr = WindowsManager.getDefault();
		// One dialog per type key: a dialog already registered for this type is reused, not
		// rebuilt.
		MetaModelTypeDialog dialog = (MetaModelTypeDialog)windowsMgr.getWindow(key);

		final boolean created = dialog == null;
		if(created){
			dialog = new MetaModelTypeDialog(type);
			windowsMgr.registerWindow(dialog);
		}

		windowsMgr.openWindow(dialog, ctx.anchor);

		// close if type deleted
		final MetaModelTypeDialog openedDialog = dialog;
		// A listener is added only when the dialog is created, not when it is reused.
		if(created) type.deletedProp().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean deleted){
				// Only a change to deleted closes the dialog; the listener removes itself first,
				// so it acts once.
				if(deleted){
					o.removeListener(this);
					openedDialog.close();
				}
			}
		});
	}
}
