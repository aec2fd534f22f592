package de.evbenia.core.ui.viewport;

/**
 * View port whose content can be shown enlarged or reduced; the content must be a
 * {@link ScaledFigure}.
 */
public class ScaleableViewPort extends ViewPort {

	public ScaleableViewPort(boolean horizontal, boolean vertical) {
		super(horizontal, vertical);
	}

	/**
	 * @return the scale of the content
	 */
	@Override
	public double getScale() {
		return getContentScale();
	}

	public void setScale(double scale) {
		if (content instanceof ScaledFigure)
			((ScaledFigure) content).setScale(scale);
		revalidateAndPaint();
	}
}
