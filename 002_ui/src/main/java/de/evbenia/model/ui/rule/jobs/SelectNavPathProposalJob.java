/*
 * Hands the proposal under a clicked list or tree cell to the controller as the selected one; it
 * changes no rule text and commits no transaction, so nothing enters the undo history.
 */
package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeCell;

/**
 * Used to select (read highlight) a proposal in the navigation path proposal list.
 *
 */
public class SelectNavPathProposalJob extends BaseNavPathChangeJob {
	
	public SelectNavPathProposalJob() {
		// Sets the inherited sameThread flag to false, as the other proposal and segment jobs do.
		sameThread = false;
	}

	public static final CommandType COMMAND = new CommandType(SelectNavPathProposalJob.class);

	@Override
	public void execute(JobContext ctx) {
		super.execute(ctx);		
		Node cell = ctx.anchor;
		MMComponentProposal proposal = null;
		
		if (cell instanceof ListCell) {
			proposal = ((ListCell<MMComponentProposal>)cell).getItem();
		} else if (cell instanceof TreeCell) {
			proposal = ((TreeCell<MMComponentProposal>)cell).getTreeItem().getValue();
		}
		
		// If the anchor is neither a list nor a tree cell, null is passed on.
		controller.setSelectedProposal(proposal);
	}
}
