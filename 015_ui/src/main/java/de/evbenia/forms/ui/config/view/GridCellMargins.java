package de.evbenia.forms.ui.config.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.IFigureMoveListener;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.GridCellFacade;

import java.util.Collection;

/**
 * The helper figure residing within every cell of the grid figure for the goal
 * of aligning docked widgets within the cell, assigning the color of the cell and
 * defining the margins for the inserted figure.
 */
public class GridCellMargins extends Figure implements IImageNames {
	/**
	 * Half-width of the band around the margin frame's border in which this figure takes mouse
	 * input.
	 */
	private static final Insets RESPONSE_AREA=new Insets(5);
	// the parent cell of this figure
	private GridCell cell;
	// the actual margin area
	private SimpleFrame marginFrame;
	// the lines of the alignment grid helper dividing the cell content into 9 areas
	private Figure[] alignmentLines=new Figure[4];
	// the dragrover marker showing what is the actual drop location sector
	private Figure alignmentMarker=new Figure();
	// side to adjust margin dimensions
	private int dragSide=-1;
	private Point start;
	// the margins of the dockable position within this cell
	private Insets margins=new Insets(4);
	// the determined alignment values in horizontal / vertical direction
	// horizontal: 1 left, 2 center, 4 right; vertical: 8 top, 16 middle, 32 bottom; 64 fill
	public int hAlign;
	public int vAlign;
	
	/**
	 * Creating a new set of margin indicators for the given cell. 
	 */
	public GridCellMargins(GridCell cell) {
		this.cell=cell;
		add(marginFrame=new SimpleFrame(null,1,0));
		// Shown only while the cell is selected or a drop is hovering.
		visible=false;
		initializeAlignment();
		refreshLayout();
		hookListeners();
	}
	
	
	public void setVisible(boolean visible) {
		// Layout is recomputed before showing because cell bounds may have changed while hidden;
		// hiding also hides the alignment helpers.
		if(visible) refreshLayout();
		if(!visible)
			setAlignmentVisible(false);
		super.setVisible(visible);
	}
	
	private int getWidth() {
		// Inner width available to the widget, e.g. cell width 100 with margins 4 and 4 gives 92.
		return cell.bounds.width-margins.getWidth();
	}
	private int getHeight() {
		return cell.bounds.height-margins.getHeight();
	}
	
	/**
	 * Overtake layout directives from the given facades.
	 */
	public void adaptFromFacade(GridCellFacade facade) {
		hAlign=facade.hAlign;
		vAlign=facade.vAlign;
		margins.set(facade.margins);
		refreshLayout();
		positionDockedFigure();
	}
	
	/**
	 * Setting the margin of the given side (1 = top, 4 = bottom, 8 = left, 16 = right).
	 */
	public void setMargins(int side, Dimension diff) {
		// Side codes match dragSide. diff carries the new absolute margin, not a delta; other
		// codes change nothing but still relayout.
		switch(side) {
		case PositionConstants.NORTH:
			margins.top=diff.height;
			break;
		case PositionConstants.SOUTH:
			margins.bottom=diff.height;
			break;
		case PositionConstants.WEST:
			margins.left=diff.width;
			break;
		case PositionConstants.EAST:
			margins.right=diff.width;
			break;
		}
		refreshLayout();
		positionDockedFigure();
	}
		
	private void refreshLayout() {
		marginFrame.setBounds(margins.left, margins.top, getWidth(), getHeight());
		calculateAlignmentLines();
		adaptColors();
	}
	
	/**
	 * Create alignment lines and the marker.
	 */
	private void initializeAlignment() {
		for(int i=0; i<4; i++) {
			alignmentLines[i]=new Figure();
			alignmentLines[i].opaque=true;
			alignmentLines[i].setVisible(false);
			add(alignmentLines[i]);
		}
		add(alignmentMarker);
		alignmentMarker.opaque=true;
		alignmentMarker.setVisible(false);
	}
	
	/**
	 * Set the visibility of the alignment grid lines.
	 */
	public void setAlignmentVisible(boolean visible) {
		for(Figure line : alignmentLines)
			line.setVisible(visible);
		alignmentMarker.setVisible(visible);
		adaptColors();
	}
	
	/**
	 * When resolving drops, the responsible cell and its margin figure must identify the
	 * alignment resulting/possible from the drop operation.
	 */
	public void setAlignment(Point loc) {
		setVisible(true);
		Point pt=new Point(loc);
		cell.translateFromParent(pt);
		if(marginFrame.bounds.contains(pt)) {
			// within the alignment grid (independent of margins)
			int hPos=(int)(3.0*(pt.x-margins.left)/getWidth());
			hAlign=1<<hPos;
			int vPos=(int)(3.0*(pt.y-margins.top)/getHeight());
			// Shift binds after the addition, giving 1<<(vPos+3) = 8, 16 or 32.
			vAlign=1<<vPos+3;
			int boxWidth=getWidth()/3;
			int boxHeight=getHeight()/3;
			Rectangle r=new Rectangle(1+margins.left + hPos*boxWidth, 1+margins.top + vPos*boxHeight, boxWidth, boxHeight);
			alignmentMarker.setBounds(r);
			setAlignmentVisible(true);
		}
		else
			// outside the alignment grid / respond to responder figure
			// or nothing at all
			setAlignmentVisible(false);
	}
	
