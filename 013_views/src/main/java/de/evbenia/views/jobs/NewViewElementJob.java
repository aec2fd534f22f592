package de.evbenia.views.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.process.FormDescriptionManager;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.process.TableDescriptionManager;

/**
 * This {@link Job} encapsulates the creation of new Sections, Views and Forms
 * and the corresponding undo/redo procedures.
 */
public class NewViewElementJob extends Transaction {

	public static final CommandType COMMAND = new CommandType(NewViewElementJob.class, true);

	protected Boolean done;
	
	public IManaged element;

	@Override
	public void execute(JobContext ctx) {

		// done stays null until an element has been created, so executing again after success, or
		// after an undo, does nothing.
		if(done==null) {

			Environment env = StartUpManager.getDefault().getEnv();

			if("Section".equals(ctx.params)) {
				Object ref = ctx.getPrimaryElement();
				// A Section is created at top level when nothing is selected, or inside the
				// selected Section. Any other selection creates nothing.
				if(ref==null || ref instanceof Section) {
					ViewDescriptionsManager mgr = (ViewDescriptionsManager) env.getComponent("ViewsManager");
					element = mgr.newSection((Section)ref);
				}
			}
			else if("View".equals(ctx.params)) {
				TableDescriptionManager mgr = (TableDescriptionManager) env.getComponent("TableViewsManager");
				element = mgr.newViewDescription(ctx.getPrimaryElement());
			}
			else if("Form".equals(ctx.params)) {
				FormDescriptionManager mgr = (FormDescriptionManager) env.getComponent("FormsManager");
				element = mgr.newViewDescription(ctx.getPrimaryElement());
			}
			// The undo is registered even when no element was created; undo and redo of this job
			// then do nothing because element is null.
			registerUndo(ctx);
			if(element!=null) {
				element.setNewlyCreated(true);
				done = true;
				// The follow-up command is handed to FXRunner instead of being run inside this
				// job. It gets the new element as primary element, so it opens the new view.
				JobContext next = new JobContext(element);
				next.nextCmds = ctx.nextCmds;
				FXRunner.runLater( () -> COMMAND.runNextCommand(next) );
			}
		}
	}

	/**
	 * Commits with the undo manager of the views, as ImportViewJob does: the context of the main
	 * menu has no element manager, only the explorer's has (and it is the views manager).
	 */
	@Override
	protected void registerUndo(JobContext ctx) {
		ViewDescriptionsManager mgr = (ViewDescriptionsManager) StartUpManager.getDefault().getEnv().getComponent("ViewsManager");
		mgr.getUndoManager().addAndCommitTransaction(this);
	}

	@Override
	public II18nMsg getMsg() {
		return new I18NMessage(I18NKeys.newElementJob, new Object[] { element!=null ? element.getDescription() : "no element" } );
	}

	@Override
	public void undo() {
		// Undo acts only when done is true and redo only when it is false, so repeated undo or
		// redo calls are ignored.
		if(done!=null && done) {
			if(element!=null) {
				element.setDeleted(true);
				done=false;
			}
		}		
	}

	@Override
	public void redo() {
		if(done!=null && !done) {
			if(element!=null) {
				element.setDeleted(false);
				done=true;
			}
		}		
	}
	
	@Override
	public Object getDirtyElement() {
		return element;
	}
}
