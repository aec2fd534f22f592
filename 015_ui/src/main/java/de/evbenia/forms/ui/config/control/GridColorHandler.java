package de.evbenia.forms.ui.config.control;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.commands.CommandHandler;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.colors.control.SetColorHandler;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.GridCell;
import de.evbenia.forms.ui.config.view.GridDesignerFigure;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a chosen color to the marked grid cells. It also remembers the last color so the color
 * dialog can be preset with it.
 */
public class GridColorHandler extends CommandHandler
{
	/**
	 * Current or last selected color.
	 */
	private RGB color;

	public GridColorHandler(FormDesignerContentPane pane)
	{
		super(pane, SetColorHandler.SET_BACKGROUND_COLOR, true);

		hookListeners();
	}

	/**
	 * Applies the selected color to all marked grid cells of the showing pane.
	 */
	public void execute(ActivityContext ctx)
	{
		FormDesignerContentPane pane = (FormDesignerContentPane)owner;

		// Only the pane that is showing reacts, so other designer panes ignore the shared command.
		if (!pane.isShowing())
			return;

		// The color is remembered even if no cell is marked, so the next dialog still opens with
		// it.
		color = (RGB)ctx.primaryElement;

		List<GridCell> cells = getSelectedGridCells(pane);

		// Only the first cell gets false; every later cell in the same command gets true.
		boolean started = false;

		for (GridCell cell : cells)
		{
			cell.setColor(color, started);
			started = true;
		}

		pane.controller.fireModified();
	}

	/**
	 * Returns all selected grid cells.
	 */
	private List<GridCell> getSelectedGridCells(FormDesignerContentPane pane)
	{
		List<GridCell> cells = new ArrayList<GridCell>();

		List<AbstractDesignerFigure> grids = pane.getWidgets(GridDesignerFigure.class);

		for (AbstractDesignerFigure fig : grids)
		{
			for (Figure f : fig.children)
			{
				// Only direct children of each grid figure are checked. Cells must also be marked
				// to be collected.
				if (f instanceof GridCell && ((GridCell)f).marked)
					cells.add((GridCell)f);
			}
		}

		return cells;
	}

	/**
	 * Listens to ABOUT_TO_OPEN_COLOR_DIALOG to preset the dialog with the current color.
	 */
	private void hookListeners()
	{
		// if color dialog is opened, hand over the current color.
		Notifier.addListener(new Listener(this, SetColorHandler.ABOUT_TO_OPEN_COLOR_DIALOG, Listener.SAME_THREAD)
		{
			public void handleEvent(Notifier.Notification event)
			{
				FormDesignerContentPane pane = (FormDesignerContentPane)GridColorHandler.this.owner;

				if (!pane.isShowing())
					return;

				// Panes that are not showing leave event.data untouched.
				event.data = GridColorHandler.this.color;
			}
		});
	}
}
