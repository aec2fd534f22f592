package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.views.forms.old.entities.GridCellDescription;
import de.evbenia.forms.ui.config.control.FormController;

/** A grid cell contains the model description of a widget and offers to modify the widget
 * 
 *
 */
public class GridCellFacade {

	/**
	 * Both defaults fit the masks used in setAlignment: hAlign uses the low three bits and vAlign
	 * uses bits 3 to 5.
	 */
	public int hAlign = 2;
	public int vAlign = 16;
	
	/**
	 * The margins field is final, so its values are changed in place with set() and never
	 * replaced.
	 */
	public final Insets margins = new Insets(4);
	public int hSpan = 1;
	public int vSpan = 1;
	public RGB bgColor;
	
	/**
	 * ID of the widget that is currently placed in this
	 * grid cell. 
	 * 0 if no widget is defined for this cell */
	public int widgetId;
	
	public boolean requestShowMargins;
	public boolean requestSelection;
	public GridCellDescription desc;
	public GridLineFacade line;
	
	/**
	 * desc may be null, as it is for copies; update() creates it when needed.
	 */
	public GridCellFacade(GridLineFacade line, GridCellDescription desc){
		this.line = line;
		this.desc = desc;
	}
	
	public FormController getController(){
		return line.getController();
	}
	
	public GridColumnFacade getColumn(){
		return line.getColumn(this);
	}
	
	/**
	 * Returns the index of the visible column that 
	 * contains this cell.
	 * 
	 * @see GridLineFacade
	 * @see GridColumnFacade
	 * 
	 * @return The index of the visible column 
	 */
	public int getColumnIndex(){
		// This index counts visible columns only, so it can differ from the position in the full
		// column list. It is -1 if the column is not visible.
		return line.grid.getVisibleColumns().indexOf(line.getColumn(this));
	}

	public void refresh() {
		margins.set(desc.margins);
		hAlign = desc.hAlign;
		vAlign = desc.vAlign;
		
		hSpan = desc.hSpan;
		vSpan = desc.vSpan;
		
		widgetId = desc.widgetID;
		// A null or empty color string means the cell has no background color.
		bgColor = (desc.bgColor != null && !desc.bgColor.equals("")) ? new RGB(desc.bgColor) : null;
		}
	
	/** Returns a copy of this grid cell 
	 * 
	 * @param line The grid line facade that is parent of the copy.
	 * @return The copy with the given parent
	 */
	public GridCellFacade getCopy(GridLineFacade line){
		// The copy has no description and its widgetId stays 0, so it holds no widget. update()
		// creates the description later.
		GridCellFacade copy = new GridCellFacade(line,null);
		copy.margins.set(margins);
		copy.hAlign = hAlign;
		copy.vAlign = vAlign;
		copy.hSpan = hSpan;
		copy.vSpan = vSpan;
		copy.bgColor = (bgColor != null) ? bgColor.getCopy() : null; 
		return copy;
	}

	public void update(){
		if (desc == null) desc = new GridCellDescription();
		
		// set id
		WidgetFacade widget = getController().getFacade(widgetId);
		// A missing or hidden widget is saved as 0 (empty cell). The widgetId field itself is left
		// unchanged.
		if (widget == null || widget.isHidden()){
			desc.widgetID = 0;
		} else {
			// A docked widget is positioned relative to its cell, so its own position is reset to
			// the origin.
			widget.desc.x = 0;
			widget.desc.y = 0;
			// alignment 64 fills the cell, so no fixed size is stored
			if (hAlign == 64) widget.desc.w = 0;
			if (vAlign == 64) widget.desc.h = 0;
			desc.widgetID = widgetId;
		}
		
		desc.hAlign = hAlign;
		desc.vAlign = vAlign;
		desc.hSpan = hSpan;
		desc.vSpan = vSpan;
		desc.margins.set(margins);
		
		// A null color is saved as an empty string, which refresh() reads back as null.
		desc.bgColor = desc.bgColor = (bgColor != null) ?  bgColor.getColorStringForSave() : "";
		
	}
	
	/**
	 * Used to notify this GridCellFacade that a widget is now 
	 * contained in this cell. Therefore the parent grid is updated 
	 * and also the parent controller.
	 * 
	 * @param docked The widget that is now captured.
	 * @param formerCell The grid-cell that formerly contained the widget.
	 * @param hAlign The new horizontal alignment
	 * @param vAlign The new vertical alignment
	 * @param bnds The bounds the docked widget is resized to, or null.
	 */
	public void registerDockedWidget(WidgetFacade docked,GridCellFacade formerCell,int hAlign, int vAlign,Rectangle bnds){
		int oldId = widgetId;
		widgetId = docked.id;
		
		int oldHA = this.hAlign;
		int oldVA = this.vAlign;
		this.hAlign = hAlign;
		this.vAlign = vAlign;

		// Docking the same widget again, for example to realign it, does not count as a dock. In
		// that case there is no dock notice, no undock of the former cell and no commit.
		boolean isDocked = widgetId != oldId;

		if (isDocked){
			getController().gridCellWidgetDocked(this, oldId, docked.isNew);
			requestShowMargins = true;
		 	// The former cell gets null bounds, so it neither resizes the widget nor fires
		 	// modified. This call does both below.
		 	if (formerCell != null) formerCell.registerWidgetUnDocked(null);
		}

		if (bnds != null) docked.resized(bnds, false);
		
		if (oldHA != this.hAlign || oldVA != this.vAlign){
			getController().gridCellAlignmentChanged(this, oldHA, oldVA, false);
		}
		
		// The commit comes after the dock, resize and alignment notices, so it follows all of
		// them.
		if (isDocked) getController().commitTransaction();
		// Fired on every call, even when nothing changed.
		getController().fireModified();
	}
	
