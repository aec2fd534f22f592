package de.evbenia.core.ui.system.ui;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.fonts.Font;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

/**
 * Drawing surface handed to figures while painting. It wraps a JavaFX {@link GraphicsContext}
 * and keeps the foreground and background colors, the alpha and the line width as a state that
 * can be pushed and popped.
 */
public class Graphics {

	private final GraphicsContext gc;

	/** Foreground: lines and text */
	private RGB fg = RGB.BLACK;
	/** Background: fills */
	private RGB bg = RGB.WHITE;
	/** 0 (transparent) to 255 (opaque) */
	private int alpha = 255;
	private int lineWidth = 1;
	private Font font;

	private final Deque<Object[]> states = new ArrayDeque<>();

	/**
	 * @param gc the JavaFX context to paint on
	 */
	public Graphics(GraphicsContext gc) {
		this.gc = gc;
		gc.setTextBaseline(VPos.TOP);
	}

	/**
	 * Saves the current state; {@link #popState()} brings it back and drops it.
	 */
	public void pushState() {
		gc.save();
		states.push(new Object[] { fg, bg, alpha, lineWidth, font });
	}

	/**
	 * Returns to the state saved by the last {@link #pushState()} and drops that state.
	 */
	public void popState() {
		restoreState();
		states.pop();
		gc.restore();
	}

	/**
	 * Returns to the state saved by the last {@link #pushState()} but keeps it saved.
	 */
	public void restoreState() {
		Object[] state = states.peek();
		fg = (RGB) state[0];
		bg = (RGB) state[1];
		alpha = (Integer) state[2];
		lineWidth = (Integer) state[3];
		font = (Font) state[4];
		// GraphicsContext can only restore by popping, so the saved state is saved again at once.
		gc.restore();
		gc.save();
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
		gc.setGlobalAlpha(alpha / 255.0);
	}

	public void setForeground(RGB rgb) {
		if (rgb != null)
			fg = rgb;
	}

	public void setBackground(RGB rgb) {
		if (rgb != null)
			bg = rgb;
	}

	public void setLineWidth(int width) {
		lineWidth = width;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Scales all following drawing operations.
	 */
	public void scale(double factor) {
		gc.scale(factor, factor);
	}

	/**
	 * Moves the origin of all following drawing operations.
	 */
	public void translate(int dx, int dy) {
		gc.translate(dx, dy);
	}

	/**
	 * Restricts following drawing operations to the given rectangle (intersected with the current
	 * clip).
	 */
	public void clipRect(Rectangle r) {
		gc.beginPath();
		gc.rect(r.x, r.y, r.width, r.height);
		gc.clip();
	}

	public void fillRectangle(Rectangle r) {
		gc.setFill(bg.asColor());
		gc.fillRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Fills the rectangle with a gradient from the foreground to the background color.
	 * 
	 * @param vertical if true the gradient runs from top to bottom, otherwise from left to right
	 */
	public void fillGradient(Rectangle r, boolean vertical) {
		gc.setFill(new LinearGradient(r.x, r.y, vertical ? r.x : r.right(), vertical ? r.bottom() : r.y, false,
				CycleMethod.NO_CYCLE, new Stop(0, fg.asColor()), new Stop(1, bg.asColor())));
		gc.fillRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Draws the outline inside the rectangle, so a line width of one covers its outermost pixels.
	 */
	public void drawRectangle(Rectangle r) {
		gc.setStroke(fg.asColor());
		gc.setLineWidth(lineWidth);
		double h = lineWidth / 2.0;
		gc.strokeRect(r.x + h, r.y + h, Math.max(0, r.width - lineWidth), Math.max(0, r.height - lineWidth));
	}

	public void drawRoundRectangle(Rectangle r, int arcWidth, int arcHeight) {
		gc.setStroke(fg.asColor());
		gc.setLineWidth(lineWidth);
		gc.strokeRoundRect(r.x + 0.5, r.y + 0.5, r.width, r.height, arcWidth, arcHeight);
	}

	public void drawLine(Point p1, Point p2) {
		drawLine(p1.x, p1.y, p2.x, p2.y);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		gc.setStroke(fg.asColor());
		gc.setLineWidth(lineWidth);
		// Half pixel offsets keep odd widths on whole pixels.
		double o = (lineWidth % 2) / 2.0;
		gc.strokeLine(x1 + o, y1 + o, x2 + o, y2 + o);
	}

	/**
	 * Draws the text with its top left corner at the given location in the foreground color.
	 */
	public void drawText(String text, int x, int y) {
		if (font != null)
			gc.setFont(font.getFxFont());
		gc.setFill(fg.asColor());
		gc.fillText(text, x, y);
	}

	/**
	 * Draws the image stretched into the rectangle.
	 */
	public void drawImage(Image image, Rectangle r) {
		if (image != null)
			gc.drawImage(image, r.x, r.y, r.width, r.height);
	}

	/**
	 * Clears the rectangle to full transparency, ignoring the state.
	 */
	public void clear(Rectangle r) {
		gc.clearRect(r.x, r.y, r.width, r.height);
		gc.setFill(Color.TRANSPARENT);
	}
}
