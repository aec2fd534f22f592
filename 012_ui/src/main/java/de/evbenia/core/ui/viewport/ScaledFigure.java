package de.evbenia.core.ui.viewport;

import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.graphics.Translatable;
import de.evbenia.core.ui.figures.Figure;

import java.util.Collection;

/**
 * Figure shown enlarged or reduced by a scale. Its location and size count in its own, unscaled
 * units: in the parent it covers the area of its bounds multiplied by the scale.
 */
public class ScaledFigure extends Figure {

	private double scale = 1.0;

	@Override
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		if (scale <= 0 || scale == this.scale)
			return;
		this.scale = scale;
		fireCoordinateSystemChanged();
		revalidateAndPaint();
	}

	@Override
	protected double getLocalScale() {
		return scale;
	}

	/**
	 * @return the area covered in the parent
	 */
	protected Rectangle getScaledBounds() {
		return new Rectangle(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale);
	}

	@Override
	public void translateToParent(Translatable t) {
		Insets insets = getInsets();
		t.performTranslate(bounds.x + insets.left, bounds.y + insets.top);
		t.performScale(scale);
	}

	@Override
	public void translateFromParent(Translatable t) {
		Insets insets = getInsets();
		t.performScale(1 / scale);
		t.performTranslate(-bounds.x - insets.left, -bounds.y - insets.top);
	}

	@Override
	protected Rectangle getVisibleClientRectangle() {
		return getScaledBounds();
	}

	@Override
	public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		if (!visible || !getScaledBounds().contains(adjustRespondingFigureLocation(loc)))
			return null;
		Figure child = getRespondingChildFigure(loc, eventType, ignoredFigures);
		if (child != null)
			return child;
		// Only figures with mouse listeners respond; others leave the event to their parent.
		return hasMouseListeners() && (ignoredFigures == null || !ignoredFigures.contains(this)) ? this : null;
	}
}
