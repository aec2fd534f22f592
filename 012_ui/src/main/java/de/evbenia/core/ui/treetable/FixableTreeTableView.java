package de.evbenia.core.ui.treetable;

import de.evbenia.core.notification.EventType;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.KeyEvent;

/**
 * {@link TreeTableView} whose cell selection is moved left and right by the arrow keys, scrolling
 * the new cell into view, and which publishes its horizontal scroll offset, so that areas beside
 * the table can follow its columns.
 *
 * @param <S> type of the items in the tree
 */
public class FixableTreeTableView<S> extends TreeTableView<S>
{
	/**
	 * A notification type with the following data: the table that became active, null if a view
	 * without table did
	 */
	public static final EventType ACTIVE_TABLE_CHANGED = new EventType();

	private final ReadOnlyDoubleWrapper hOffsetWrapper = new ReadOnlyDoubleWrapper();

	/**
	 * Horizontal scroll offset of the table content in pixels, 0 while scrolled to the left edge.
	 */
	public final ReadOnlyDoubleProperty hOffset = hOffsetWrapper.getReadOnlyProperty();

	private final FixableTreeTableBehaviour<S> behaviour = new FixableTreeTableBehaviour<>(this);

	public FixableTreeTableView()
	{
		// The horizontal scroll bar of the cell flow exists once the skin is installed.
		skinProperty().addListener((o, old, skin) -> bindHOffset());

		addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (getSelectionModel() == null || !getSelectionModel().isCellSelectionEnabled()
					|| e.isShiftDown() || e.isShortcutDown() || e.isAltDown())
			{
				return;
			}
			switch (e.getCode())
			{
				case LEFT:
					behaviour.selectLeftCell();
					e.consume();
					break;
				case RIGHT:
					behaviour.selectRightCell();
					e.consume();
					break;
				default:
					break;
			}
		});
	}

	private void bindHOffset()
	{
		hOffsetWrapper.unbind();
		hOffsetWrapper.set(0);
		for (Node node : getChildrenUnmodifiable())
		{
			if (!(node instanceof VirtualFlow))
			{
				continue;
			}
			for (Node child : ((VirtualFlow<?>) node).getChildrenUnmodifiable())
			{
				if (child instanceof ScrollBar && ((ScrollBar) child).getOrientation() == Orientation.HORIZONTAL)
				{
					hOffsetWrapper.bind(((ScrollBar) child).valueProperty());
					return;
				}
			}
		}
	}
}
