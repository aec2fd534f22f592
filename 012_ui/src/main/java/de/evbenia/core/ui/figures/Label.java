package de.evbenia.core.ui.figures;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.fonts.Font;
import de.evbenia.core.fonts.FontManager;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.system.ui.Graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * Figure showing a text, given directly or by a message that follows the language.
 */
public class Label extends Figure implements PositionConstants {

	/** Text color */
	public RGB fgColor = RGB.BLACK;

	/**
	 * Horizontal ({@link #LEFT}, {@link #CENTER}, {@link #RIGHT}) and vertical ({@link #TOP},
	 * {@link #MIDDLE}, {@link #BOTTOM}) alignment of the text, combined; the default centers it.
	 */
	public int alignment = CENTER | MIDDLE;

	/** If true, lines longer than the client area are broken at blanks */
	protected boolean wrap;

	private String text = "";
	private II18nMsg msg;
	private int style;
	private int height;

	public Label() {
	}

	/**
	 * @param msg message shown, again after each change of the language
	 */
	public Label(II18nMsg msg) {
		this.msg = msg;
		text = msg.getText();
	}

	@Override
	public void setText(String text) {
		this.msg = null;
		this.text = text != null ? text : "";
		revalidateAndPaint();
	}

	@Override
	public String getText() {
		return text;
	}

	/**
	 * @param style combination of {@link Font#BOLD} and {@link Font#ITALIC}
	 */
	public void setStyle(int style) {
		this.style = style;
		revalidateAndPaint();
	}

	/**
	 * @param height character height, 0 for the default
	 */
	public void setHeight(int height) {
		this.height = height;
		revalidateAndPaint();
	}

	public Font getFont() {
		return FontManager.getFont(style, height);
	}

	@Override
	public void refreshLabels() {
		if (msg != null)
			text = msg.getText();
		super.refreshLabels();
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Insets insets = getInsets();
		int width = wrap && wHint > 0 ? wHint - insets.getWidth() : -1;
		Dimension size = new Dimension();
		Font font = getFont();
		for (String line : getLines(width)) {
			Dimension d = font.getTextExtent(line);
			size.width = Math.max(size.width, d.width);
			size.height += d.height;
		}
		return size.expand(insets.getDimension());
	}

	/**
	 * @param width width to break lines at, -1 for breaking only at line breaks
	 */
	private List<String> getLines(int width) {
		List<String> lines = new ArrayList<>();
		Font font = getFont();
		for (String line : text.split("\n", -1)) {
			if (width <= 0 || font.getTextExtent(line).width <= width) {
				lines.add(line);
				continue;
			}
			StringBuilder current = new StringBuilder();
			for (String word : line.split(" ")) {
				String next = current.length() == 0 ? word : current + " " + word;
				if (current.length() > 0 && font.getTextExtent(next).width > width) {
					lines.add(current.toString());
					current = new StringBuilder(word);
				} else {
					current = new StringBuilder(next);
				}
			}
			lines.add(current.toString());
		}
		return lines;
	}

	@Override
	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		Rectangle area = bounds.getShrinked(getInsets());
		Font font = getFont();
		List<String> lines = getLines(wrap ? area.width : -1);
		int lineHeight = font.getTextExtent("").height;
		int textHeight = lineHeight * lines.size();
		int y = area.y;
		if ((alignment & MIDDLE) != 0)
			y += (area.height - textHeight) / 2;
		else if ((alignment & BOTTOM) != 0)
			y += area.height - textHeight;
		g.pushState();
		g.clipRect(area);
		g.setFont(font);
		g.setForeground(fgColor);
		for (String line : lines) {
			int width = font.getTextExtent(line).width;
			int x = area.x;
			if ((alignment & CENTER) != 0)
				x += (area.width - width) / 2;
			else if ((alignment & RIGHT) != 0)
				x += area.width - width;
			g.drawText(line, x, y);
			y += lineHeight;
		}
		g.popState();
	}
}
