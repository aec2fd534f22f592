package de.evbenia.core.ui.figures;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.ui.system.ui.Graphics;

/**
 * Figure filled with a color gradient from {@link #start} to {@link #end}.
 */
public class GradientFigure extends Figure {

	/** Color at the top or left */
	public RGB start;
	/** Color at the bottom or right */
	public RGB end;
	/** If true the gradient runs from top to bottom, otherwise from left to right */
	public boolean vertical;

	/**
	 * A white figure.
	 */
	public GradientFigure() {
		this(RGB.WHITE);
	}

	/**
	 * A figure of one color.
	 */
	public GradientFigure(RGB color) {
		this(color, color, true);
	}

	public GradientFigure(RGB start, RGB end, boolean vertical) {
		this.start = start;
		this.end = end;
		this.vertical = vertical;
	}

	@Override
	protected void paintBackground(Graphics g) {
		if (start == null || end == null)
			return;
		g.setForeground(start);
		g.setBackground(end);
		g.fillGradient(bounds, vertical);
	}
}
