package de.evbenia.core.ui.figures;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.ui.text.Text;
import de.evbenia.core.ui.workbench.view.RootPane;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Field showing one of a list of messages; a click opens the list to choose another. An editable
 * field also takes a typed value.
 */
public class SelectionListFigure extends Figure implements PositionConstants {

	/**
	 * A notification type with the following data: the message chosen
	 */
	public final EventType VALUE_CHANGED = new EventType();

	/** The messages to choose from */
	public final List<II18nMsg> labelKeys = new ArrayList<>();

	private final boolean editable;
	private final Label label;
	private final Text text;
	private II18nMsg msg;
	/** {@link #SOUTH} opens the list below the field, {@link #NORTH} above it */
	private int popupDirection = SOUTH;
	private final List<EditListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param editable if true a value can also be typed
	 */
	public SelectionListFigure(boolean editable) {
		this.editable = editable;
		opaque = true;
		bgColor = RGB.WHITE;
		addFrame(new SimpleFrame(new RGB(160, 160, 160)));
		addFrame(new MarginFrame(1, 3, 1, 3));
		if (editable) {
			add(text = new Text("", false));
			label = null;
			text.addEditListener(new EditListener.Stub() {
				@Override
				public boolean applyEditorValue() {
					select(new I18NWrapper(text.getText()));
					return true;
				}
			});
		} else {
			add(label = new Label());
			text = null;
		}
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				openList();
				me.consume();
			}
		});
	}

	/**
	 * @param direction {@link #SOUTH} or {@link #NORTH}
	 */
	public void setPopupDirection(int direction) {
		popupDirection = direction;
	}

	public void setLabels(List<II18nMsg> labels) {
		labelKeys.clear();
		labelKeys.addAll(labels);
	}

	/**
	 * Shows the message without telling the listeners.
	 */
	public void setMsg(II18nMsg msg) {
		this.msg = msg;
		if (editable)
			text.setText(msg != null ? msg.getText() : "");
		else
			label.setText(msg != null ? msg.getText() : "");
		revalidateAndPaint();
	}

	public II18nMsg getMsg() {
		return msg;
	}

	public void addEditListener(EditListener listener) {
		listeners.add(listener);
	}

	/**
	 * Shows the message chosen and tells the listeners.
	 */
	private void select(II18nMsg chosen) {
		setMsg(chosen);
		for (EditListener l : listeners)
			l.applyEditorValue();
		Notifier.notify(VALUE_CHANGED, chosen);
	}

	private void openList() {
		RootPane root = getRootPane();
		if (root == null || labelKeys.isEmpty())
			return;
		List<MenuElement> entries = new ArrayList<>();
		for (II18nMsg key : labelKeys)
			entries.add(new Activity(key) {
				@Override
				public void run() {
					select(key);
				}
			});
		Point loc = (popupDirection & NORTH) != 0 ? bounds.getTopLeft() : bounds.getBottomLeft();
		translateToAbsolute(loc);
		root.openContextMenu(entries.toArray(new MenuElement[0]), new ActivityContext(this), loc);
	}

	@Override
	public void refreshLabels() {
		super.refreshLabels();
		if (msg != null && !editable)
			label.setText(msg.getText());
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension size = editable ? text.getPreferredSize() : label.getPreferredSize();
		for (II18nMsg key : labelKeys) {
			Label l = new Label(key);
			size.union(l.getPreferredSize());
		}
		return size.expand(getInsets().getDimension());
	}

	@Override
	protected void layout() {
		(editable ? text : label).setBounds(getClientArea());
	}
}
