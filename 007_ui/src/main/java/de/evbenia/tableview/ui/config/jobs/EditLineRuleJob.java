package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.LineFacade;

/**
 * A job that edits the entered navigation rule of a line facade.
 *
 */
public class EditLineRuleJob extends EditNavRuleJob {
	{
		sameThread = false;
	}
	
	/**
	 * The command type.
	 */
	public static final CommandType COMMAND = new CommandType(EditLineRuleJob.class);
	
	/**
	 * Marks that the execution class has changed the editability (for undo).
	 */
	private boolean switchEditable;
	
	/**
	 * {@inheritDoc}
	 * 
	 * The job will notify the controller of the appropriate {@link LineFacade} about the rule change.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		// The rule change is executed only once. Later changes go through undo and redo.
		if (done == null) {
			ctx.msg = ViewConfigUndoEventKey.lineRuleChanged;
			//extract the facade
			Object o = ctx.getPrimaryElement();
			if (o instanceof LineFacade) {
				LineFacade facade = (LineFacade)o;
				this.facade = facade;
				String current = facade.getText();
				// An empty editor text means the line is deleted. The text is reset from
				// ctx.params, and the deletion is recorded as its own transaction in the
				// controller's undo manager.
				if ("".equals(current)) {
					//The editor has been cleared: the line is deleted.
					facade.setText(ctx.params);
					JobContext deleteCtx = new JobContext(facade);
					@SuppressWarnings("unchecked")
					Transaction tr = (Transaction) DeleteElementJob.COMMAND.execute(deleteCtx);
					getUndoManager().addAndCommitTransaction(tr);
					
					//notify that lines become invisible
					facade.controller.notifyChildLineVisibilityChanged();
				} else {
					//Switch to read mode if edit mode
					if (facade.isEditable() && !facade.checkEditability(false)) {
						switchEditable = true;
						facade.setEditable(false);
					}
					
					// The rule is applied before the controller is notified, so the notification
					// sees the new rule.
					super.execute(ctx);
					facade.controller.notifyLineRuleChanged(facade);
				}
			}
		}
	}
	
	/**
	 * The undo manager belongs to the line's controller, so facade must be a LineFacade.
	 */
	protected UndoManager getUndoManager() {
		return ((LineFacade)facade).controller.getUndoManager();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void undo() {
		if (done != null && done) {
			super.undo();
			LineFacade lineFacade = (LineFacade)facade;
			lineFacade.controller.notifyLineRuleChanged(lineFacade);
			lineFacade.controller.checkLongLastingUpdate();
			done = false;
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void doUndo() {
		super.doUndo();
		if (switchEditable) {
			((LineFacade)facade).setEditable(true);
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void redo() {		
		if (done != null && !done) {
			if (!handleNewElementRedo()) {
				super.redo();
			}
			LineFacade lineFacade = (LineFacade)facade;
			lineFacade.controller.notifyLineRuleChanged(lineFacade);
			lineFacade.controller.checkLongLastingUpdate();
			done = true;
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void doRedo() {		
		super.doRedo();
		if (switchEditable) {
			((LineFacade)facade).setEditable(false);
		}
	}
}
