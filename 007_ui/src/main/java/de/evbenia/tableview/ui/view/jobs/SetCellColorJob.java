/*
 * Applies the color chosen in a color picker to the cells selected in a model tree table. The
 * context's anchor must be the ColorPicker that triggered the command, and its current value is
 * read. Each selected position is mapped through its visible leaf column and row to the cell
 * value. That list is passed with the color to the tree's cell color handler.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

public class SetCellColorJob extends Job
{
	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						SetCellColorJob.class,
						ModelTreeTableArea.class,
						null
						);

	@Override
	public void execute( JobContext ctx )
	{
		ColorPicker cp = (ColorPicker) ctx.anchor;
		Color color = cp.getValue();

		IActivatable area = COMMAND.getArea(ctx);
		FixableTreeTableView<LineElement> table = ((ModelTreeTableArea) area).getTable();
		TreeStructure tree = ((ModelTreeTableArea) area).getTree();

		// Values are taken in the selection model's order, one per selected position.
		List<Object> elements = table.getSelectionModel().getSelectedCells().stream()
			.map( pos -> table.getVisibleLeafColumn(pos.getColumn()).getCellObservableValue( pos.getRow() ).getValue() )
			.collect(Collectors.toList());

		// Nothing is marked when no cell is selected.
		if ( !elements.isEmpty())
			tree.cellColorHandler.markCells(elements, color);
	}
}
