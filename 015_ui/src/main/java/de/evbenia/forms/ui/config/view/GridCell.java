package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.IActivityProvider;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.activities.Separator;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.GridCellFacade;
import de.evbenia.forms.ui.config.facades.GridFacade;

import java.util.Iterator;

/**
 * The designer figure that represents a given {@link GridCellFacade}. It holds
 * content and layout information for a single cell within the designed grid. 
 */
public class GridCell extends Figure implements IImageNames {
	/**
	 * A press within 5 px of a cell edge counts as grabbing that edge for resizing; deeper inside
	 * it selects.
	 */
	private static final Insets GRAB_TOLERANCE = new Insets(5);
	// the grid figure holding this cell
	protected GridDesignerFigure grid;
	public GridCellFacade facade;
	// indicating the side which is responding to mouse actions for resizing
	// (1 = north, 4 = south, 8 = west, 16 = east, 0 = none)
	private int dragSide=PositionConstants.NONE;
	/**
	 * Press location in the grid's parent coordinates, or null when no press is active; it
	 * advances as a resize drag proceeds.
	 */
	Point start;
	public boolean marked=false;
	private GridCellMargins margins;
	public GridCell hidingCell;
	private SimpleFrame frame;
	public AbstractDesignerFigure docked;
	
	/**
	 * Creates the cell figure breaking down the layout directive
	 * to the given facade.
	 */
	public GridCell(GridCellFacade facade, GridDesignerFigure grid) {
		this.grid=grid;
		// Must be set before the margins figure is created, since its constructor derives its
		// colors from this value and skips that step while it is null.
		bgColor=GRID_CELL_BG_COLOR;
		opaque=true;
		addFrame(frame=new SimpleFrame(GRID_CELL_FRAME_NORMAL_COLOR,1,0));
		add(margins=new GridCellMargins(this));
		fillContextMenu();
		hookListeners();
		// Assigned last; the listeners and menu activities set up above read the facade only when
		// they run.
		this.facade=facade;
	}
	
	/**
	 * The margins within the cell have been changed.
	 */
	public void setMargins(int side, Dimension diff) {
		margins.setMargins(side, diff);
	}
	
	/**
	 * The selected alignment has been changed.
	 * Forward this to the facade, thus activating all analogous within other cells.
	 */
	public void setAlignment(int alignment, boolean follower) {
		facade.setAlignment(alignment, follower);
	}

	/**
	 * The color of this cell has been changed.
	 * Forward this to the facade, thus activating all analogous within other cells.
	 */
	public void setColor(RGB color, boolean follower) {
		if(color!=null) bgColor=color;
		else bgColor=GRID_CELL_BG_COLOR;
		facade.setColor(color, follower);
	}

	/**
	 * Docking the given widget to this cell.
	 * @return always <tt>true</tt>
	 */
	public boolean dockWidget(AbstractDesignerFigure widget) {
		// A cell holds at most one widget; a refused dock is reported to the facade and still
		// returns true.
		if(docked!=null && docked!=widget) {
			// another widget is docked to this cell already
			facade.cannotDock(widget.facade);
			return true;
		}
		
		GridCellFacade oldCell=null;
		// Moving from another cell empties that cell and hands its facade on, so both cells stay
		// consistent.
		if(widget.cell!=null && widget.cell!=this) {
			// widget was docked to another cell previously
			widget.cell.docked=null;
			oldCell=widget.cell.facade;
		}
		// Taken before reassignment; it tells whether this cell was empty before this dock.
		boolean wasDocked=docked!=null;

		this.docked=widget;
		widget.cell=this;
		
		boolean resized=false;
		// checkFillAlignment reads cell.docked, so docked must be assigned first. Bounds are
		// passed only for a changed alignment, a new widget or a previously empty cell; otherwise
		// null.
		if(margins.checkFillAlignment(wasDocked) || docked.facade.isNew ||
				!wasDocked) // has not been docked before
			resized=true;
		Rectangle bnds=resized? docked.getBoundsForFacade():null;

		// now delegate to the facade
		facade.registerDockedWidget(docked.facade, oldCell, margins.hAlign, margins.vAlign, bnds);

		return true;
	}
	
	/**
	 * The respective widget is not docked anymore.
	 * @return <tt>true</tt> if a widget was docked to this cell
	 */
	public boolean undockWidget() {
		if(this.docked!=null) {
			Rectangle bnds=docked.getBoundsForFacade();
			facade.registerWidgetUnDocked(bnds);
			return true;
		}
		else return false;
	}
	
	/**
	 * Showing the given widget under the current position in order to indicate the
	 * possible rendering after docking right now.
	 */
	public void showDragOver(Point loc, AbstractDesignerFigure widget) {
		// Preview the drop alignment only if the cell is free, its widget is hidden, or the
		// dragged widget is the one already docked.
		if(docked==null || !docked.isShowing() || docked==widget)
			margins.setAlignment(loc);
	}
	
