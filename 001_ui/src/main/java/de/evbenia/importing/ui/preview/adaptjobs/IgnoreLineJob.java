package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;

import java.util.List;

/**
 * All selected lines i.a.w. the {@link TreeTableJobContext} of the table are marked <tt>ignored</tt>
 * (or no longer ignored, depending on the line of the invoking cell) and the corresponding cells are
 * updated. The enclosing {@link WorkbenchWindow} is closed.
 * <p><b>REQUIRES</b> A valid {@link CellStatus} associated with the invoking cell.
 */
public class IgnoreLineJob extends Job {

	public IgnoreLineJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( IgnoreLineJob.class);
	
	@Override
	public void execute( JobContext ctx) {
		
		// The table context is looked up by the 'table-context' property key rather than by type.
		TreeTableJobContext<LineWrapper> tableCtx = (TreeTableJobContext<LineWrapper>)
				PropertyUtil.findPropertyValue( ctx.anchor, "table-context");		
		CellStatus status = (CellStatus) ctx.getPrimaryElement();
		
		List<LineWrapper> lines = tableCtx.getSelectedLines( false);
		// The target state is the inverse of the invoking cell's line. It is applied to every
		// selected line, so a mixed selection ends up in one state.
		boolean ignore = !status.cell.line.ignored;
		
		for( LineWrapper line : lines) {
			line.ignored = ignore;
			// Every cell of each line refreshes its status to reflect the new ignored flag.
			for( CellWrapper cell : line.getAllCellWrappers()) cell.updateStatus();
		}

		((WorkbenchWindow) PropertyUtil.findPropertyValue( ctx.anchor, WorkbenchWindow.class)).close();
	}

}
