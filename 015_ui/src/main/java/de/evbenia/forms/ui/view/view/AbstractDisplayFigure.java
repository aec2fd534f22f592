package de.evbenia.forms.ui.view.view;

import de.evbenia.core.facades.IFacade;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.forms.ui.config.facades.WidgetFacade;

/**
 * The abstract base class for widget figures in a form display.
 */
public abstract class AbstractDisplayFigure extends Figure implements PositionConstants, IFacade<WidgetFacade> {

	/**
	 * used by wrapping widgets as the writing direction
	 */
	public int orientation;

	/**
	 * the widget facade to which this figure is associated
	 */
	public WidgetFacade facade;

	/**
	 * Creates the figure for the given widget facade.
	 * @param facade the widget facade shown by this figure
	 */
	public AbstractDisplayFigure(WidgetFacade facade) {
		this.facade = facade;
	}

	@Override
	public WidgetFacade getElement() {
		return facade;
	}

	/**
	 * Retrieves the next outer {@link ReportDisplayPane}.
	 * 
	 * @return <code>null</code> or {@link ReportDisplayPane}.
	 */
	public ReportDisplayPane getPane() {
		// Returns the nearest ReportDisplayPane up the parent chain, or null when the figure is
		// not placed under one.
		for (Figure stepper = parent; stepper != null; stepper = stepper.parent) {
			if (stepper instanceof ReportDisplayPane) {
				return (ReportDisplayPane)stepper;
			}
		}
		return null;
	}

	/**
	 * Tests whether the widget can wrap its content like text.
	 * 
	 * @return <code>false</code> (default implementation overriding in the appropriate widgets)
	 */
	public boolean canWrap() {
		// Copied into GridData.canWrap when the figure sits in a grid cell.
		return false;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName()+" at ("+
			bounds.x+", "+bounds.y+", "+bounds.width+", "+bounds.height+")";
	}

}
