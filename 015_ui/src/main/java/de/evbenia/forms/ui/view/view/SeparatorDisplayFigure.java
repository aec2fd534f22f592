package de.evbenia.forms.ui.view.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.SeparatorFacade;

public class SeparatorDisplayFigure 
	extends AbstractDisplayFigure 
		implements IImageNames {

	// --------------------------------------------------------
	
	/** The separator's color. */
	private RGB lineColor = RGB.BLACK;
	
	/** The line width. */
	private int width = 1;
	
	// --------------------------------------------------------
	
	/**
	 * Create a new separator figure.
	 * @param facade The related facade.
	 */
	public SeparatorDisplayFigure(SeparatorFacade facade) {
		super(facade);
	}
	
	@Override
	public void refresh() {
		// Get properties from facade
		SeparatorFacade separatorFacade = (SeparatorFacade)facade;
		// 1 = horizontal, 2 = vertical
		orientation = separatorFacade.horizontal ? 1 : 2;
		width = separatorFacade.width;
		
		// The line is centered on the facade position. Example: horizontal, width 5, y = 100 gives
		// bounds y = 98 and height 5. getLinePoints adds 2 back, so the 5-pixel line is drawn at y
		// = 100.
		Rectangle bnds = separatorFacade.getRelBounds();
		if (separatorFacade.horizontal) {
			// A width of 1 or less causes no shift.
			if (width > 1)
				bnds.y -= width/2;
			bnds.height = width;
		} else {
			if (width > 1)
				bnds.x -= width/2;
			bnds.width = width;
		}
		setBounds(bnds);

		// Apply properties
		lineColor = separatorFacade.lineColor;
	}
	
	@Override
	public void paint(Graphics g) {
		// Draw the line
		g.setForeground(lineColor);
		Point[] pts = getLinePoints();
		g.setLineWidth(width);
		g.drawLine(pts[0], pts[1]);
	}
	
	/**
	 * Get the start- and end-point of the separator line.
	 * @return Two points representing the line.
	 */
	private Point[] getLinePoints() {
		Point p1 = bounds.getLocation();
		
		// Apply width
		if (width > 1) {
			if (orientation == 1)
				p1.y += width/2;
			else
				p1.x += width/2;
		}
		
		Point p2 = null;
		// The line runs to the right edge for horizontal separators and to the bottom edge for
		// vertical ones.
		if (orientation == 1)
			p2 = new Point(bounds.right(), p1.y);
		else
			p2 = new Point(p1.x, bounds.bottom());
		
		return new Point[] { p1, p2 };
	}
	
}
