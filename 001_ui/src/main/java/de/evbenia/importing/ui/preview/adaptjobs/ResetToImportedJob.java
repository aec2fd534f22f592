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
import de.evbenia.importing.ui.control.ImportController;

import java.util.List;

/**
 * When called the cells of all selected lines sharing the same column mapping
 * as the invoking cell are re-set to the imported state i.a.w. the corresponding
 * {@link CellWrapper#resetToImportedValue()}. The relation cells are adapted
 * accordingly. 
 */
public class ResetToImportedJob extends Job {
	
	public ResetToImportedJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( ResetToImportedJob.class);
	
	@Override
	public void execute( JobContext ctx) {
		
		TreeTableJobContext<LineWrapper> tableCtx = (TreeTableJobContext<LineWrapper>)
				PropertyUtil.findPropertyValue( ctx.anchor, "table-context");
		ImportController controller =  (ImportController)
				PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		CellStatus status = (CellStatus) ctx.getPrimaryElement();
		
		// All selected lines are reset, not only the line of the invoking cell.
		List<LineWrapper> lines = tableCtx.getSelectedLines( false);

		// Without a cell in the status nothing is reset, but the window still closes.
		if( status.cell != null) {
			CellWrapper cell;
			for( LineWrapper line : lines) {
				// Cells are matched by the invoking cell's column mapping. Lines without such a
				// cell are skipped.
				cell = line.getCell( status.cell.cm);
				if( cell != null) {
					cell.resetToImportedValue();
					// Relation cells are adapted right after each reset, with the flag passed as
					// true.
					controller.adaptRelationCells( line, cell, true);
				}
			}
		}
		
		((WorkbenchWindow) PropertyUtil.findPropertyValue( ctx.anchor, WorkbenchWindow.class)).close();	
	}

}
