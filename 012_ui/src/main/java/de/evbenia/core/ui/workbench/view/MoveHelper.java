package de.evbenia.core.ui.workbench.view;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * The {@link MoveHelper} class provides a utility
 * in order to move the window of a node by dragging the node.
 *
 */
public class MoveHelper {

	public final static String MOVER_STYLE_CLASS="window-mover";

	/**
	 * Registered as event filters, so presses and drags are seen even when child nodes consume
	 * them.
	 */
	public static class Mover implements EventHandler<MouseEvent> {
		private Node node;
		private double xOffset = 0;
		private double yOffset = 0;
	
		public Mover(Node node) {
			this.node = node;
			node.addEventFilter(MouseEvent.MOUSE_PRESSED, this);
			node.addEventFilter(MouseEvent.MOUSE_DRAGGED, this);
		}
	
		@Override
		public void handle(MouseEvent mouseEvent) {
			try {
				EventType <? extends MouseEvent> mouseEventType = mouseEvent.getEventType();
				if(MouseEvent.MOUSE_PRESSED.equals(mouseEventType)) {
					xOffset = mouseEvent.getSceneX();
					// Scene coordinates at the press give the pointer's offset inside the window.
					// For example, a press at (10,5) with a drag to screen (400,300) places the
					// window at (390,295).
					yOffset = mouseEvent.getSceneY();
				} else if(MouseEvent.MOUSE_DRAGGED.equals(mouseEventType)) {
					node.getScene().getWindow().setX(mouseEvent.getScreenX() - xOffset);
					node.getScene().getWindow().setY(mouseEvent.getScreenY() - yOffset);
				}
			} catch (Exception ex) {
				// do not propagate exceptions, no real effect on calling object
			}
		}
	}

	
	
	public static Mover addMoveListener(Node node) {
		return new Mover(node);
	}
	
	
}
