/*
 * Copies the selected cells of the active model tree table to the system clipboard as
 * tab-separated text. Cells in the same row are joined by tabs, rows are separated by CRLF, and
 * the text is built on the job's thread before being handed to the FX thread.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.scene.control.TreeTablePosition;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Copies the content of the currently selected cells of the central model tree table to the system
 * clipboard.
 *
 */
public class CopyTextJob extends Job {
	
	/** Constructor used for registering. */
	public CopyTextJob() {
		this.sameThread = false;
	}
	
	/** Associated command. */
	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(CopyTextJob.class, 
			ModelTreeTableArea.class, null);

	@Override
	public void execute(JobContext ctx) {
		StringBuilder sb = new StringBuilder();
		// The value -1 means no cell has been handled yet, so the first cell gets no separator.
		int prevRow = -1;
		
		IActivatable area = COMMAND.getArea(ctx);
		FixableTreeTableView<LineElement> table = ((ModelTreeTableArea) area).getTable();
		
		for(TreeTablePosition<LineElement,?> pos : table.getSelectionModel().getSelectedCells()){
			int row = pos.getRow();
			int col = pos.getColumn();
			
			// A separator is chosen only by comparing with the previous cell's row. Example: cells
			// (0,0)="a", (0,1)="b" and (1,0)="c" give "a\tb\r\nc\r\n", with the final CRLF coming
			// after the loop.
			if (prevRow == row) {
				sb.append('\t');	
			}else if(prevRow != -1){
				sb.append(StringUtil.CRLF);
			}
			
			String text = StringUtil.saveNullToString(
					table.getVisibleLeafColumn(col).getCellObservableValue(row).getValue());
			sb.append(text);
			prevRow = row;
		}
		sb.append(StringUtil.CRLF);		
		
		/*
		 * Copy to clip.
		 */
		FXRunner.run(() -> {
			Clipboard cb = Clipboard.getSystemClipboard();
			ClipboardContent content = new ClipboardContent();
			content.putString(sb.toString());
			cb.setContent(content);
		});
	}
}