	/**
	 * The drag hovers not this cell anymore. Modify the cell appearance back
	 * to the standard dock representation (occupied by other widget / accommodating).
	 */
	public void unshowDragOver() {
		margins.setVisible(false);
	}

	/**
	 * State whether the cell is selected or not.
	 */
	public void setSelected(boolean selected) {
		this.marked=selected;
		if(selected) {
			// Selecting clears any edge grab recorded by the press.
			dragSide=PositionConstants.NONE;
			frame.width=3;
			frame.color=GRID_CELL_FRAME_SELECTION_COLOR;
		}
		else {
			frame.width=1;
			frame.color=GRID_CELL_FRAME_NORMAL_COLOR;
		}
		
		margins.setVisible(selected);
	}
	
	/**
	 * Set the visibility of the cell's margins.
	 */
	public void showMargins(boolean show) {
		margins.setVisible(show);
	}
	
	/**
	 * Positions the docked widget relative to the scheme currently activated based on the alignment and margins.
	 */
	public void positionDockedFigure() {
		margins.positionDockedFigure();
	}
	
	/**
	 * Refreshing all aspects of this cell based on its latest facade state.
	 */
	protected void refresh() {
		if(facade!=null) {
			// Docked widget must be resolved first because adaptFromFacade repositions it.
			assignDockedWidgetByID();
			if(facade.bgColor!=null)
				bgColor=facade.bgColor;
			else bgColor=GRID_CELL_BG_COLOR;
			margins.adaptFromFacade(facade);
		}
	}
	
	/**
	 * Identifying the correct figure for the id held within the facade. Trivial if there is no
	 * widget docked at the moment.
	 */
	private void assignDockedWidgetByID() {
		// A widgetId of 0 means no widget; docked is also cleared when no pane child has the id.
		if(facade.widgetId!=0) {
			for(Iterator<Figure> it=grid.pane.children.iterator(); it.hasNext(); ) {
				Figure f=it.next();
				if(f instanceof AbstractDesignerFigure)
					if(((AbstractDesignerFigure)f).facade.id==facade.widgetId) {
						docked=(AbstractDesignerFigure)f;
						((AbstractDesignerFigure)f).cell=this;
						return;
					}
			}
		}
		docked=null;
	}
	
	/**
	 * Sizing the margins figure to the bounds of this cell.
	 */
	public void layout() {
		margins.setSize(this.bounds.getSize());
	}
	
