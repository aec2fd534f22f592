/*
 * Adds edge and corner resizing, and optionally window moving, to a region inside a scene through
 * event filters on that scene. Mouse-moved picks a resize cursor when the pointer is within a
 * border band of an edge or corner. Mouse-pressed records the press offsets. Mouse-dragged then
 * reads the cursor left by the last move: a resize cursor resizes the region by its preferred
 * width and height, clamped to the limits, and the original cursor moves the window when
 * moveAllowed is set. addResizeListener constructs the Resizer and then assigns its limits.
 */
package de.evbenia.core.ui.workbench.view;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * The {@link ResizeHelper} class provides utilities in order to support
 * resize of windows and dialogs.
 * 
 */
public class ResizeHelper {

	/**
	 * Enable resize and move function for arbitrary nodes of a Scene.
	 * 
	 */
	public static class Resizer implements EventHandler<MouseEvent> {
		private Region node;
		private Region cursorNode;
		/**
		 * Set on each mouse move; the next drag reads it to choose resize, move or nothing.
		 */
		private Cursor cursorEvent = Cursor.DEFAULT;
		private Cursor origCursor;
		/**
		 * Width in pixels of the band along each edge that counts as a resize handle.
		 */
		private int border = 8;

		/**
		 * The gap from the press point to the right and bottom edges; for example, width 400
		 * pressed at x=395 gives 5, and dragging to x=420 sets the width to 425.
		 */
		private double startX = 0;
		private double startY = 0;

		/**
		 * Scene coordinates of the press, subtracted from the screen position so the window keeps
		 * the grab point under the pointer.
		 */
		private double xOffset = 0;
		private double yOffset = 0;
		public boolean moveAllowed;
		/**
		 * These limits are 0 until addResizeListener assigns them.
		 */
		private double minWidth;
		private double maxWidth;
		private double minHeight;
		public double maxHeight;

		public Resizer(Region node) {
			setNode(node);
			
			// Filters are registered only if the node already has a scene at construction;
			// otherwise the Resizer receives no events.
			Scene scene = node.getScene();
			if(scene != null) {
				scene.addEventFilter(MouseEvent.MOUSE_MOVED, this);
				scene.addEventFilter(MouseEvent.MOUSE_PRESSED, this);
				scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, this);
			}
		}
		
		public void setNode(Region node) {
			this.node = node;
			this.cursorNode = node;
			// Restored whenever the pointer is away from the edges; null becomes DEFAULT so the
			// equals checks during a drag work.
			origCursor = cursorNode.getCursor();
			if (origCursor == null) {
				origCursor = Cursor.DEFAULT;
			}
		}

