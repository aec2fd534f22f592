package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.graphics.Point;

import javafx.scene.Node;

/**
 * Implemented by workbench parts that can take dropped view tabs.
 *
 * @see ViewFrame
 *
 */
public interface IViewMoveTarget {
	/**
	 * Accepts the view tab if the method returns <tt>true</tt>.
	 *
	 * @param tab the dragged tab (analog for perspectives).
	 * @return accept or not.
	 */
	public boolean acceptDragSource(ViewTab tab);

	/**
	 * The target area has to inform the view part about the requested drop area indicator offered by taking the target node
	 * used as the indicator position for  a questionable drag event. Point coordinates are given as a individual parameter due to he relative nature to which <tt>targetIndicator</tt> belongs
	 * (alternatively, in <tt>targetIndicator.getParent()</tt>).
	 *
	 * @param targetIndicator will point on the new area
	 * @param pt the point in relative coordinates that have to be targeted
	 * @return the side of the drop area.
	 */
	public int showDragTargetIndicator(Node targetIndicator, Point pt);
}