	/**
	 * Adapt the small lines defining the smaller marker grid for alignment.
	 */
	private void calculateAlignmentLines() {
		int width=getWidth();
		int boxWidth=width/3;
		int height=getHeight();
		int boxHeight=height/3;

		// set the normal grid
		alignmentLines[0].setBounds(margins.left+boxWidth, margins.top, 1, height);
		alignmentLines[1].setBounds(margins.left+2*boxWidth, margins.top, 1, height);
		alignmentLines[2].setBounds(margins.left, margins.top+boxHeight, width, 1);
		alignmentLines[3].setBounds(margins.left, margins.top+2*boxHeight, width, 1);
		
		// Left and fill both map to the first third; fill then widens the marker to the full inner
		// size.
		int hPos=hAlign==PositionConstants.CENTER? 1:hAlign==PositionConstants.RIGHT? 2:0;
		int vPos=vAlign==PositionConstants.MIDDLE? 1:vAlign==PositionConstants.BOTTOM? 2:0;
		Rectangle r=new Rectangle(1+margins.left + hPos*boxWidth, 1+margins.top + vPos*boxHeight, boxWidth, boxHeight);
		// mind stretching widgets
		if(hAlign==64)
			r.width=width;
		if(vAlign==64)
			r.height=height;
		alignmentMarker.setBounds(r);
	}
	
	/**
	 * Check if the selected alignment is still responsible for the widgets
	 * layout information (especially for filled sizes).
	 * @return true if the alignment must be forwarded to the facade.
	 */
	public boolean checkFillAlignment(boolean wasDocked) {
		// Requires a docked widget. Fill is dropped when the widget got smaller than the inner
		// area, and set when it covers it; true means the alignment or size must be sent to the
		// facade.
		boolean hChanged=false;
		boolean vChanged=false;
		if(wasDocked) {
			Point loc=bounds.getLocation();
			Figure prnt=parent;
			// Widget bounds live in content pane coordinates, so this figure's origin is
			// translated up to that pane; without such an ancestor nothing is changed.
			while(!(prnt instanceof FormDesignerContentPane)) {
				if(prnt==null) return false;
				prnt.translateToParent(loc);
				prnt=prnt.parent;
			}
			loc.translate(margins.left, margins.top);
			if(hAlign==64 && cell.docked.bounds.width<getWidth()) {
				// A narrowed fill widget becomes left-aligned if it stays at the inner left edge,
				// otherwise right-aligned.
				hAlign=cell.docked.bounds.x==loc.x? 1:4;
				hChanged=true;
			}
			if(vAlign==64 && cell.docked.bounds.height<getHeight()) {
				vAlign=cell.docked.bounds.y==loc.y? 8:32;
				vChanged=true;
			}
			// A size differing from the facade also counts as a change.
			if(cell.docked.bounds.width!=cell.docked.facade.getSize().width)
				hChanged=true;
			if(cell.docked.bounds.height!=cell.docked.facade.getSize().height)
				vChanged=true;
		}
		
		// widgets covering the available space get the fill alignment
		if(cell.docked.bounds.width>=getWidth()) {
			// Covering widgets keep fill; only a newly set fill overrides the change flags set above as a change.
			hChanged=hAlign!=64;
			hAlign=64;
		}
		if(cell.docked.bounds.height>=getHeight()) {
			vChanged=vAlign!=64;
			vAlign=64;
		}
		
		if(hChanged || vChanged)
			return true;
		else
			return false;
	}
	
	/**
	 * Adapt the color of margin indicators to the cell color.
	 */
	public void adaptColors() {
		if(cell.bgColor==null) return;
		RGB color=cell.bgColor.change(50);
		for(Figure f : alignmentLines)
			f.bgColor=color;
		alignmentMarker.bgColor=color;
		marginFrame.color=color;
	}
	
