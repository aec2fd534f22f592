/*
 * Makes the focused line of a model tree table the tree's new root, so the table shows that line's
 * subtree. The command's enablement comes from a binding on the table's focused item. execute
 * reads the focused cell again when it runs instead of reusing the binding's value. Because
 * sameThread is false, execute runs off the calling thread.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;

public class GoIntoJob extends Job
{
	public GoIntoJob() {
		sameThread = false;
	}

	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						GoIntoJob.class,
						ModelTreeTableArea.class,
						unit -> {
							ReadOnlyObjectProperty<TreeItem<LineElement>> prop = ((ModelTreeTableArea) unit).getTable().getFocusModel().focusedItemProperty();
							// The binding is recomputed whenever the focused item property
							// changes, because that property is its only dependency.
							return Bindings.createBooleanBinding( () -> {
								TreeItem<LineElement> line = prop.get();
								 // False for no focus, for a top element, or for a line without
								 // children, since there is nothing below it to go into.
								 if ( line == null || ((TreeLine) line).isTopElement || line.getChildren().isEmpty() )
									 return false;

								return true;
							 }, prop );
						}
						);

	@Override
	public void execute( JobContext ctx )
	{
		IActivatable area = COMMAND.getArea(ctx);
		TreeTableView<LineElement> table = ((ModelTreeTableArea) area).getTable();
		TreeTablePosition<LineElement,?> focus = table.getFocusModel().getFocusedCell();
		// Focus may be gone by the time the job runs. A null focus leaves the root unchanged.
		TreeLine line = (TreeLine) (focus != null ? focus.getTreeItem() : null);

		if ( line != null )
		{
			TreeStructure t = ((ModelTreeTableArea) area).getTree();
			t.setRootLine( line );
		}
	}
}
