/*
 * Pastes the system clipboard text into the selected cells of a model tree table. execute starts a
 * task on a new thread, and the task fetches the clipboard text through FXRunner. Text that still
 * holds a tab or CRLF after trimming is parsed into a ClipboardArray and pasted as a block
 * anchored at the top-left of the selection. Any other text is written as one value into every
 * selected cell. Both paths hand the work to the tree's changer and show collected paste problems
 * only when there are any.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.collections.ClipboardArray;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.I18NKeys;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.input.Clipboard;

public class PasteTextJob extends Job
{
	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						PasteTextJob.class,
						ModelTreeTableArea.class,
						null
						);

	@Override
	public void execute( final JobContext ctx )
	{
		Task task = new Task( I18NKeys.handlePaste, true )
		{
			// Filled by the FXRunner call. It starts empty so it is never null before the
			// clipboard is read.
			private String text = "";

			@Override
			public void execute()
			{
				IActivatable area = COMMAND.getArea(ctx);
				TreeStructure t = ((ModelTreeTableArea) area).getTree();
				FixableTreeTableView<LineElement> table = ((ModelTreeTableArea) area).getTable();

				List<TreeTablePosition<LineElement,?>> selected = table.getSelectionModel().getSelectedCells();
				// With no selected cell the clipboard is not read at all.
				if ( selected.isEmpty())
				{
					return;
				}

				setMsg( I18NKeys.waitingForClipboard );
				// The clipboard is read through FXRunner, and the result lands in the text field
				// that the following steps work on.
				FXRunner.run( ()-> {
					text = Clipboard.getSystemClipboard().getString();
				});

				setMsg( I18NKeys.handlePaste );

				// Clipboard.getString returns null when the clipboard holds no string, and that
				// case is treated as empty text.
				if ( text == null )
				{
					text = "";
				}

				// Only one trailing CRLF is removed, so text ending in a row break does not add an
				// empty last row.
				if ( text.endsWith( StringUtil.CRLF )) {
					text = text.substring( 0, text.length() - StringUtil.CRLF.length() );
				}


				// A remaining tab or CRLF marks tabular text. Text with only CR or LF line breaks
				// falls to the single-value branch.
				if ( text.contains( "\t") || text.contains(StringUtil.CRLF))
				{
					int minRow = Integer.MAX_VALUE;
					int minCol = Integer.MAX_VALUE;

					int width = 0;
					int height = 0;

					// Finds the selection's bounding box. minRow and minCol take the smallest
					// indices, while height and width first hold the largest ones.
					for ( TreeTablePosition<LineElement,?> pos: selected)
					{
						int h = pos.getRow();
						minRow = Math.min( minRow, h );
						height = Math.max( height, h );

						int w = pos.getColumn();
						minCol = Math.min( minCol, w );
						width = Math.max( width, w );
					}
					// Turns the maxima into spans. For example, cells at rows 3 and 5 and columns
					// 2 and 4 give height 2 and width 2, which become 3 and 3 below.
					height -= minRow;
					width -= minCol;

					// The anchor is the top-left corner of the box, found through the visible leaf
					// column at minCol and row minRow, even when that exact cell is not selected.
					TreeLine firstLine = (TreeLine) table.getTreeItem( minRow );
					TreeTableColumn<LineElement,?> column = table.getVisibleLeafColumn(minCol);
					ObservableValue<?> obs = column != null ? column.getCellObservableValue(minRow) : null;
					CellElement anchorCell = obs != null ? (CellElement) obs.getValue() : null;

					// Without an anchor cell the paste is abandoned after the coordinates and
					// table state are logged.
					if ( anchorCell == null )
					{
						Logger.logInternalError(
								this,
								"Could not find cellElement for row/col: "
										+ minRow + "/" + minCol + " column: " + column + " obs: " + obs
										+ " expandedItemCount: " + table.getExpandedItemCount(),
								null
								);
						return;
					}

					// A single selected cell leaves width and height at 0, and fill receives them
					// as they are. Any larger box has its spans turned into cell counts.
					if ( width > 0 || height > 0 )
					{
						width += 1;
						height += 1;
					}

					ClipboardArray cb = new ClipboardArray();
					cb.fill( text, width, height );

					pasteToSingleSelection( cb, firstLine, anchorCell, this, t );
				}
				else
				{
					// A single value with CR or LF loses one leading and one trailing double quote
					// if present. For example, quoted multi-line text has both quotes removed.
					if ( text.contains( "\r") || text.contains( "\n" ))
					{
						int pos1 = 0;
						if ( text.startsWith( "\"" ))
						{
							pos1 = 1;
						}

						int pos2 = text.length();
						if ( text.endsWith( "\"" ))
						{
							pos2 -= 1;
						}

						text = text.substring( pos1, pos2 );
					}

					// Collects the cell element of each selected position. Positions whose column,
					// observable value or cell resolves to null are skipped.
					List<CellElement> allMarkedCells = new LinkedList<>();
					for ( TreeTablePosition<LineElement, ?> pos : selected )
					{
						TreeTableColumn< LineElement, ?> column = table.getVisibleLeafColumn(pos.getColumn());
						ObservableValue<?> obs = column != null ? column.getCellObservableValue(pos.getRow()) : null;
						CellElement cell = obs != null ? (CellElement) obs.getValue() : null;
						if ( cell != null )
						{
							allMarkedCells.add(cell);
						}
					}

					pasteSingleTextToAllMarkedCells(text, allMarkedCells, t );
				}
			}
		};

		ExecutionEngine.runInNewThread(task);
	}

	/**
	 * Writes the same text into every collected cell through the tree's changer. The problems
	 * message is shown only if the changer added entries.
	 */
	private void pasteSingleTextToAllMarkedCells(
			final String text, final List<CellElement> allMarkedCells,
			TreeStructure t
			)
	{
		Message problems = Message.createInfoMessage( I18NKeys.pasteProblems);

		t.changer.handlePasting(text, allMarkedCells, problems );
		if (!problems.isEmpty())
		{
			Logger.showEditingProblems( problems );
		}
	}

	/**
	 * Pastes the parsed rows, using the array's cbWidth, starting at the given line and cell, and
	 * passes the task to the changer. Problems are shown in finally, so entries gathered before an
	 * exception still appear.
	 */
	private void pasteToSingleSelection(
			ClipboardArray cb, TreeLine firstLine, CellElement focusCell, Task task, TreeStructure t
			)
	{
		Message problems = Message.createInfoMessage( I18NKeys.pasteProblems);

		try
		{
			List< List<String> > lines = cb.getLines();

			t.changer.handlePasting(
					lines, cb.cbWidth, firstLine, focusCell, problems, task
					);
		}
		finally
		{
			if ( !problems.isEmpty())
			{
				Logger.showEditingProblems( problems );
			}
		}
	}
}
