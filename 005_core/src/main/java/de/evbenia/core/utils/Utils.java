package de.evbenia.core.utils;

import javafx.scene.paint.Color;

/**
 * General helpers.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * CSS expression of the color, e.g. {@code rgba(255,0,13,0.5)}.
	 *
	 * @param color
	 *            the color
	 * @return the CSS rgba expression
	 */
	public static String getRGBA(Color color) {
		return new StringBuilder("rgba(")
				.append((int) Math.round(color.getRed() * 255)).append(",")
				.append((int) Math.round(color.getGreen() * 255)).append(",")
				.append((int) Math.round(color.getBlue() * 255)).append(",")
				.append(color.getOpacity()).append(")").toString();
	}
}
