package de.evbenia.core.ui.figures;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Rectangle;

/**
 * Figure placing its visible children in a row or a column at their preferred sizes.
 */
public class FigureBar extends Figure {

	/** Space around the children */
	public Insets margins;
	/** Space between two children */
	public int spacing;
	/** If true the children lie side by side, otherwise one below the other */
	public boolean horizontal;
	/** If true the children fill the bar across its direction, otherwise they keep their preferred size */
	public boolean grabOrthogonal;
	/** If true the children shrink along the bar's direction when it is too short for them */
	public boolean compress = true;

	/**
	 * A horizontal bar without margins and 5 pixels between the children.
	 */
	public FigureBar() {
		this(0, 5, true);
	}

	public FigureBar(boolean horizontal) {
		this(0, 5, horizontal);
	}

	public FigureBar(int margin, int spacing, boolean horizontal) {
		this.margins = new Insets(margin);
		this.spacing = spacing;
		this.horizontal = horizontal;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension size = new Dimension();
		int count = 0;
		for (Figure child : children) {
			if (!child.visible)
				continue;
			Dimension d = child.getPreferredSize();
			if (horizontal) {
				size.width += d.width;
				size.height = Math.max(size.height, d.height);
			} else {
				size.height += d.height;
				size.width = Math.max(size.width, d.width);
			}
			count++;
		}
		int gaps = Math.max(0, count - 1) * spacing;
		if (horizontal)
			size.width += gaps;
		else
			size.height += gaps;
		return size.expand(margins.getDimension()).expand(getInsets().getDimension());
	}

	@Override
	protected void layout() {
		Rectangle area = getClientArea().shrink(margins);
		int total = 0;
		int count = 0;
		for (Figure child : children)
			if (child.visible) {
				Dimension d = child.getPreferredSize();
				total += horizontal ? d.width : d.height;
				count++;
			}
		int available = (horizontal ? area.width : area.height) - Math.max(0, count - 1) * spacing;
		double factor = compress && total > available && total > 0 ? (double) Math.max(0, available) / total : 1.0;
		int pos = horizontal ? area.x : area.y;
		for (Figure child : children) {
			if (!child.visible)
				continue;
			Dimension d = child.getPreferredSize();
			if (horizontal) {
				int w = (int) (d.width * factor);
				int h = grabOrthogonal ? area.height : Math.min(d.height, area.height);
				child.setBounds(pos, area.y + (area.height - h) / 2, w, h);
				pos += w + spacing;
			} else {
				int h = (int) (d.height * factor);
				int w = grabOrthogonal ? area.width : Math.min(d.width, area.width);
				child.setBounds(area.x, pos, w, h);
				pos += h + spacing;
			}
		}
	}
}
