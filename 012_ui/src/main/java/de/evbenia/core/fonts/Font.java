package de.evbenia.core.fonts;

import de.evbenia.core.graphics.Dimension;

import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Font of the figure toolkit, given by a family, a style and a character height in pixels.
 */
public class Font {

	/** Style bit for bold text */
	public static final int BOLD = 1;
	/** Style bit for italic text */
	public static final int ITALIC = 2;

	private final String family;
	private final int style;
	private final int charHeight;
	private final javafx.scene.text.Font fxFont;

	/**
	 * @param family font family name
	 * @param style combination of {@link #BOLD} and {@link #ITALIC}
	 * @param charHeight character height in pixels
	 */
	public Font(String family, int style, int charHeight) {
		this.family = family;
		this.style = style;
		this.charHeight = charHeight;
		fxFont = javafx.scene.text.Font.font(family, (style & BOLD) != 0 ? FontWeight.BOLD : FontWeight.NORMAL,
				(style & ITALIC) != 0 ? FontPosture.ITALIC : FontPosture.REGULAR, charHeight);
	}

	public String getFamily() {
		return family;
	}

	public int getStyle() {
		return style;
	}

	public int getCharHeight() {
		return charHeight;
	}

	public javafx.scene.text.Font getFxFont() {
		return fxFont;
	}

	/**
	 * Size of the text painted in this font; lines are separated by line breaks.
	 */
	public Dimension getTextExtent(String text) {
		Text helper = new Text(text == null || text.isEmpty() ? " " : text);
		helper.setFont(fxFont);
		int w = text == null || text.isEmpty() ? 0 : (int) Math.ceil(helper.getLayoutBounds().getWidth());
		return new Dimension(w, (int) Math.ceil(helper.getLayoutBounds().getHeight()));
	}
}
