package de.evbenia.model;

import de.evbenia.core.constants.RGB;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 *
 * <b>Utility class for {@link Color} and {@link RGB} handling
 * within type and relation definitions.</b>
 *
 */
public class ColorUtil {

	/**
	 * Fixed palette of 14 entries. It is filled once in the static block and never changed
	 * afterwards.
	 */
	private static List<RGB> colors = new ArrayList<RGB>();

	/**
	 * One shared cursor for all callers, so the sequence of colors runs across every caller rather
	 * than per caller.
	 */
	private static int colorPtr;

	static {
		colors.add(new RGB(217, 166, 124));
		colors.add(new RGB(208, 224, 87));
		colors.add(new RGB(46, 117, 181));
		colors.add(new RGB(255, 211, 32));
		colors.add(new RGB(87, 157, 28));
		colors.add(new RGB(255, 124, 17));
		colors.add(new RGB(126, 0, 33));
		colors.add(new RGB(131, 202, 255));

		colors.add(new RGB(188, 0, 128));
		colors.add(new RGB(4, 204, 127));
		colors.add(new RGB(114, 48, 173));
		colors.add(new RGB(214, 117, 14));

		colors.add(new RGB(197, 0, 11));
		colors.add(new RGB(0, 190, 204));
		colorPtr = 0;
	}

	/**
	 * Iterates over static color array and returns the
	 * next color instance.
	 *
	 * @return next color from static array
	 */
	public static Color nextColor() {
		// Wraps to the first entry after the 14th, so colors repeat with a period of 14.
		if (colorPtr >= colors.size()) {
			colorPtr = 0;
		}
		return colors.get(colorPtr++).asColor();
	}

	/**
	 * Parses a rgb color expression into a {@link Color} instance.
	 *
	 * @param color as string expression (e.g. 255,0,13)
	 * @return color object
	 */
	public static Color getColor(String color) {
		// A null argument throws here, outside the try block, and is not caught.
		final String[] colors = color.split(",");

		try {
			return new Color(
					Integer.parseInt(colors[0]) / 256d,
					Integer.parseInt(colors[1]) / 256d,
					Integer.parseInt(colors[2]) / 256d, 1);
		} catch (Exception e) {
			// Opaque red for any failure: fewer than three parts, text that is not a number, or a
			// component that scales above 1.0.
			return new Color(1, 0, 0, 1);
		}
	}

	/**
	 * Converts a {@link Color} object into rgb string expression.
	 *
	 * @param c color instance
	 * @return rgb string (e.g. 255,0,13)
	 */
	public static String getColorString(Color c) {
		final StringBuilder data = new StringBuilder();

		// Multiplies by 256, matching the division in getColor. A component of 0.5 becomes 128,
		// and 128 parses back to 0.5.
		data.append((int) (c.getRed() * 256)).append(",");
		data.append((int) (c.getGreen() * 256)).append(",");
		data.append((int) (c.getBlue() * 256));

		return data.toString();
	}
}