	/**
	 * {@inheritDoc}
	 * <br>The background of filled cells is changed for every painting.
	 */
	@Override
	public void paint(Graphics g) {
		// The shade is applied only for this paint; without the restore it would compound on every
		// repaint and drift from the facade color.
		RGB old=bgColor; // restore afterwards
		// changing the background color for filled cells
		if(docked!=null && bgColor!=null)
			bgColor=bgColor.change(10);
		super.paint(g);
		// restore to represent facade
		bgColor=old;
	}

	
	/**
	 * Catching all mouse interaction to emulate resizing behavior.
	 */
	private void hookListeners() {
		addMouseListener(new MouseListener() {
			private boolean selecting;

			public void mousePressed(MouseEvent me) {
				setDragSide(me);
				// Edge presses start a resize and leave the selection unchanged.
				if(dragSide==PositionConstants.NONE)
					grid.selectionHandler.selectCell(GridCell.this, marked, me.ctrl, me.button==3);
				
				start=me.getLocation();
				// Kept in the grid's parent coordinates so the resize diff stays stable while the
				// grid itself changes size.
				grid.translateToParent(start);
				me.consume();
			}
			
			public void mouseReleased(MouseEvent me) {
				selecting=false;
				if(start!=null) {
					// Grid is told about line or column changes once, on release, after the
					// incremental resizes done while dragging.
					start=null;

					switch(dragSide) {
					case PositionConstants.NORTH:
					case PositionConstants.SOUTH:
						// lines have been modified
						grid.lineHeightChanged();
						break;
					case PositionConstants.WEST:
					case PositionConstants.EAST:
						// columns have been modified
						grid.columnWidthChanged();
						break;
					default:
						// nothing
					}
				}
			}
			
			public void mouseMoved(MouseEvent me) {
				setDragSide(me);
			}
			
			// modifiy the mouse cursor according to what border of this cell is being dragged
			private void setDragSide(MouseEvent me) {
				Rectangle bnds=bounds.getShrinked(GRAB_TOLERANCE);
				// 1/4/8/16 mark north/south/west/east within the grab band; 0 means the interior.
				dragSide=bnds.getPosition(me.loc);
				
				if(dragSide==PositionConstants.NORTH || dragSide==PositionConstants.SOUTH)
					setCursor(Cursor.SIZEN);
				else if(dragSide==PositionConstants.WEST || dragSide==PositionConstants.EAST)
					setCursor(Cursor.SIZEE);
				else
					setCursor(null);
			}
			
			public void mouseExited(MouseEvent me) {
				setCursor(null);
			}
			
			public void mouseDragged(MouseEvent me) {
				// Once a selection drag starts it continues even if the pointer crosses a cell
				// edge.
				if(selecting || (dragSide==PositionConstants.NONE && start!=null)) {
					if(selecting==false)
						grid.translateFromParent(start);
					grid.selectionHandler.selectCells(start, me.loc, (!me.ctrl&&!me.shift));
					selecting=true;
					me.consume();
				}
				else if(dragSide!=PositionConstants.NONE && start!=null) {
					boolean success=true;
					Point loc=me.getLocation();
					grid.translateToParent(loc);
					Dimension diff=start.getDifference(loc);
					
					boolean dynamic=((GridFacade)grid.facade).dynamic;

					if(diff.width!=0) {
						// indexOf() is used as a row-major position: with 4 columns, index 9 gives
						// column 1 here and line 2 below. The west edge resizes the column to the
						// left, index-1.
						int index=indexOf()%grid.amountColumns;
						if(dragSide==PositionConstants.WEST && index>=0)
							success=grid.resizeColumn(diff.width, index-1);
						else if(dragSide==PositionConstants.EAST) {
							// East edge resizes the last column covered by the span.
							index=index+facade.hSpan-1;
							if(index<grid.amountColumns-1 || (index==grid.amountColumns-1 && dynamic))
								success=grid.resizeColumn(diff.width, index);
						}
					}
					if(diff.height!=0) {
						int index=indexOf()/grid.amountColumns;
						if(dragSide==PositionConstants.NORTH && index>=0)
							success&=grid.resizeLine(diff.height, index-1);
						else if(dragSide==PositionConstants.SOUTH) {
							index=index+facade.vSpan-1;
							if(index<grid.amountLines-1 || (index==grid.amountLines-1 && dynamic))
								success&=grid.resizeLine(diff.height, index);
						}
					}
					
					// After a refused resize, start stays put, so the movement is retried as part
					// of the next diff.
					if(success)
						start.setLocation(loc);
				}
			}
		});
	}
	
	/**
	 * Creating the context menu for cells.
	 */
	private void fillContextMenu() {
		menuEntries=new MenuElementContainer(new IActivityProvider() {
			private MenuElementContainer menu;
			@Override
			public MenuElementContainer getEntries(final ActivityContext context) {
				// Built once and cached; the activities read facade, bounds and reference only
				// when run.
				if(menu==null) {
					menu=new MenuElementContainer();
					Activity icon=new Activity(I18NKeys.addColumn) { public void run() {
						// Reference in the cell's left half inserts before the cell; otherwise
						// after its horizontal span.
						if(reference.x<bounds.x+bounds.width/2)
							((GridFacade)grid.facade).addColumn(facade, 0);
						else
							((GridFacade)grid.facade).addColumn(facade, facade.hSpan);
					}};
					icon.image="grid_add_column";
					menu.addElement(icon);
					icon=new Activity(I18NKeys.deleteColumn) { public void run() {
						// At least one visible column is always kept; the same holds for lines
						// below.
						if(((GridFacade)grid.facade).getVisibleColumns().size()>1)
							((GridFacade)grid.facade).removeColumn(facade);
						
					}};
					icon.image="grid_delete_column";
					menu.addElement(icon);
					menu.addElement(new Separator());
					icon=new Activity(I18NKeys.addLine) { public void run() {
						if(reference.y<bounds.y+bounds.height/2)
							((GridFacade)grid.facade).addLine(facade, 0);
						else
							((GridFacade)grid.facade).addLine(facade, facade.vSpan);
					}};
					icon.image="grid_add_line";
					menu.addElement(icon);
					icon=new Activity(I18NKeys.deleteLine) { public void run() {
						if(((GridFacade)grid.facade).getVisibleLines().size()>1)
							((GridFacade)grid.facade).removeLine(facade);
					}};
					icon.image="grid_delete_line";
					menu.addElement(icon);
					menu.addElement(new Separator());
					
					icon=new Activity(I18NKeys.spanCells) { public void run() {
						grid.selectionHandler.span();
					}};
					icon.image="grid_merge_cells";
					menu.addElement(icon);
					icon=new Activity(I18NKeys.clearCellSpan) { public void run() {
						grid.selectionHandler.undoSpanning(GridCell.this);
					}};
					icon.image="grid_separate_cells";
					menu.addElement(icon);
				}
				return menu;
			}});
	}
}
