package de.evbenia.core.ui.system.ui;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.images.ImageProvider;

import javafx.scene.ImageCursor;
import javafx.scene.image.Image;
import javafx.scene.robot.Robot;

/**
 * Mouse cursor shown over a figure.
 */
public class Cursor {

	public static final Cursor MOVE = new Cursor(javafx.scene.Cursor.MOVE);
	public static final Cursor HAND = new Cursor(javafx.scene.Cursor.HAND);
	public static final Cursor SIZEN = new Cursor(javafx.scene.Cursor.N_RESIZE);
	public static final Cursor SIZENE = new Cursor(javafx.scene.Cursor.NE_RESIZE);
	public static final Cursor SIZEE = new Cursor(javafx.scene.Cursor.E_RESIZE);
	public static final Cursor SIZESE = new Cursor(javafx.scene.Cursor.SE_RESIZE);
	public static final Cursor SIZES = new Cursor(javafx.scene.Cursor.S_RESIZE);
	public static final Cursor SIZESW = new Cursor(javafx.scene.Cursor.SW_RESIZE);
	public static final Cursor SIZEW = new Cursor(javafx.scene.Cursor.W_RESIZE);
	public static final Cursor SIZENW = new Cursor(javafx.scene.Cursor.NW_RESIZE);
	/** Arrow pointing down, for selecting a column */
	public static final Cursor ARROW_DN = new Cursor("cursor_arrow_down");
	/** Arrow pointing right, for selecting a line */
	public static final Cursor ARROW_RIGHT = new Cursor("cursor_arrow_right");

	private javafx.scene.Cursor fxCursor;
	private final String imageName;

	private Cursor(javafx.scene.Cursor fxCursor) {
		this.fxCursor = fxCursor;
		this.imageName = null;
	}

	private Cursor(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * @return the JavaFX cursor; an image cursor whose image is missing shows the default cursor
	 */
	public javafx.scene.Cursor getFxCursor() {
		if (fxCursor == null) {
			Image image = ImageProvider.getImage(imageName);
			fxCursor = image != null ? new ImageCursor(image, image.getWidth() / 2, image.getHeight() / 2)
					: javafx.scene.Cursor.DEFAULT;
		}
		return fxCursor;
	}

	/**
	 * Moves the mouse pointer to the screen location.
	 */
	public static void moveCursor(int x, int y) {
		FXRunner.run(() -> new Robot().mouseMove(x, y));
	}
}
