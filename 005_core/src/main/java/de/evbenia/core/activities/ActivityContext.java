package de.evbenia.core.activities;

import de.evbenia.core.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Context an {@link Activity} or a command runs with: the element it is meant for and, e.g. for
 * dragged elements, all elements concerned.
 */
public class ActivityContext {

	/** The element the activity is meant for. */
	public Object primaryElement;
	/** All elements concerned; contains the primary element if it was given. */
	private final List<Object> elements = new ArrayList<Object>();
	/** Requests a toggling behaviour (e.g. opening a view in its configuration mode). */
	public boolean toggle;
	/** Offset of the mouse to the dragged element's origin. */
	public Point mouseOffset;

	public ActivityContext() {
	}

	public ActivityContext(Object primaryElement) {
		this.primaryElement = primaryElement;
		if (primaryElement != null)
			elements.add(primaryElement);
	}

	public List<Object> getElements() {
		return elements;
	}
}
