package de.evbenia.views.forms.old.entities;

import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;

/**
 * A widget description contains all necessary data of a widget, that it can be saved and recreated
 * from (similar to a Memento).
 */
public class WidgetDescription extends ManagedElement {

	/**
	 * Widget id.
	 */
	public int id;
	
	/**
	 * X coordinate of the widget.
	 */
	public int x;
	
	/**
	 * Y coordinate of the widget.
	 */
	public int y;
	
	/**
	 * Width of the widget in pixel.
	 */
	public int w;
	
	/**
	 * Height of the widget in pixel.
	 */
	public int h;
	
	/**
	 * Group id, whichs context is used by this item. 
	 */
	public int groupID;
	
	/**
	 * Set the location of the widget.
	 * @param loc New location.
	 */
	public void setLocation(Point loc) {
		// Coordinates are copied into int fields, so later changes to loc do not move the widget.
		x = loc.x;
		y = loc.y;
	}
	
	/**
	 * Set the bounds of the region attached.
	 * @param bounds The bounds.
	 */
	public void setBounds(Rectangle bounds) {
		// Location, width and height are copied from bounds, so they are not tied to the Rectangle
		// afterwards.
		setLocation(bounds.getLocation());
		this.w = bounds.width;
		this.h = bounds.height;
	}
	
}
