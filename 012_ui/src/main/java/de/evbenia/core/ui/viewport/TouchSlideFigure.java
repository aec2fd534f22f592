package de.evbenia.core.ui.viewport;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.ui.animation.Action;
import de.evbenia.core.ui.animation.Animation;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.events.MouseWheelEvent;

/**
 * Content of a {@link ViewPort} that the user moves by dragging it, as on a touch screen, and
 * scales with the control key and the mouse wheel. Subclasses may use the dragging otherwise, e.g.
 * for selecting.
 */
public class TouchSlideFigure extends ScaledFigure {

	/** Factor the scale changes by per wheel step */
	private static final double SCALE_STEP = 1.1;

	/**
	 * Scrolls the view port, also on after the user let go if the content is to glide.
	 */
	public class MoveHandler {

		private ViewPort viewPort;
		private final Animation glide = new Animation();

		public void setViewPort(ViewPort viewPort) {
			this.viewPort = viewPort;
		}

		/**
		 * Scrolls by the distance in the content's units.
		 */
		public void move(double dx, double dy) {
			if (viewPort != null)
				viewPort.scroll((int) Math.round(dx), (int) Math.round(dy), true);
		}

		/**
		 * Lets the content glide on with the speed, slowing down to a stop.
		 * 
		 * @param vx speed in content units per step
		 * @param vy speed in content units per step
		 */
		public void glide(double vx, double vy) {
			Action action = new Action() {
				@Override
				public boolean step(long velocity, long elapsed) {
					double f = velocity / 1000.0;
					move(vx * f, vy * f);
					return velocity > 0;
				}
			};
			action.duration = 800;
			glide.start(action);
		}

		/**
		 * Stops the gliding.
		 */
		public void stop() {
			glide.stop();
		}
	}

	/** Scrolls the view port showing this figure */
	public final MoveHandler moveHandler = new MoveHandler();

	/** If true the content glides on when it is let go while moving */
	private final boolean gliding;

	private Point last;
	private double vx, vy;

	/**
	 * @param gliding if true the content glides on when it is let go while moving
	 */
	public TouchSlideFigure(boolean gliding) {
		this.gliding = gliding;
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				handlePress(me);
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				doSelectionByMouseDrag(me);
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				doMouseReleased(me);
			}

			@Override
			public void mouseWheelRotated(MouseWheelEvent me) {
				if (me.ctrl)
					doSetScale((float) (getScale() * (me.delta > 0 ? SCALE_STEP : 1 / SCALE_STEP)));
				else
					moveHandler.move(0, -me.delta / getScale());
				me.consume();
			}
		});
	}

	/**
	 * Hooks the listeners that need the figure's data; nothing by default.
	 */
	protected void hookListeners() {
	}

	private void handlePress(MouseEvent me) {
		moveHandler.stop();
		last = me.getLocation();
		vx = vy = 0;
		doMousePressed(me);
	}

	/**
	 * Handles a press on the figure itself.
	 * 
	 * @return true if the press was taken
	 */
	protected boolean doMousePressed(MouseEvent me) {
		return false;
	}

	/**
	 * Handles the letting go; lets the content glide on by default.
	 */
	protected void doMouseReleased(MouseEvent me) {
		if (gliding && (Math.abs(vx) > 1 || Math.abs(vy) > 1))
			moveHandler.glide(vx, vy);
		last = null;
	}

	/**
	 * Handles dragging on the figure itself; moves the content with the pointer by default.
	 */
	protected void doSelectionByMouseDrag(MouseEvent me) {
		Point p = me.getLocation();
		if (last != null) {
			// The location is in screen pixels, the scrolling in the content's units.
			vx = (last.x - p.x) / getScale();
			vy = (last.y - p.y) / getScale();
			moveHandler.move(vx, vy);
		}
		last = p;
	}

	/**
	 * Handles the user's request for another scale; sets it by default.
	 */
	protected void doSetScale(float newScale) {
		setScale(newScale);
	}

	/**
	 * Stops the gliding.
	 */
	public void dispose() {
		moveHandler.stop();
	}
}
