package de.evbenia.core.fonts;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares the fonts used by figures, one instance per family, style and height.
 */
public class FontManager {

	/** Character height of the default font in pixels */
	public static final int DEFAULT_HEIGHT = 12;

	private static final Map<String, Font> fonts = new HashMap<>();

	/**
	 * @return the font that figures use unless told otherwise
	 */
	public static Font getDefaultFont() {
		return getFont(0, DEFAULT_HEIGHT);
	}

	/**
	 * @param style combination of {@link Font#BOLD} and {@link Font#ITALIC}
	 * @param height character height, 0 for the default height
	 * @return the shared font of the default family
	 */
	public static synchronized Font getFont(int style, int height) {
		String family = javafx.scene.text.Font.getDefault().getFamily();
		int h = height > 0 ? height : DEFAULT_HEIGHT;
		return fonts.computeIfAbsent(family + "/" + style + "/" + h, k -> new Font(family, style, h));
	}
}
