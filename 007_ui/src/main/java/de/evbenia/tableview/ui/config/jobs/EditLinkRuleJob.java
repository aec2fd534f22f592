package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.LinkFacade;

/**
 * A job that edits the entered navigation rule of a link facade.
 *
 */
public class EditLinkRuleJob extends EditNavRuleJob {
		
	/**
	 * The command type.
	 */
	public static final CommandType COMMAND = new CommandType(EditLinkRuleJob.class);
	
	/**
	 * {@inheritDoc}
	 * 
	 * The job will update the content of the column containing the link to react to this change.
	 */
	@Override
	public void execute(JobContext ctx) {
		ctx.msg = ViewConfigUndoEventKey.linkRuleChanged;
		// The message is set before delegating to the base job.
		super.execute(ctx);
		LinkFacade linkFacade = (LinkFacade) facade;

		// The column containing the link is refreshed after execute, undo and redo alike.
		linkFacade.column.container.controller.updateColumnContent(linkFacade.column, true);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void undo() {
		super.undo();
		LinkFacade linkFacade = (LinkFacade)facade;
		linkFacade.column.container.controller.updateColumnContent(linkFacade.column, true);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void redo() {		
		// A redo of a newly created element is handled separately. The plain redo runs only when
		// that handling does not apply.
		if (!handleNewElementRedo()) {
			super.redo();
		}
		LinkFacade linkFacade = (LinkFacade)facade;
		linkFacade.column.container.controller.updateColumnContent(linkFacade.column, true);
	}
}
