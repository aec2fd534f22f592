/*
 * Base descriptor that holds a widget's id, position, size and group id; setBounds copies the
 * location through setLocation and then the width and height.
 */
package de.evbenia.forms.entities;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;

/**
 * Container class for descriptor base classes.
 */
public class WidgetDescription {

	public int id;

	// position:
	public int x;
	public int y;

	// width and height:
	public int w;
	public int h;


	public int groupID;


	public void setLocation(Point loc) {
		this.x = loc.x;
		this.y = loc.y;
	}

	public void setBounds(Rectangle bounds) {
		setLocation(bounds.getLocation());
		this.w = bounds.width;
		this.h = bounds.height;
	}


}