		@Override
		public void handle(MouseEvent mouseEvent) {
			try {
				EventType <? extends MouseEvent> mouseEventType = mouseEvent.getEventType();
				double mouseEventX = mouseEvent.getX();
				double mouseEventY = mouseEvent.getY();
				double nodeWidth = node.getWidth();
				double nodeHeight = node.getHeight();
			
				
				if(MouseEvent.MOUSE_PRESSED.equals(mouseEventType)) {
					startX = node.getWidth() - mouseEventX;
					startY = node.getHeight() - mouseEventY;
					
					xOffset = mouseEvent.getSceneX();
					yOffset = mouseEvent.getSceneY();
					
				} else if(MouseEvent.MOUSE_MOVED.equals(mouseEventType)) {
					cursorEvent = Cursor.DEFAULT;
					//consider also min and max values
					if (nodeWidth < maxWidth && nodeHeight < maxHeight) {
						if(mouseEventX < border && mouseEventY < border) {
							cursorEvent = Cursor.NW_RESIZE;
						} else if(mouseEventX < border && mouseEventY > nodeHeight - border) {
							cursorEvent = Cursor.SW_RESIZE;
						} else if(mouseEventX > nodeWidth - border && mouseEventY < border) {
							cursorEvent = Cursor.NE_RESIZE;
						} else if(mouseEventX > nodeWidth - border && mouseEventY > nodeHeight - border) {
							cursorEvent = Cursor.SE_RESIZE;
						}
					}

					if (cursorEvent == Cursor.DEFAULT) {
						// West and north edges are offered only when the node does not sit at its
						// parent's left or top.
						if(mouseEventX < border && node.getBoundsInParent().getMinX() > 0) {
							cursorEvent = Cursor.W_RESIZE;
						}
						else if(mouseEventX > nodeWidth - border && nodeWidth < maxWidth) {
							cursorEvent = Cursor.E_RESIZE;
						}
						else if(mouseEventY < border && node.getBoundsInParent().getMinY() > 0) {
							cursorEvent = Cursor.N_RESIZE;
						}
						else if(mouseEventY > nodeHeight - border && nodeHeight < maxHeight) {
							cursorEvent = Cursor.S_RESIZE;
						}
					}
					
					// The original cursor stands for "no resize", so a drag compares against it.
					if (cursorEvent == Cursor.DEFAULT) {
						cursorEvent = origCursor;
					}
					cursorNode.setCursor(cursorEvent);
				} else if(MouseEvent.MOUSE_DRAGGED.equals(mouseEventType)) {
					if(!origCursor.equals(cursorEvent)) {
						if(!Cursor.W_RESIZE.equals(cursorEvent) && !Cursor.E_RESIZE.equals(cursorEvent)) {
							// This local minimum of twice the border (16 px) shadows the field;
							// the field is used only in setStageHeight.
							double minHeight = border * 2;
							if(Cursor.NW_RESIZE.equals(cursorEvent) || Cursor.N_RESIZE.equals(cursorEvent) || Cursor.NE_RESIZE.equals(cursorEvent)) {
								if(node.getHeight() > minHeight) {
								}
							} else {
								// Resizes while the node is taller than 16 px, or when the drag
								// would make it taller.
								if(node.getHeight() > minHeight || (mouseEventY + startY - node.getHeight() > 0)) {
									setStageHeight(mouseEventY + startY);
								}
							}
						}

						if(!Cursor.N_RESIZE.equals(cursorEvent) &&  !Cursor.S_RESIZE.equals(cursorEvent)) {
							double minWidth = border*2;
							if(Cursor.NW_RESIZE.equals(cursorEvent) || Cursor.W_RESIZE.equals(cursorEvent) || Cursor.SW_RESIZE.equals(cursorEvent)) {
								if(node.getWidth() > minWidth) {
								}
							} else {
								if(node.getWidth() > minWidth || (mouseEventX + startX - node.getWidth() > 0)) {
									setStageWidth(mouseEventX + startX);
								}
							}
						}
						
						mouseEvent.consume();
						// The window is resized to fit the scene after the preferred size changes.
						node.getScene().getWindow().sizeToScene();
					} else if (moveAllowed) {
						node.getScene().getWindow().setX(mouseEvent.getScreenX() - xOffset);
						node.getScene().getWindow().setY(mouseEvent.getScreenY() - yOffset);
					}
				}
			} catch (Exception ex) {
				// do not propagate exceptions, no real effect on calling object
			}
		
		}

		private void setStageWidth(double width) {
			// Clamped to the maximum first and then the minimum, so the minimum wins when it
			// exceeds the maximum.
			width = Math.min(width, maxWidth);
			width = Math.max(width, minWidth);
			node.setPrefWidth(width);
		}

		private void setStageHeight(double height) {
			height = Math.min(height, maxHeight);
			height = Math.max(height, minHeight);
			node.setPrefHeight(height);
		}
	}

	/**
	 * Leaves width and height without an upper bound.
	 */
	public static Resizer addResizeListener(Region node, double minWidth, double minHeight) {
		return addResizeListener(node, minWidth, minHeight, Double.MAX_VALUE, Double.MAX_VALUE);
	}
		
		
	/**
	 * The limits are assigned after the constructor has already registered the filters.
	 */
	public static Resizer addResizeListener(Region node, double minWidth, double minHeight, double maxWidth, double maxHeight) {
		Resizer resizeListener = new Resizer(node);
		resizeListener.minWidth = minWidth;
		resizeListener.minHeight = minHeight;
		resizeListener.maxWidth = maxWidth;
		resizeListener.maxHeight = maxHeight;
		
		return resizeListener;
	}	
	
	
	
}
