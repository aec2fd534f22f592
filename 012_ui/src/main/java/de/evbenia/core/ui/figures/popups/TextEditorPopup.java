package de.evbenia.core.ui.figures.popups;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.ui.text.Text;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Popup editing a text in place over a figure. Enter applies the text and escape cancels; the
 * {@link EditListener}s are told either way and the popup closes.
 */
public class TextEditorPopup extends Figure {

	/** The text being edited */
	protected final Text text;

	/** Lets the user move and resize the popup */
	protected final ResizeTracker resizeTracker = new ResizeTracker(this);

	/** Whether the text may have several lines */
	protected final boolean multiline;

	private final List<EditListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * A single line editor.
	 */
	public TextEditorPopup() {
		this(false);
	}

	public TextEditorPopup(boolean multiline) {
		this.multiline = multiline;
		opaque = true;
		bgColor = RGB.WHITE;
		addFrame(new SimpleFrame(new RGB(100, 100, 100)));
		addFrame(new MarginFrame(1, 2, 1, 2));
		add(text = createText());
		text.addEditListener(new EditListener() {
			@Override
			public boolean applyEditorValue() {
				return handleApplyEditorValue();
			}

			@Override
			public void cancelEditing() {
				handleCancel();
			}
		});
	}

	/**
	 * @return the text figure to edit with
	 */
	protected Text createText() {
		return new Text("", multiline);
	}

	public String getText() {
		return text.getText();
	}

	public void addEditListener(EditListener listener) {
		listeners.add(listener);
	}

	public void removeEditListener(EditListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Shows the popup over the figure and starts editing.
	 * 
	 * @param widget figure whose text is edited
	 * @param txt text to start with
	 * @param bnds bounds of the popup in the coordinates of the widget's client area
	 * @param me mouse event starting the editing, may be null
	 */
	public void startEditing(Figure widget, String txt, Rectangle bnds, MouseEvent me) {
		Rectangle r = bnds.getCopy();
		widget.translateToParent(r);
		widget.translateToAbsolute(r);
		Figure root = widget;
		while (root.parent != null)
			root = root.parent;
		r.union(new Rectangle(r.getLocation(), getPreferredSize()));
		r.width = Math.max(r.width, resizeTracker.minWidth);
		r.height = Math.max(r.height, resizeTracker.minHeight);
		setBounds(r);
		root.add(this);
		text.setText(txt);
		text.setEditMode(true);
	}

	/**
	 * Tells the listeners to take the text over and closes.
	 * 
	 * @return true
	 */
	protected boolean handleApplyEditorValue() {
		for (EditListener l : listeners)
			l.applyEditorValue();
		close();
		return true;
	}

	/**
	 * Tells the listeners the editing was canceled and closes.
	 */
	protected void handleCancel() {
		for (EditListener l : listeners)
			l.cancelEditing();
		close();
	}

	/**
	 * Removes the popup.
	 */
	public void close() {
		if (parent != null)
			parent.remove(this);
	}

	@Override
	protected void layout() {
		text.setBounds(getClientArea());
	}
}
