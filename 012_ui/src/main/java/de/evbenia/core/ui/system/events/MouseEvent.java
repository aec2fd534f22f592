package de.evbenia.core.ui.system.events;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.ui.figures.Figure;

/**
 * Mouse event delivered to a figure. The location is given in the coordinates of the target's
 * bounds, i.e. of its parent's client area.
 */
public class MouseEvent {

	/** Event type: button pressed */
	public static final int PRESSED = 1;
	/** Event type: button released */
	public static final int RELEASED = 2;
	/** Event type: double click */
	public static final int DOUBLE_CLICKED = 3;
	/** Event type: moved without button */
	public static final int MOVED = 4;
	/** Event type: moved with button pressed */
	public static final int DRAGGED = 5;
	/** Event type: wheel rotated */
	public static final int WHEEL = 6;

	/** One of the event types */
	public final int type;
	/** Button: 1 left, 2 middle, 3 right, 0 none */
	public final int button;
	public final boolean ctrl;
	public final boolean shift;
	public final boolean alt;

	/** Location in the coordinates of the target's bounds */
	public Point loc;

	/** The figure the event is delivered to; a listener may set another one for the following events */
	public Figure target;

	/** Location in the coordinates of the root figure */
	private final Point absLoc;

	private boolean consumed;

	/**
	 * @param absLoc location in the coordinates of the root figure
	 */
	public MouseEvent(int type, Point absLoc, int button, boolean ctrl, boolean shift, boolean alt) {
		this.type = type;
		this.absLoc = new Point(absLoc);
		this.loc = new Point(absLoc);
		this.button = button;
		this.ctrl = ctrl;
		this.shift = shift;
		this.alt = alt;
	}

	/**
	 * @return a copy of the location
	 */
	public Point getLocation() {
		return new Point(loc);
	}

	/**
	 * @return a copy of the location in the coordinates of the root figure
	 */
	public Point getAbsoluteLocation() {
		return new Point(absLoc);
	}

	/**
	 * Makes the figure the target and gives the location in the coordinates of its bounds.
	 */
	public void makeRelative(Figure figure) {
		target = figure;
		loc = new Point(absLoc);
		figure.translateToRelative(loc);
	}

	/**
	 * Stops the delivery to further listeners.
	 */
	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
