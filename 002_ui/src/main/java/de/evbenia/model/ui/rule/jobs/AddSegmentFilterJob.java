package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;

/**
 * Adds an empty filter '[]' to the selected navigation segment, or sets it as initial text
 * if the rule is empty.
 *
 */
public class AddSegmentFilterJob extends BaseNavPathChangeJob {

	/** The empty filter string. */
	private static final String EMPTY_FILTER = "[]";
	
	public static final CommandType COMMAND = new CommandType(AddSegmentFilterJob.class);

	@Override
	public synchronized void execute(JobContext ctx) {
		super.execute(ctx);
		
		// An empty rule becomes "[]" as the whole text and is committed at once.
		if (controller.setTextIfEmpty(EMPTY_FILTER)) {
			controller.addAndCommitTransaction(this);
			return;
		}
		
		RuleElement selected = controller.getSelected();
		controller.proposalToBeAbsorbed = true;
		
		// A segment holds at most one filter. If it already has one, nothing is appended and
		// nothing is committed.
		if ((selected != null) && (selected.inFilter == null)) {
			appendText(selected, EMPTY_FILTER);
			controller.updateRuleFromTree();
			controller.addAndCommitTransaction(this);
		}
	}
}