	/**
	 * Placing the widget to the position assigned by the margins, filled alignments and alignments.
	 */
	public void positionDockedFigure() {
		AbstractDesignerFigure widget=cell.docked;
		if(widget==null) return;
		
		// Translated like in checkFillAlignment so the result is in the widget's coordinate
		// system.
		Point loc=bounds.getLocation();
		Figure prnt=parent;
		while(!(prnt instanceof FormDesignerContentPane)) {
			if(prnt==null) return;
			prnt.translateToParent(loc);
			prnt=prnt.parent;
		}
		int x=loc.x+margins.left;
		int mWidth=getWidth();
		int width=widget.bounds.width;
		switch(hAlign) {
		case PositionConstants.CENTER:
			// Centering, e.g. inner width 92 and widget 40 gives x offset 26. Left and top
			// alignments keep the inner edge; fill takes the full inner size.
			x+=(mWidth-width)/2;
			break;
		case PositionConstants.RIGHT:
			x+=mWidth-width;
			break;
		case 64:
			width=mWidth;
			break;
		}
		int y=loc.y+margins.top;
		int mHeight=getHeight();
		int height=widget.bounds.height;
		switch(vAlign) {
		case PositionConstants.MIDDLE:
			y+=(mHeight-height)/2;
			break;
		case PositionConstants.BOTTOM:
			y+=mHeight-height;
			break;
		case 64:
			height=mHeight;
			break;
		}
		// placing and sizing the widget within the cell
		Rectangle r=new Rectangle(x, y, width, height);
		// Moved only on a real change, so repeated layouts leave an already placed widget
		// untouched.
		if(!widget.bounds.equals(r))
			widget.move(r);						
	}

	
	/**
	 * Responding only to locations near the border of the margin frame.
	 */
	public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		Point pt=adjustRespondingFigureLocation(loc);
		if(!bounds.contains(pt)) return null; // not interested
		pt=new Point(loc);
		translateFromParent(pt);
		// Responds only within about 5 px on either side of the margin frame's border, leaving the
		// interior to the cell and drops.
		if(!marginFrame.bounds.getShrinked(RESPONSE_AREA).contains(pt)
		 && marginFrame.bounds.getExpanded(RESPONSE_AREA).contains(pt))
			return this; // need to catch by this figure
		return null;
	}
	
	/**
	 * Catching general mouse interaction.
	 */
	private void hookListeners() {
		// resizing cell margins
		addMouseListener(new MouseListener() {
			public void mousePressed(MouseEvent me) {
				setDragSide(me);
				start=me.getLocation();
				me.consume();
			}
			
			public void mouseReleased(MouseEvent me) {
				// -1 marks sides left unchanged so only edited sides are sent.
				Insets diff=new Insets(-1);
				if(cell.facade.margins.top!=margins.top) diff.top=margins.top;
				if(cell.facade.margins.left!=margins.left) diff.left=margins.left;
				if(cell.facade.margins.bottom!=margins.bottom) diff.bottom=margins.bottom;
				if(cell.facade.margins.right!=margins.right) diff.right=margins.right;

				boolean started=false;
				for(GridCell cell: ((GridDesignerFigure)parent.parent).selectionHandler.getSelection()) {
					// First selected cell gets false, all later ones true.
					cell.facade.setMargins(diff, started);
					started=true;
				}
			}
			
			public void mouseDragged(MouseEvent me) {
				if(start!=null) {
					// Turns the pointer movement into a new absolute margin clamped at 0 and
					// applies it to every selected cell.
					Dimension diff=start.getDifference(me.loc);
					Insets old=new Insets(margins);
					switch(dragSide) {
					case PositionConstants.NORTH:
						diff.height=Math.max(0, margins.top-diff.height);
						break;
					case PositionConstants.SOUTH:
						diff.height=Math.max(0, margins.bottom+diff.height);
						break;
					case PositionConstants.WEST:
						diff.width=Math.max(0, margins.left-diff.width);
						break;
					case PositionConstants.EAST:
						diff.width=Math.max(0, margins.right+diff.width);
						break;
					}
					for(GridCell cell: ((GridDesignerFigure)parent.parent).selectionHandler.getSelection())
						cell.setMargins(dragSide, diff);
					
					// Start advances only if this cell's margins moved, so movement is not lost
					// while clamped at 0.
					if(!margins.equals(old))
						start.setLocation(me.loc);
				}
			}
			
			public void mouseMoved(MouseEvent me) {
				setDragSide(me);
			}
			
			public void mouseExited(MouseEvent me) {
				setCursor(null);
			}
			
			// modifiy the mouse cursor according to what border of the margins is being dragged
			private void setDragSide(MouseEvent me) {
				// Uses the same side codes as setMargins.
				dragSide=marginFrame.bounds.getShrinked(RESPONSE_AREA).getPosition(me.loc);
				
				if(dragSide==PositionConstants.NORTH || dragSide==PositionConstants.SOUTH)
					setCursor(Cursor.SIZES);
				else if(dragSide==PositionConstants.WEST || dragSide==PositionConstants.EAST)
					setCursor(Cursor.SIZEE);
				else
					setCursor(null);
			}
		});
		
		// Keeps the helper lines and the docked widget aligned when the cell's coordinate system
		// changes.
		cell.addFigureMoveListener(new IFigureMoveListener() {
			public void coordinateSystemChanged(Figure reference) {
				refreshLayout();
				positionDockedFigure();
			}
		});
	}
}
