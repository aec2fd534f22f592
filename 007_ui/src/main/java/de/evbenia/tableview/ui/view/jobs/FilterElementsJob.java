/*
 * Supplies the menu entries for a filter command on a model tree table. When the context's primary
 * cell belongs to a column, it asks the area tree's filterer for filter candidates for that column
 * and publishes them as the menu elements. The command is disabled while candidates are computed,
 * and it is enabled again only if at least one candidate was found.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.filter.control.FilterElement;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.List;

public class FilterElementsJob extends Job
{
	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						FilterElementsJob.class,
						ModelTreeTableArea.class,
						null
						);

	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry> ()
	{
		@Override
		public void updateElements( JobContext jobCtx )
		{
			// Other context types are ignored, which leaves the elements and the enabled state
			// untouched.
			if ( jobCtx instanceof TreeTableJobContext)
			{
				@SuppressWarnings("unchecked")
				TreeTableJobContext<LineElement> ctx = (TreeTableJobContext<LineElement>) jobCtx;
				CellElement prim = (CellElement) ctx.getPrimaryCell();
				// Without a primary cell or column there is nothing to filter on, so the previous
				// elements and enabled state stay as they were.
				if ( prim == null || prim.column == null )
				{
					return;
				}

				ctx.setEnabled( false );

				IActivatable area = COMMAND.getArea(ctx);
				TreeStructure t = ((ModelTreeTableArea) area).getTree();

				List< FilterElement > list = t.filterer.calculateFilterCandidates( prim.column );
				getElements().setAll( list);


				ctx.setEnabled( list.isEmpty() ? false : true );
			}
		}
	};
}
