package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.IImageNames;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Graphics;

/**
 * Chooses the alignment of a text in a grid of three by three fields: the columns are the
 * horizontal positions (left, center, right), the lines the vertical ones (top, middle, bottom).
 * The field of the current alignment is filled.
 */
public class AlignmentFigure extends Figure implements IImageNames {

	/**
	 * Informed when the user chose an alignment.
	 */
	public interface AlignmentChangeListener {
		void valueChanged();
	}

	private static final int[] HORIZONTAL = { PositionConstants.LEFT, PositionConstants.CENTER, PositionConstants.RIGHT };
	private static final int[] VERTICAL = { PositionConstants.TOP, PositionConstants.MIDDLE, PositionConstants.BOTTOM };
	/** Edge length of a field */
	private static final int FIELD = 8;

	/** Horizontal and vertical alignment shown: 0 for none, -1 for differing ones */
	private int hori, vert;
	private AlignmentChangeListener listener;

	public AlignmentFigure() {
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				int column = (me.loc.x - bounds.x) / FIELD;
				int line = (me.loc.y - bounds.y) / FIELD;
				if (column >= 0 && column < 3 && line >= 0 && line < 3) {
					setSelection(HORIZONTAL[column], VERTICAL[line]);
					if (listener != null)
						listener.valueChanged();
					me.consume();
				}
			}
		});
	}

	public void setListener(AlignmentChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the shown alignment, horizontal | vertical (see {@link PositionConstants}), or -1 if
	 *         there is none or the selection's alignments differ
	 */
	public int getAlignment() {
		return hori > 0 && vert > 0 ? hori | vert : -1;
	}

	/**
	 * Shows an alignment.
	 *
	 * @param hori horizontal alignment, 0 for none, -1 for differing ones
	 * @param vert vertical alignment, 0 for none, -1 for differing ones
	 */
	public void setSelection(int hori, int vert) {
		this.hori = hori;
		this.vert = vert;
		repaint();
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		return new Dimension(3 * FIELD + 1, 3 * FIELD + 1);
	}

	@Override
	protected void paintClientArea(Graphics g) {
		g.setForeground(WORKBENCHWINDOW_FRAME_BG_COLOR);
		g.setBackground(WORKBENCHWINDOW_FRAME_BG_COLOR);
		for (int column = 0; column < 3; column++)
			for (int line = 0; line < 3; line++) {
				Rectangle field = new Rectangle(bounds.x + column * FIELD, bounds.y + line * FIELD, FIELD, FIELD);
				if (HORIZONTAL[column] == hori && VERTICAL[line] == vert)
					g.fillRectangle(field);
				g.drawRectangle(field);
			}
	}
}
