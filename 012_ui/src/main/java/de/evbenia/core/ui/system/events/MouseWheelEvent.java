package de.evbenia.core.ui.system.events;

import de.evbenia.core.graphics.Point;

/**
 * Mouse wheel rotation delivered to a figure.
 */
public class MouseWheelEvent extends MouseEvent {

	/** Rotation in pixels; positive values scroll the content up (towards its start) */
	public final double delta;

	public MouseWheelEvent(Point absLoc, double delta, boolean ctrl, boolean shift, boolean alt) {
		super(WHEEL, absLoc, 0, ctrl, shift, alt);
		this.delta = delta;
	}
}
