package de.evbenia.core.ui.figures;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.ui.images.ImageProvider;
import de.evbenia.core.ui.system.ui.Graphics;

import javafx.scene.image.Image;

/**
 * Figure showing an image stretched to its client area.
 */
public class ImageFigure extends Figure {

	private Image image;

	/**
	 * @param name name of the image for {@link ImageProvider}
	 */
	public ImageFigure(String name) {
		this(ImageProvider.getImage(name));
	}

	public ImageFigure(Image image) {
		this.image = image;
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public Image getImage() {
		return image;
	}

	/**
	 * @return the size of the image itself, empty without an image
	 */
	public Dimension getOriginalSize() {
		return image != null ? new Dimension(image.getWidth(), image.getHeight()) : new Dimension();
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		return getOriginalSize().expand(getInsets().getDimension());
	}

	@Override
	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		g.drawImage(image, bounds.getShrinked(getInsets()));
	}
}
