package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.FigureBar;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.view.view.ReportPageFigure;

import java.util.Collection;

/**
 * One toolbox entry. Pressing it copies the sample figure onto the report page, selects the copy
 * and hands the drag over to it.
 */
public class ToolboxItem 
extends FigureBar 
{
	private static final RGB START_NORMAL = new RGB(206, 217, 112);
	private static final RGB END_NORMAL = new RGB(209, 217, 141);
	private static final RGB START_HOVERED = new RGB(188, 202, 67);
	private static final RGB END_HOVERED = new RGB(197, 212, 70);
	
	// used in method layout
	private GradientFigure bg;
	private AbstractDesignerFigure figure;
	
	private final FormDesignerContentPane pane;
	
	public ToolboxItem(AbstractDesignerFigure figure, FormDesignerContentPane pane)
	{
		super(0, 20, false);
		this.figure = figure;
		this.pane = pane;

		add(bg = new GradientFigure(START_NORMAL, END_NORMAL, true));
		add(figure);

		hookListeners();
		setCursor(Cursor.MOVE);
	}

	/**
	 * Any point inside the item answers with the item itself, so the sample figure never receives
	 * events and all pointer handling stays in this class.
	 */
	@Override
	public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures)
	{
		return bounds.contains(loc) ? this : null;
	}

	public II18nMsg getToolTip(MouseEvent me)
	{
		return figure.getDescription();
	}
	
	/**
	 * The sample is inset 5 px left and right and centred vertically. Its height comes from its
	 * preferred size, or fills the item minus 10 px when that is 0. For example, a 180 x 50 item
	 * with preferred height 20 gives (5, 15) and 170 x 20; with height 0 it gives (5, 5) and 170 x
	 * 40.
	 */
	protected void layout()
	{
		Rectangle bnds = bounds.getCopy();
		bnds.setLocation(0, 0);
		bg.setBounds(bnds);
		
		Dimension size = figure.getPreferredSize();
		size.width = bnds.width - 10;
		if (size.height == 0)
			size.height = bnds.height - 10;
		bnds.setLocation(5, (bnds.height -  size.height) / 2);
		bnds.width -= 10;
		bnds.height = size.height;
		figure.setBounds(bnds);
		
	}
	/**
	 * Every item asks for 10 x 50 whatever the hints or the sample's size.
	 */
	public Dimension getPreferredSize(int wHint, int hHint)
	{
		return new Dimension(10, 50);
	}

	private void setHoverColors()
	{
		bg.start = START_HOVERED;
		bg.end = END_HOVERED;
		repaint();
	}
	
	private void setNormalColors()
	{
		bg.start = START_NORMAL;
		bg.end = END_NORMAL;
		repaint();
	}
	
	private void hookListeners()
	{
		addMouseListener(new MouseListener() 
		{				
			@Override
			public void mousePressed(MouseEvent me)
			{
				// create a copy of the stored figure to put it on the report page
				// translate offset to local coordinate system
				Point loc = me.getLocation();
				// The offset is the press point inside the sample figure's own coordinates;
				// negated below, it keeps the same point of the copy under the cursor.
				translateFromParent(loc);
				figure.translateFromParent(loc);
				Dimension offset = new Dimension(loc.x, loc.y);
				
				AbstractDesignerFigure copied = figure.getCopy();
				
				// ensure facade and controller are set properly
				copied.facade.container = pane.controller.rootFacade;	

				// translate offset back (it is used after moving the lasso to the new widget)
				// to relative coordinates of report page figure (coordinate system for lasso)
				ReportPageFigure viewPage = (ReportPageFigure)pane.parent;
			
				// Start the copy where the sample appears on screen, converted into the page's
				// coordinate system.
				loc = figure.bounds.getLocation();
				figure.translateToAbsolute(loc);
				viewPage.translateToRelative(loc);
				viewPage.translateFromParent(loc);
				
				// used later to translate cursor
				Point loc2 = loc.getCopy();

				// position copy of figure
				copied.setLocation(loc);
				// This may move the copy. loc2 keeps the earlier spot so the cursor can follow the
				// shift.
				viewPage.positionAtCorner(copied);
				
				pane.controller.widgetCreated(copied.facade, true);
				pane.addFigure(copied);
				
				// test whether drop location is occupied by another instance of the same type of figure
				loc = copied.bounds.getLocation();
				// While the copy sits exactly on another widget of the same class, shift it 5 px
				// left and 5 px down. With widgets at (100, 100) and (95, 105) it ends at (90,
				// 110). Each pass moves to a new point, so the loop ends.
				boolean moved;
				do
				{
					moved = false;
					for (AbstractDesignerFigure fig: pane.getWidgets(copied.getClass()))
					{
						if (fig != copied)
						{
							if (fig.bounds.getLocation().equals(loc))
							{
								loc.translate(-5, 5);
								moved = true;
								break;
							}
						}
					}
				} while (moved);
				copied.setLocation(loc);

				// Move the cursor by the total shift, so the cursor stays at the same spot on the
				// copy.
				pane.translateToParent(loc);
				Dimension diff = loc.getDifference(loc2);
				getEventHandler().moveCursor(diff);
				
				// put offset to local coordinate system of copied (absolutely positioned) figure
				Dimension fOffset = offset.negate();
				
				MarkerFrame frame = pane.selectionHandler.selectWidget(copied, fOffset, false);
				// Later drag events go to the marker frame, which moves the new widget instead of
				// this item.
				me.target = frame;
				
				pane.selectionHandler.fireSelectionChanged();
				
				setNormalColors();
			}
			@Override
			public void mouseEntered(MouseEvent me)
			{
				setHoverColors();
			}

			@Override
			public void mouseExited(MouseEvent me)
			{
				setNormalColors();
			}
			
		});
	}
}