	/**
	 * Used to notify this cell that its widget was undocked.
	 * @param bnds The new Rectangle of the undocked widget.
	 */
	public void registerWidgetUnDocked(Rectangle bnds){
		int old = widgetId;
		widgetId = 0;
		// This is reported even when the cell was already empty, in which case old is 0.
		getController().gridCellWidgetUnDocked(this, old);
		// Only an undock with bounds resizes the widget and fires modified. registerDockedWidget
		// passes null because it fires modified itself.
		if (bnds != null) {
			WidgetFacade docked = getController().getFacade(old);
			if (docked != null) docked.resized(bnds, true);
			getController().fireModified();
		}
	}
	
	/**
	 * Used to notify the controller that the widget with the given facade 
	 * could not be docked.
	 * 
	 * @param widget The widget that could not be docked.
	 */
	public void cannotDock(WidgetFacade widget){
		getController().cannotDock(this, widget);
	}

	/** Changes the alignment. The given mask combines horizontal and vertical alignment.
	 * 
	 * @param alignment The combined horizontal and vertical 
	 * alignment.
	 * @param follower If the action was user triggered or a 'follower', e.g., a response to another action.
	 */
	public void setAlignment(int alignment,boolean follower) {
		int oldHA = hAlign;
		int oldVA = vAlign;
		
		// Example: alignment 0x12 gives hAlign 2 and vAlign 0x10. All other bits are dropped.
		hAlign = alignment & 7;
		vAlign = alignment & 0x38;
		
		// The controller is only told about real changes, and it receives the old values.
		if (oldHA != hAlign || oldVA != vAlign){
			getController().gridCellAlignmentChanged(this, oldHA, oldVA,follower);
		}
	}
	
	/**Sets the current margins to a new value.
	 * 
	 * @param diff The difference between the old and new value - must be used with -1 to 
	 * be able to get 'no change' in a direction.
	 * @param follower If the command was a follower command. 
	 */
	public void setMargins(Insets diff, boolean follower) {
		// The work is done on a copy, so margins stay unchanged until the comparison below.
		Insets newMargins = new Insets(margins);
		
		// -1 on a side keeps that margin. Apart from -1, diff holds absolute values, not deltas.
		// For example, top 8 with the other sides at -1 changes only the top margin, to 8.
		if (diff.top != -1){
			newMargins.top = diff.top;
		}
		if (diff.left != -1){
			newMargins.left = diff.left;
		}
		if (diff.bottom != -1){
			newMargins.bottom = diff.bottom;
		}
		if (diff.right != -1){
			newMargins.right = diff.right;
		}
		
		if (!margins.equals(newMargins)){
			// Take a snapshot before set() overwrites the margins in place.
			Insets oldMargins = new Insets(margins);
			margins.set(newMargins);
			getController().gridCellMarginsChanged(this, oldMargins, follower);
		}
	}

	/**
	 * Sets the horizontal and vertical span for this grid cell to the 
	 * given values. 
	 * 
	 * @param hSpan The new horizontal span
	 * @param vSpan The new vertical span.
	 */
	public void setSpan(int hSpan, int vSpan) {
		int oldHSpan = this.hSpan;
		int oldVSpan = this.vSpan;
		
		this.hSpan = hSpan;
		this.vSpan = vSpan;
		
		// Unlike clearSpan(), this notifies the controller even if the span did not change.
		getController().gridCellsSpanned(this, oldHSpan, oldVSpan);
	}
	
	public void clearSpan(){
		// A 1x1 cell is left alone and the controller is not notified.
		if (hSpan != 1 || vSpan != 1){
			int oldHSpan = this.hSpan;
			int oldVSpan = this.vSpan;
			
			this.hSpan = 1;
			this.vSpan = 1;
			getController().gridCellSpanCleared(this, oldHSpan, oldVSpan);
		}
	}
	
	public void setColor(RGB color,boolean follower) {
		RGB oldColor = bgColor;
		// null removes the color. The controller is notified even if the color is equal to the old
		// one.
		bgColor = (color != null) ? color.getCopy() : null;

		getController().gridCellColorChanged(this, oldColor, follower);
	}
}
