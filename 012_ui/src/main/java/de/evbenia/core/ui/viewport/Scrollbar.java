package de.evbenia.core.ui.viewport;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.graphics.Translatable;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.core.ui.workbench.view.RootPane;

import java.util.Collection;

import javafx.scene.image.Image;

/**
 * Scrollbar of a {@link ViewPort}, telling its {@link IScrollbarListener} the position chosen.
 * It lies in the same coordinates as its view port and is only shown while the content is longer
 * than the visible part.
 */
public class Scrollbar extends Figure {

	/** Width of a vertical, height of a horizontal scrollbar */
	public int thickness = 12;

	/** Images for the track and the thumb; colors are painted while they are null */
	public Image trackImage, thumbImage;
	public RGB trackColor = new RGB(235, 235, 235);
	public RGB thumbColor = new RGB(170, 170, 170);

	private final IScrollbarListener listener;
	private final boolean horizontal;

	/** View port showing the scrollbar */
	ViewPort owner;

	private Integer dragOffset;

	public Scrollbar(IScrollbarListener listener, boolean horizontal) {
		this.listener = listener;
		this.horizontal = horizontal;
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				Rectangle thumb = getThumb();
				int pos = horizontal ? me.loc.x : me.loc.y;
				// The thumb is in the same coordinates as the location.
				int thumbPos = horizontal ? thumb.x : thumb.y;
				int thumbLength = horizontal ? thumb.width : thumb.height;
				if (pos >= thumbPos && pos < thumbPos + thumbLength)
					dragOffset = pos - thumbPos;
				else {
					// A click beside the thumb moves by one visible length, i.e. one page. scroll
					// multiplies its delta by content length / visible length.
					double page = listener.getVisibleLength() * listener.getVisibleLength()
							/ Math.max(1, listener.getContentLength());
					listener.scroll(pos < thumbPos ? -page : page);
				}
				me.consume();
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				if (dragOffset == null)
					return;
				int pos = (horizontal ? me.loc.x - bounds.x : me.loc.y - bounds.y) - dragOffset;
				listener.setPosition(pos * listener.getContentLength() / getTrackLength());
				me.consume();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				dragOffset = null;
			}
		});
	}

	/**
	 * @return true if the content is longer than the visible part
	 */
	public boolean isNeeded() {
		return listener.getContentLength() > listener.getVisibleLength();
	}

	private int getTrackLength() {
		return Math.max(1, horizontal ? bounds.width : bounds.height);
	}

	private Rectangle getThumb() {
		double content = Math.max(1, listener.getContentLength());
		int track = getTrackLength();
		int length = (int) Math.max(thickness, Math.min(track, track * listener.getVisibleLength() / content));
		int pos = (int) Math.min(track - length, track * listener.getValue() / content);
		return horizontal ? new Rectangle(bounds.x + pos, bounds.y, length, bounds.height)
				: new Rectangle(bounds.x, bounds.y + pos, bounds.width, length);
	}

	@Override
	public void paint(Graphics g) {
		if (!visible || !isNeeded())
			return;
		g.pushState();
		if (trackImage != null) {
			g.drawImage(trackImage, bounds);
		} else {
			g.setBackground(trackColor);
			g.fillRectangle(bounds);
		}
		Rectangle thumb = getThumb().shrink(new Insets(1));
		if (thumbImage != null) {
			g.drawImage(thumbImage, thumb);
		} else {
			g.setBackground(thumbColor);
			g.fillRectangle(thumb);
		}
		g.popState();
	}

	@Override
	public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		return isNeeded() ? super.getRespondingFigure(loc, eventType, ignoredFigures) : null;
	}

	@Override
	public RootPane getRootPane() {
		return owner != null ? owner.getRootPane() : super.getRootPane();
	}

	@Override
	public boolean isShowing() {
		return visible && owner != null && owner.isShowing();
	}

	@Override
	public void translateToAbsolute(Translatable t) {
		if (owner != null)
			owner.translateToAbsolute(t);
	}

	@Override
	public void translateToRelative(Translatable t) {
		if (owner != null)
			owner.translateToRelative(t);
	}
}
