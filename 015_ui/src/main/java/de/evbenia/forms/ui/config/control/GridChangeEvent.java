package de.evbenia.forms.ui.config.control;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.forms.ui.config.facades.GridCellFacade;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.facades.GridHeaderFacade;

/**
 * Used to track changes that are made to Grid related Properties of a form,
 * including margin and alignment changes.
 *
 */
public class GridChangeEvent extends FormChangeEvent
{
	/**
	 * Facade representing the changed entity.
	 */
	public GridHeaderFacade headerFacade;

	/**
	 * Facade representing the changed entity.
	 */
	private GridCellFacade cellFacade;

	/**
	 * Facade representing the changed entity.
	 */
	private GridFacade gridFacade;

	/**
	 * Horizontal and vertical value.
	 */
	int hValue, vValue;

	/**
	 * Change create or delete.
	 */
	private int add;

	/**
	 * Old bounds of entity (absolute shares)
	 */
	public Point oldBnds;
	
	/**
	 * Old margins of the cell.
	 */
	private Insets margins;
	
	/**
	 * Old Table Column/Line shares.
	 */
	private double[] shares;

	/**
	 * Old color.
	 */
	private RGB color;


	/**
	 * Adding or removing columns and lines.
	 */
	public GridChangeEvent(GridHeaderFacade facade, FormChangeEventKey key, int add)
	{
		super(key);

		headerFacade = facade;
		this.add = add;
	}
	
	/**
	 * Changing a cell alignment or the span of the cell.
	 */
	public GridChangeEvent(GridCellFacade facade, FormChangeEventKey key, int hAlign, int vAlign)
	{
		super(key);

		cellFacade = facade;
		hValue = hAlign;
		vValue = vAlign;
	}
	
	/**
	 * Changing a cell margins.
	 */
	public GridChangeEvent(GridCellFacade facade, FormChangeEventKey key, Insets oldMargins)
	{
		super(key);
		
		cellFacade = facade;
		margins = oldMargins;
		
	}
	
	/**
	 * Either locking or changing the width of a column.
	 */
	public GridChangeEvent(GridFacade facade, FormChangeEventKey key, double[] oldShares, Point oldBnds)
	{
		super(key);

		gridFacade = facade;
		shares = oldShares;
		this.oldBnds = oldBnds;
	}

	/**
	 * Changing a cells background color.
	 */
	public GridChangeEvent(GridCellFacade facade, FormChangeEventKey key, RGB oldColor)
	{
		super(key);

		cellFacade = facade;
		color = oldColor;
	}

	/**
	 * Undo works by swapping: each case writes the stored old value into the facade and keeps the
	 * value it replaced, so a later redo can swap it back. Undo and redo must therefore alternate.
	 */
	public void undo()
	{
		switch (key)
		{
			// undo creation
			case columnAdded:
			case lineAdded:
					// Added columns or lines are undone with true; removed ones with false. Redo
					// uses the opposite flags.
					headerFacade.undoCreation(add,true);
					break;
			// redo creation
			case columnRemoved:
			case lineRemoved:
					headerFacade.undoCreation(add,false);
					break;
			// set back locked
			case columnLockChanged :
				{
					// The lock flag is flipped rather than stored, so it is correct only while
					// undo and redo alternate.
					headerFacade.locked = !headerFacade.locked;
					// The current shares are read before setColumnShares replaces them; they
					// become the stored value for the next swap.
					double[] newShares = gridFacade.getColumnShares();
					gridFacade.setColumnShares(shares, null);
					shares = newShares;
					break;
				}
			// set back width
			case columnWidthChanged :
				{
					double[] newShares = gridFacade.getColumnShares();
					// The relative bounds are read before the shares change, so oldBnds can record
					// the state being replaced.
					Rectangle bnds = gridFacade.getRelBounds();
					gridFacade.setColumnShares(shares, oldBnds);
					shares = newShares;
					// This Point holds a position and an extent, not a location. For example, x=10
					// and width=200 give Point(10,200).
					oldBnds = new Point(bnds.x,bnds.width);
					break;
				}
			// set back lock state
			case lineLockChanged :
				{
					headerFacade.locked = !headerFacade.locked;
					double[] newShares = gridFacade.getLineShares();
					gridFacade.setLineShares(shares, null);
					shares = newShares;
					break;
				}
			// set back shares
			case lineHeightChanged :
				{
					double[] newShares = gridFacade.getLineShares();
					Rectangle bnds = gridFacade.getRelBounds();
					gridFacade.setLineShares(shares, oldBnds);
					shares = newShares;
					// Lines store y and height in the same Point, the vertical counterpart of the
					// column case.
					oldBnds = new Point(bnds.y,bnds.height);
					break;
				}
			case marginsChanged :
				{
					// Both the facade and this event keep their own Insets, which set() changes in
					// place. The current margins need a separate copy before the facade's Insets
					// is overwritten.
					Insets newMargins = new Insets(cellFacade.margins);
					cellFacade.margins.set(margins);
					margins.set(newMargins);
					break;
				}
			case cellAlignmentChanged :
				{
					int value = cellFacade.hAlign;
					// hValue and vValue hold alignment, span or widget id, depending on the key.
					cellFacade.hAlign = hValue;
					hValue = value;
					value = cellFacade.vAlign;
					cellFacade.vAlign = vValue;
					vValue = value;
					break;
				}
			case spanned :
			// fall through!
			case spanCleared :
				{
					int value = cellFacade.hSpan;
					cellFacade.hSpan = hValue;
					hValue = value;
					value = cellFacade.vSpan;
					cellFacade.vSpan = vValue;
					vValue = value;
					break;
				}
			case widgetDocked :
			// fall through!
			case widgetUnDocked :
				{
					int value = cellFacade.widgetId;
					// Only hValue is used for the widget id; vValue stays unused here.
					cellFacade.widgetId = hValue;
					hValue = value;
					break;
				}
			case cellColorChanged :
				{
					// A null background color is kept as null instead of calling getCopy on it.
					RGB color = (cellFacade.bgColor != null ? cellFacade.bgColor.getCopy() : null);
					cellFacade.bgColor = this.color;
					this.color = color;
					break;
				}
		}

		// The grid is restored before the base undo runs. redo runs the base first, keeping the
		// two orders mirrored.
		super.undo();
	}

