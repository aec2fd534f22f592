package de.evbenia.core.ui;

import de.evbenia.core.ui.images.ImageProvider;
import de.evbenia.core.ui.viewport.Scrollbar;
import de.evbenia.core.ui.viewport.ViewPort;

/**
 * Gives figures the images of the user interface theme.
 */
public class ImageAdapter implements IImageNames {

	/**
	 * Gives the scrollbars of the view port the theme's track and thumb images.
	 */
	public static void adaptScrollbars(ViewPort viewPort) {
		adapt(viewPort.hori, SCROLLBAR_OUTER_HORI, SCROLLBAR_THUMB_HORI);
		adapt(viewPort.vert, SCROLLBAR_OUTER_VERT, SCROLLBAR_THUMB_VERT);
	}

	private static void adapt(Scrollbar bar, String track, String thumb) {
		if (bar != null) {
			bar.trackImage = ImageProvider.getImage(track);
			bar.thumbImage = ImageProvider.getImage(thumb);
		}
	}
}
