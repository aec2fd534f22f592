/*
 * Moves the selection one segment forward or back in the navigation chain, committing no
 * transaction.
 */
package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.ui.rule.view.NavPathSectionBase;
import de.evbenia.model.ui.rule.view.SegmentChainSection;

/**
 * Used to select the next or previous element in the rule navigation path.
 *
 */
public class SelectNavPathSegmentJob extends BaseNavPathChangeJob {
	
	public SelectNavPathSegmentJob() {
		sameThread = false;
	}

	public static final CommandType COMMAND = new CommandType(SelectNavPathSegmentJob.class);

	@Override
	public void execute(JobContext ctx) {
		super.execute(ctx);	
		
		// Any params other than "next", null included, select the previous segment.
		boolean next = "next".equals(ctx.params);
		SegmentChainSection chain = board.getSelectedChain();
		// Without a selected chain, the root line's last segment is the start; without a root
		// line, nothing happens.
		NavPathSectionBase selected = (chain != null) ? chain.getSelectedSection() : ((board.rootLine != null) ? board.rootLine.getLastSegment() : null);
		
		if (selected != null) {
			selected.selectNext(next, true);
		}
	}
}
