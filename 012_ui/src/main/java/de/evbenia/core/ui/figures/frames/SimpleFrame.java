package de.evbenia.core.ui.figures.frames;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.system.ui.Graphics;

/**
 * Frame drawing a line of one color around the figure. As a child figure it draws the line along
 * its bounds.
 */
public class SimpleFrame extends MarginFrame {

	/** Line style: solid */
	public static final int SOLID = 0;
	/** Line style: dashed */
	public static final int DASHED = 1;

	/** Line color; no line is drawn while null */
	public RGB color;
	/** Line width in pixels */
	public int width;
	/** {@link #SOLID} or {@link #DASHED} */
	public int style;

	/**
	 * A solid line one pixel wide.
	 */
	public SimpleFrame(RGB color) {
		this(color, 1, SOLID);
	}

	public SimpleFrame(RGB color, int width, int style) {
		super(0, 0, 0, 0);
		this.color = color;
		this.width = width;
		this.style = style;
	}

	@Override
	public Insets getFrameInsets() {
		return new Insets(width);
	}

	@Override
	public void paintFrame(Graphics g, Rectangle r) {
		if (color == null || width <= 0)
			return;
		g.pushState();
		g.setForeground(color);
		g.setLineWidth(width);
		if (style == DASHED) {
			// Dashes of three line widths with gaps of two.
			int dash = 3 * width, step = dash + 2 * width;
			Rectangle in = r.getShrinked(new Insets(width));
			for (int x = r.x; x < r.right(); x += step) {
				int x2 = Math.min(x + dash, r.right());
				g.drawLine(x, r.y, x2 - 1, r.y);
				g.drawLine(x, in.bottom(), x2 - 1, in.bottom());
			}
			for (int y = r.y; y < r.bottom(); y += step) {
				int y2 = Math.min(y + dash, r.bottom());
				g.drawLine(r.x, y, r.x, y2 - 1);
				g.drawLine(in.right(), y, in.right(), y2 - 1);
			}
		} else {
			g.drawRectangle(r);
		}
		g.popState();
	}

	@Override
	protected void paintBackground(Graphics g) {
		paintFrame(g, bounds);
	}
}
