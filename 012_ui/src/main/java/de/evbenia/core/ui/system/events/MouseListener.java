package de.evbenia.core.ui.system.events;

/**
 * Receives the mouse events of a figure; implement the methods needed.
 */
public interface MouseListener {

	default void mousePressed(MouseEvent me) {
	}

	default void mouseReleased(MouseEvent me) {
	}

	default void mouseDragged(MouseEvent me) {
	}

	default void mouseMoved(MouseEvent me) {
	}

	default void mouseEntered(MouseEvent me) {
	}

	default void mouseExited(MouseEvent me) {
	}

	default void mouseWheelRotated(MouseWheelEvent me) {
	}

	/**
	 * @return true if the double click was handled
	 */
	default boolean mouseDoubleClicked(MouseEvent me) {
		return false;
	}
}
