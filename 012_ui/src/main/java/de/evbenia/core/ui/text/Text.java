package de.evbenia.core.ui.text;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.fonts.Font;
import de.evbenia.core.fonts.FontManager;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.KeyEvent;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Graphics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Editable text figure. A click starts the editing; typed keys change the text, enter applies it
 * and escape cancels it, which the {@link EditListener}s are told.
 */
public class Text extends Figure {

	/**
	 * Told when the size the text needs changes.
	 */
	public interface IResizeListener {
		void resized(Dimension newSize);
	}

	/**
	 * The selected part of the text, between two positions.
	 */
	public class Selection {
		/** Start and end position; the caret is at the end */
		public int start, end;

		public void selectAll() {
			start = 0;
			end = text.length();
			repaint();
		}

		public boolean isEmpty() {
			return start == end;
		}
	}

	private static final int KEY_ENTER = 10, KEY_ESCAPE = 27, KEY_BACKSPACE = 8, KEY_DELETE = 127,
			KEY_LEFT = 37, KEY_RIGHT = 39, KEY_HOME = 36, KEY_END = 35;

	/** Selection and caret */
	public final Selection selHandler = new Selection();

	/**
	 * If true, enter applies a multiline text that has a single line and shift+enter breaks it;
	 * otherwise enter breaks lines of a multiline text and ctrl+enter applies it
	 */
	public boolean applyIfOneLine;

	/** Text color */
	public RGB fgColor = RGB.BLACK;

	private final boolean multiline;
	private String text;
	private boolean editing;
	private String original;
	private Dimension lastSize;
	private final List<EditListener> editListeners = new CopyOnWriteArrayList<>();
	private final List<IResizeListener> resizeListeners = new CopyOnWriteArrayList<>();

	public Text(String text, boolean multiline) {
		this.text = text != null ? text : "";
		this.multiline = multiline;
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (!editing)
					setEditMode(true);
				requestFocus();
				me.consume();
			}
		});
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text != null ? text : "";
		selHandler.start = selHandler.end = this.text.length();
		textChanged();
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Starts or ends the editing; the text at the start is restored when the editing is canceled.
	 * 
	 * @return true
	 */
	public synchronized boolean setEditMode(boolean on) {
		editing = on;
		if (on) {
			original = text;
			selHandler.start = selHandler.end = text.length();
			requestFocus();
		}
		repaint();
		return true;
	}

	public void addEditListener(EditListener listener) {
		editListeners.add(listener);
	}

	public void removeEditListener(EditListener listener) {
		editListeners.remove(listener);
	}

	public void addResizeListener(IResizeListener listener) {
		resizeListeners.add(listener);
	}

	/**
	 * Ends the editing and tells the listeners to take the text over.
	 */
	public void apply() {
		setEditMode(false);
		for (EditListener l : editListeners)
			l.applyEditorValue();
	}

	/**
	 * Ends the editing, restores the text and tells the listeners.
	 */
	public void cancel() {
		setEditMode(false);
		if (original != null)
			setText(original);
		for (EditListener l : editListeners)
			l.cancelEditing();
	}

	@Override
	public void handleKeyPressed(KeyEvent ke) {
		super.handleKeyPressed(ke);
		if (!editing)
			setEditMode(true);
		int from = Math.min(selHandler.start, selHandler.end), to = Math.max(selHandler.start, selHandler.end);
		switch (ke.code) {
		case KEY_ENTER:
			if (!multiline || ke.ctrl || applyIfOneLine && !ke.shift && !text.contains("\n"))
				apply();
			else
				replace(from, to, "\n");
			return;
		case KEY_ESCAPE:
			cancel();
			return;
		case KEY_BACKSPACE:
			replace(from == to ? Math.max(0, from - 1) : from, to, "");
			return;
		case KEY_DELETE:
			replace(from, from == to ? Math.min(text.length(), to + 1) : to, "");
			return;
		case KEY_LEFT:
			moveCaret(ke.shift ? selHandler.end - 1 : from == to ? from - 1 : from, ke.shift);
			return;
		case KEY_RIGHT:
			moveCaret(ke.shift ? selHandler.end + 1 : from == to ? to + 1 : to, ke.shift);
			return;
		case KEY_HOME:
			moveCaret(0, ke.shift);
			return;
		case KEY_END:
			moveCaret(text.length(), ke.shift);
			return;
		default:
			if (ke.character >= ' ' && !ke.ctrl)
				replace(from, to, String.valueOf(ke.character));
		}
	}

	private void moveCaret(int pos, boolean extend) {
		selHandler.end = Math.max(0, Math.min(text.length(), pos));
		if (!extend)
			selHandler.start = selHandler.end;
		repaint();
	}

	private void replace(int from, int to, String insert) {
		text = text.substring(0, from) + insert + text.substring(to);
		selHandler.start = selHandler.end = from + insert.length();
		textChanged();
	}

	private void textChanged() {
		Dimension size = getPreferredSize();
		if (!size.equals(lastSize)) {
			lastSize = size;
			for (IResizeListener l : resizeListeners)
				l.resized(size.getCopy());
		}
		revalidateAndPaint();
	}

	private Font getFont() {
		return FontManager.getDefaultFont();
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension size = new Dimension();
		for (String line : text.split("\n", -1)) {
			Dimension d = getFont().getTextExtent(line);
			size.width = Math.max(size.width, d.width);
			size.height += d.height;
		}
		// Room for the caret behind the last character
		size.width += 2;
		return size.expand(getInsets().getDimension());
	}

	@Override
	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		Rectangle area = bounds.getShrinked(getInsets());
		Font font = getFont();
		int lineHeight = font.getTextExtent("").height;
		g.pushState();
		g.clipRect(area);
		g.setFont(font);
		int pos = 0, y = area.y;
		int from = Math.min(selHandler.start, selHandler.end), to = Math.max(selHandler.start, selHandler.end);
		for (String line : text.split("\n", -1)) {
			int lineEnd = pos + line.length();
			if (editing && to > from && from <= lineEnd && to >= pos) {
				int x1 = font.getTextExtent(line.substring(0, Math.max(0, from - pos))).width;
				int x2 = font.getTextExtent(line.substring(0, Math.min(line.length(), to - pos))).width;
				g.setBackground(new RGB(173, 214, 255));
				g.fillRectangle(new Rectangle(area.x + x1, y, Math.max(1, x2 - x1), lineHeight));
			}
			g.setForeground(fgColor);
			g.drawText(line, area.x, y);
			if (editing && selHandler.end >= pos && selHandler.end <= lineEnd) {
				int x = area.x + font.getTextExtent(line.substring(0, selHandler.end - pos)).width;
				g.drawLine(x, y, x, y + lineHeight - 1);
			}
			pos = lineEnd + 1;
			y += lineHeight;
		}
		g.popState();
	}
}
