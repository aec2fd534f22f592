package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;

/**
 * This job is called to change the static text of a top level object's segment in the
 * NavigationPathDashboard. This will end one segment chain (if segments are attached) and replace the
 * elements.
 */
public class SetHardcodedValueJob extends BaseNavPathChangeJob {

	/** Where to execute it. */
	public static final CommandType COMMAND = new CommandType(SetHardcodedValueJob.class);

	/**
	 * Ctor
	 */
	public SetHardcodedValueJob() {
		sameThread = false;
	}

	@Override
	public void execute(final JobContext ctx) {
		super.execute(ctx);
		// The flag is set before any text change, on every execution.
		controller.proposalToBeAbsorbed = true;
		final RuleElement element = (RuleElement) ctx.getPrimaryElement();
		final String text = ctx.params;
		// When setTextIfEmpty returns false, the text is written into the element. Its segment
		// chain is then cut off before the rule is rebuilt from the tree.
		if (!controller.setTextIfEmpty(text)) {
			setText(element, text);
			element.nextSegment = null;
			controller.updateRuleFromTree();
		}
		// The transaction is committed in both branches.
		controller.addAndCommitTransaction(this);
	}
}
