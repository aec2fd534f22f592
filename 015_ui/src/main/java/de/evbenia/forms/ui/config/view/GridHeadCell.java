package de.evbenia.forms.ui.config.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.ui.animation.Action;
import de.evbenia.core.ui.animation.Animation;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.ImageFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.GridHeaderFacade;

/**
 * Abstract figure representing a grid header cell. It is the base for both
 * column and line cells.
 */
public abstract class GridHeadCell extends Figure implements IImageNames {

	/** tolerance in which the bar can be grabbed to change the share */
	protected static final int GRAB_TOLERANCE = 5;

	/** model of this figure */
	public GridHeaderFacade facade;

	/** link to the grid figure */
	protected GridDesignerFigure grid;

	/** area to select this cell */
	protected Figure select;

	/** area to open the context menu */
	protected Figure more;

	/** icon to display a more_button */
	protected ImageFigure moreImg;

	/** share of the cell's size */
	public double share;

	/** X value of the current drag action */
	protected int drag = -1;

	/**
	 * Constructor
	 * 
	 * @param grid link to the grid
	 */
	public GridHeadCell(GridDesignerFigure grid) {
		this.grid = grid;
	}

	protected void addContent() {
		add(select = new Figure());
		add(more = new Figure());
		more.add(moreImg = new ImageFigure("grid_header_more"));
		more.setCursor(Cursor.HAND);

		// Must run after select and more are created above, because both get listeners attached.
		hookListeners();

		fillContextMenu();
	}

	protected void refresh() {
		share = facade.share;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		return moreImg.getOriginalSize();
	}

	/**
	 * registers some listeners for the click
	 */
	protected void hookListeners() {
		more.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent me) {
				more.openIconMenu(me.getLocation(), false);
			}

			public void mouseEntered(MouseEvent me) {
				startAnimation();
			}

			public void mouseExited(MouseEvent me) {
				// Clearing active makes finished() fall back to the first opacity step once the
				// animation ends.
				index = 0;
				active = false;
				more.repaint();
			}
		});

		select.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent me) {
				selectAll();
			}
		});
	}

	/**
	 * selects this cell
	 */
	protected abstract void selectAll();

	/**
	 * initializes the more button
	 */
	protected abstract void fillContextMenu();

	private Animation animation = new Animation();

	/**
	 * Opacity per fade step, indexed by index. It must keep exactly ten entries, since index is
	 * clamped to 0..9.
	 */
	private int[] alpha = { 70, 35, 70, 120, 150, 170, 200, 225, 240, 255 };

	int index = 0;

	private void startAnimation() {
		index = 0;
		active = true;

		animAction.delay = 0;
		animAction.duration = 500;

		animation.start(animAction);
	}

	Action animAction = new Action() {

		@Override
		public boolean step(long velocity, long elapsed) {
			// Maps velocity to a fade step: 1000 gives 0, 350 gives 6, 0 or less gives 10, clamped
			// to 9. The clamp keeps paint's alpha lookup inside the ten-entry table.
			index = (int) ((1000 - velocity) / 100);
			if (index > 9) {
				index = 9;
			}
			if (index < 0) {
				index = 0;
			}
			repaint();
			// Returning false ends the action once velocity has run down to zero.
			if (velocity <= 0) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public void finished() {
			if (!active) {
				index = 0;
				more.repaint();
			}
		}

	};

	private boolean active;

	/**
	 * first set alpha values and paint all contain figures afterwards switch to
	 * full opacity
	 */
	@Override
	public void paint(Graphics g) {
		// Children are painted with the current step's opacity. Full opacity is restored
		// afterwards so that later painting on the same Graphics is not dimmed.
		g.setAlpha(alpha[index]);
		super.paint(g);
		g.setAlpha(255);
	}

}
