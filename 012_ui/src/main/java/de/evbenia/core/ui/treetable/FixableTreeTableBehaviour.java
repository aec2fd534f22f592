package de.evbenia.core.ui.treetable;

import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.TreeTableViewSkin;

/**
 * Helper class for the {@link FixableTreeTableView} that moves the cell selection.
 *
 * @param <S> same as in {@link FixableTreeTableView}
 */
public class FixableTreeTableBehaviour<S>
{
	private FixableTreeTableView<S> view;

	public FixableTreeTableBehaviour(FixableTreeTableView<S> view)
	{
		this.view = view;
	}

	protected void selectLeftCell()
	{
		// Moves one column to the left and keeps the row.
		selectCell(0, -1);

		// Scroll the newly selected cell into view.
		((TreeTableViewSkin) view.getSkin()).scrollHorizontally();
	}

	protected void selectRightCell()
	{
		selectCell(0, 1);

		// Scroll the newly selected cell into view.
		((TreeTableViewSkin) view.getSkin()).scrollHorizontally();
	}

	/**
	 * Moves the selection by the given offsets from the focused cell. Nothing changes when either
	 * model is null or the move would leave the table.
	 */
	protected void selectCell(int rowDiff, int columnDiff)
	{
		TreeTableView.TreeTableViewSelectionModel<S> sm = view.getSelectionModel();
		if (sm == null)
		{
			return;
		}

		TreeTableView.TreeTableViewFocusModel<S> fm = view.getFocusModel();
		if (fm == null)
		{
			return;
		}

		TreeTablePosition<S, ?> focusedCell = fm.getFocusedCell();
		int currentRow = focusedCell.getRow();
		int currentColumn = view.getVisibleLeafIndex(focusedCell.getTableColumn());

		// Do nothing if the move would leave the table.
		if (rowDiff > 0 && currentRow >= view.getExpandedItemCount() - 1)
		{
			return;
		}
		else
			if (columnDiff < 0 && currentColumn <= 0)
			{
				return;
			}
			else if (columnDiff > 0 && currentColumn >= view.getVisibleLeafColumns().size() - 1)
			{
				return;
			}
			else if (columnDiff > 0 && currentColumn == -1)
			{
				// A focused column that is not a visible leaf column has index -1. Moving right
				// from there is not done.
				return;
			}

		TreeTableColumn<S, ?> tc = focusedCell.getTableColumn();
		tc = view.getVisibleLeafColumn(view.getVisibleLeafIndex(tc) + columnDiff);
		// The row is clamped to 0 when at or above the first row and not moving down, e.g. row -1
		// with rowDiff 0 gives row 0.
		int row = (currentRow <= 0 && rowDiff <= 0) ? 0 : (focusedCell.getRow() + rowDiff);

		sm.clearAndSelect(row, tc);

		// set the anchor
		view.getProperties().put("anchor", new TreeTablePosition(view, row, tc));
		view.getProperties().put("isDefaultAnchor", false);
	}
}