	public void redo()
	{
		super.redo();

		switch (key)
		{
			// redo creation
			case columnAdded:
			case lineAdded:
					headerFacade.undoCreation(add,false);
					break;
			// undo creation
			case columnRemoved:
			case lineRemoved:
					headerFacade.undoCreation(add,true);
					break;
			// set back locked
			case columnLockChanged :
				{
					headerFacade.locked = !headerFacade.locked;
					double[] oldShares = gridFacade.getColumnShares();
					gridFacade.setColumnShares(shares, null);
					shares = oldShares;
					break;
				}
			// set back width
			case columnWidthChanged :
				{
					double[] oldShares = gridFacade.getColumnShares();
					Rectangle bnds = gridFacade.getRelBounds();
					gridFacade.setColumnShares(shares, oldBnds);
					shares = oldShares;
					oldBnds = new Point(bnds.x,bnds.width);
					break;
				}
			// set back lock state
			case lineLockChanged :
				{
					headerFacade.locked = !headerFacade.locked;
					double[] oldShares = gridFacade.getLineShares();
					gridFacade.setLineShares(shares, null);
					shares = oldShares;
					break;
				}
			// set back shares
			case lineHeightChanged :
				{
					double[] oldShares = gridFacade.getLineShares();
					Rectangle bnds = gridFacade.getRelBounds();
					gridFacade.setLineShares(shares, oldBnds);
					shares = oldShares;
					oldBnds = new Point(bnds.y,bnds.height);
					break;
				}
			case marginsChanged :
				{
					Insets oldMargins = new Insets(cellFacade.margins);
					cellFacade.margins.set(margins);
					margins.set(oldMargins);
					break;
				}
			case cellAlignmentChanged :
				{
					int value = cellFacade.hAlign;
					cellFacade.hAlign = hValue;
					hValue = value;
					value = cellFacade.vAlign;
					cellFacade.vAlign = vValue;
					vValue = value;
					break;
				}
			case spanned :
			// fall through!
			case spanCleared :
				{
					int value = cellFacade.hSpan;
					cellFacade.hSpan = hValue;
					hValue = value;
					value = cellFacade.vSpan;
					cellFacade.vSpan = vValue;
					vValue = value;
					break;
				}
			case widgetDocked :
			// fall through!
			case widgetUnDocked :
				{
					int value = cellFacade.widgetId;
					cellFacade.widgetId = hValue;
					hValue = value;
					break;
				}
			case cellColorChanged :
				{
					RGB color = (cellFacade.bgColor != null ? cellFacade.bgColor.getCopy() : null);
					cellFacade.bgColor = this.color;
					this.color = color;
					break;
				}
		}
	}

}
