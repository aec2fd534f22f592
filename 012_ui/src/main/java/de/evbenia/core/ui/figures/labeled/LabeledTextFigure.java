/*
 * Lays out a label and an editable text field side by side, with a fixed gap between them. The
 * label keeps its preferred width and the field takes the rest of the client area. The constructor
 * builds both children and styles the field, then calls hookListeners once both exist. Text and
 * edit listeners are passed on to the field.
 */
package de.evbenia.core.ui.figures.labeled;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.ui.text.Text;

/**
 * Editable text field with a label in front of it.
 */
public class LabeledTextFigure extends Figure {

	/** Space between the label and the field */
	private static final int GAP = 5;

	public final Label label;
	public final Text text;

	/** Width of the text field; 0 to fit the text */
	public int figureWidth;

	public LabeledTextFigure(II18nMsg msg) {
		add(label = new Label(msg));
		label.alignment = Label.LEFT | Label.MIDDLE;
		add(text = new Text("", false));
		text.opaque = true;
		text.bgColor = RGB.WHITE;
		text.addFrame(new SimpleFrame(new RGB(160, 160, 160)));
		text.addFrame(new MarginFrame(1, 2, 1, 2));
		hookListeners();
	}

	/**
	 * Adds the listeners; called by the constructor.
	 */
	protected void hookListeners() {
	}

	@Override
	public void setText(String value) {
		text.setText(value);
	}

	/**
	 * @param value shown as text
	 */
	public void setText(Object value) {
		// String.valueOf shows a null value as the text "null".
		text.setText(String.valueOf(value));
	}

	@Override
	public String getText() {
		return text.getText();
	}

	public void addEditListener(EditListener listener) {
		text.addEditListener(listener);
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension l = label.getPreferredSize();
		Dimension t = text.getPreferredSize();
		// Only the field's width is replaced; with label width 40 and figureWidth 100 the
		// preferred width is 40 + 5 + 100 plus insets.
		if (figureWidth > 0)
			t.width = figureWidth;
		return new Dimension(l.width + GAP + t.width, Math.max(l.height, t.height)).expand(getInsets().getDimension());
	}

	@Override
	protected void layout() {
		Dimension area = getClientArea().getSize();
		Dimension l = label.getPreferredSize();
		label.setBounds(0, 0, l.width, area.height);
		// With area width 120 and label width 40 the field starts at 45 and is 75 wide; a narrower
		// area clamps the width at 0.
		text.setBounds(l.width + GAP, 0, Math.max(0, area.width - l.width - GAP), area.height);
	}
}
