/*
 * Builds and drives the resize handles that a MarkerFrame shows around a selected designer figure.
 * init picks the handles that suit the figure's orientation: eight around the box for orientation
 * 0, or two end handles for a horizontal or vertical separator. It adds them to the frame and
 * positions them, and positionHandlesAroundFigure can re-place them later. On press, each Handle
 * records the figure's start bounds and a start point. On drag, it turns pointer movement into a
 * size difference, lets its HandleInfo entry reshape a rectangle, and moves the figure and updates
 * the property box if the entry accepts.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.GroupDesignerFigure;
import de.evbenia.forms.ui.config.view.SeparatorDesignerFigure;

/**
 * Holds the handle array and the frame it belongs to; init must run before
 * positionHandlesAroundFigure, since the latter reads both fields.
 */
public class Handles implements IImageNames{
	
	/**
	 * One entry per handle kind, each knowing where it sits relative to the previous handle, how
	 * to offset its press point, how to reshape bounds for a plain or ctrl drag, and what a double
	 * click does. The first eight frame an ordinary figure; H1/H2 and V1/V2 are the two ends of a
	 * horizontal or vertical separator.
	 */
	public static enum HandleInfo implements PositionConstants, IImageNames {
		
		NW(NORTH_WEST, Cursor.SIZENW, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// First handle in positioning order, so it stays at the frame's origin.
				return prev;
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				// Shifts propBnds by the growth since the start bounds so its right and bottom
				// edges meet the current ones, and returns that shift for the press point.
				// Example: start width 100 and current width 120 give dW 20, so with no movement
				// diff.width is -20 and the width computes to 100 - (-20) = 120, the current size.
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				propBnds.x += dW;
				propBnds.y += dH;
				
				return new Dimension(dW, dH);
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				// Checked on the raw diff before any proportional adjustment; a refusal means the
				// caller leaves the figure unchanged.
				if (bnds.width - diff.width < 1 || bnds.height - diff.height < 1) {
					return false;
				} else {
					
					if (proportional) {
						// Compares the cursor's aspect with the start aspect and derives one
						// change from the other to keep the start ratio. Example: 200x100 with
						// diff (-20,-40) asks for 220x140 (about 1.57, below 2), so diff.width
						// becomes -80 and the result is 280x140.
						double cursorProp = bnds.width - diff.width;
						cursorProp /= bnds.height - diff.height;
						
						double startProp = (double)bnds.width / (double)bnds.height;
						boolean hrel = startProp > cursorProp;
						
						if (hrel) {
							diff.setWidth(diff.height * startProp);
						} else {
							diff.setHeight(diff.width / startProp);
						}
					}
					
					// x and y follow the cursor so the bottom-right corner stays fixed.
					bnds.x += diff.getWidth();
					bnds.y += diff.getHeight();
					
					size.expand(-diff.getWidth(), -diff.getHeight());
					
					bnds.setSize(size);
					
					return true;
				}
			}

			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				// Both opposite edges move by the diff, so it counts twice and the center stays
				// put. Example: width 100 with diff.width 10 gives x + 10 and width 80; anything
				// below 1 is refused.
				int nw = bnds.width - 2 * diff.width;
				int nh = bnds.height - 2 * diff.height;
				
				if (nw < 1 || nh < 1) {
					return false;
				} else {
					
					bnds.x += diff.width;
					bnds.width = nw;
					bnds.y += diff.height;
					bnds.height = nh;
					
					return true;
				}
			}
			
			
			// Each of the eight box handles passes its own distinct constant to the figure on
			// double click; the separator handles do nothing.
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(9);
			}
		},
		
		NN(NORTH, Cursor.SIZEN, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Top center: half the figure's width right of the previous handle.
				return prev.translate(centerLineR.width / 2, 0);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				// Only the top edge follows the cursor, so the width offset is dropped and
				// propBnds is centered horizontally on the growth and pushed down to meet the
				// current bottom edge.
				propBnds.x += dW / 2;
				propBnds.y += dH;
				
				return new Dimension(0, dH);
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				if (bnds.height - diff.height < 1) {
					return false;
				} else {
					
					if (proportional) {
						double aw = (double)size.width;
						double ah = (double)(size.height <= 0 ? 0 : size.height);
						// A zero height yields a proportion of 0, which leaves the width
						// unchanged.
						double proportion = ah == 0 ? 0 : aw / ah;
						    
						// Scales the width change from the height change and splits it evenly,
						// keeping the horizontal center. Example: 200x100 dragged up by 10 gives
						// addx -20, so x moves left 10, width becomes 220 and height 110.
						int addx = (int)Math.round((double)diff.height * proportion);
						
						bnds.x += addx / 2;
						bnds.width -= addx;
						bnds.y += diff.height;
						bnds.height -= diff.height;
					} else {
						// Without proportion, x and width are taken from the figure's bounds at
						// this event, so only the top edge moves.
						bnds.x = frame.widget.bounds.x;
						bnds.y += diff.height;
						bnds.width = frame.widget.bounds.width;
						bnds.height -= diff.height;
					}
					
					
					return true;
				}
				
			}


			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				
				// Top and bottom move oppositely by the diff, keeping the vertical center.
				int nh = bnds.height - 2 * diff.height;
				
				if (nh < 1) {
					return false;
				} else {
					bnds.y += diff.height;
					bnds.height = nh;
					
					return true;
				}
				
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(8);
			}
		},
		
		NE(NORTH_EAST, Cursor.SIZENE, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				return prev.translate(centerLineR.width / 2, 0);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				// The left edge is the anchor, so propBnds.x is untouched and the width offset is
				// negated because the right edge grows with dW.
				propBnds.y += dH;
				
				return new Dimension(-dW, dH);
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				if (bnds.width + diff.width < 1 || bnds.height - diff.height < 1) {
					return false;
				} else {
					
					if (proportional) {
						// Same ratio test as NW with the width sign flipped, since moving right
						// widens while moving up heightens. Example: 200x100 with diff (10,-20)
						// asks for 210x120 (1.75, below 2), so diff.width becomes 40, giving
						// 240x120.
						double aw = bnds.width + diff.width;
						double ah = bnds.height - diff.height;
						double proportion = aw / ah;
						    
						double startProp = (double)bnds.width / (double)bnds.height;
						boolean hrel = startProp > proportion;
						
						if (hrel) {
							diff.setWidth(-diff.height * startProp);
						} else {
							diff.setHeight(-diff.width / startProp);
						}
					}
					
					
					// Only y moves; the bottom-left corner stays fixed.
					bnds.y += diff.getHeight();
					
					size.expand(diff.getWidth(), -diff.getHeight());
					
					bnds.setSize(size);
					
					return true;
				}
			}

			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				int nw = bnds.width + 2 * diff.width;
				int nh = bnds.height - 2 * diff.height;
				
				if (nw < 1 || nh < 1) {
					return false;
				} else {
					
					// The right edge moving right pulls the left edge left by the same amount.
					bnds.x -= diff.width;
					bnds.width = nw;
					bnds.y += diff.height;
					bnds.height = nh;
					
					return true;
				}
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(12);
			}
		},
		
		EE(EAST, Cursor.SIZEE, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Right center: half the height below the top-right handle.
				return prev.translate(0, centerLineR.height / 2);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				// The right edge grows with dW, so only the negated width offset is returned;
				// propBnds is centered vertically on the growth.
				propBnds.y += dH / 2;
				
				return new Dimension(-dW, 0);
			}
			
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				if (bnds.width + diff.width < 1) {
					return false;
				} else {
					
					// Derives the height change from the width change and splits it above and
					// below. Example: 200x100 widened by 20 gives addy 10, so y moves up 5 and the
					// size becomes 220x110.
					if (proportional) {
						double aw = (double)size.width;
						double ah = bnds.height <= 0 ? 0 : size.height;
						double proportion = ah == 0 ? 0 : aw / ah;
						    
						int addy = (int)Math.round((double)diff.width / proportion);
						
						size.expand(diff.width, addy);
						
						bnds.y -= addy / 2;
					
						bnds.setSize(size);
					} else {
						// Without proportion, y and height come from the figure's bounds at this
						// event, so only the right edge moves.
						bnds.y = frame.widget.bounds.y;
						bnds.height = frame.widget.bounds.height;
						bnds.width += diff.width;
					}
					
					return true;
				}
				
			}


			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				int nw = bnds.width + 2 * diff.width;
				
				if (nw < 1) {
					return false;
				} else {
					// Left edge mirrors the right edge's movement around the center.
					bnds.x -= diff.width;
					bnds.width = nw;
					
					return true;
				}
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(4);
			}
		},
		
		SE(SOUTH_EAST, Cursor.SIZESE, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				return prev.translate(0, centerLineR.height / 2);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				// The top-left corner is the anchor, so propBnds is left alone and both offsets
				// are negated growth.
				return new Dimension(-dW, -dH);
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				if (bnds.width + diff.width < 1 || bnds.height + diff.height < 1) {
					return false;
				} else {
					
					if (proportional) {
						// Same ratio test as NW with all signs positive, since right and down both
						// enlarge.
						double cursorProp = bnds.width + diff.width;
						cursorProp /= bnds.height + diff.height;
						
						double startProp = (double)bnds.width / (double)bnds.height;
						boolean hrel = startProp > cursorProp;
						
						if (hrel) {
							diff.setWidth(diff.height * startProp);
						} else {
							diff.setHeight(diff.width / startProp);
						}
					}
					
					// Position unchanged; only the size follows the cursor.
					size.expand(diff.getWidth(), diff.getHeight());
					
					bnds.setSize(size);
					
					return true;
				}
			}
			
			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				int nw = bnds.width + 2 * diff.width;
				int nh = bnds.height + 2 * diff.height;
				
				if (nw < 1 || nh < 1) {
					return false;
				} else {
					bnds.x -= diff.width;
					bnds.width = nw;
					bnds.y -= diff.height;
					bnds.height = nh;
					
					return true;
				}
			}
			
			@Override
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(36);
			}
		},
		
		SS(SOUTH, Cursor.SIZES, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Bottom center: half the width back left from the bottom-right handle.
				return prev.translate(-centerLineR.width / 2, 0);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				// Only the bottom edge follows the cursor; propBnds is centered horizontally on
				// the growth.
				propBnds.x += dW / 2;
				
				return new Dimension(0, -dH);
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				if (bnds.height + diff.height < 1) {
					return false;
				} else {
					
					if (proportional) {
						double aw = (double)size.width;
						double ah = (double)(size.height <= 0 ? 0 : size.height);
						double proportion = ah == 0 ? 0 : aw / ah;
						    
						// Width change derived from the height change and split around the
						// horizontal center, mirroring NN with the opposite sign.
						int addx = (int)Math.round((double)diff.height * proportion);
						
						bnds.x -= addx / 2;
						bnds.width += addx;
						bnds.height += diff.height;
					} else {
						// Without proportion, x and width come from the figure's current bounds,
						// so only the bottom edge moves.
						bnds.x = frame.widget.bounds.x;
						bnds.width = frame.widget.bounds.width;
						bnds.height += diff.height;
					}
					
					return true;
				}
			}

			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				// Top edge mirrors the bottom edge around the center.
				int nh = bnds.height + 2 * diff.height;
				
				if (nh < 1) {
					return false;
				} else {
					bnds.y -= diff.height;
					bnds.height = nh;
					
					return true;
				}
				
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(32);
			}
		},
		
		SW(SOUTH_WEST, Cursor.SIZESW, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Bottom-left corner: another half width to the left.
				return prev.translate(-centerLineR.width / 2, 0);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				// propBnds.x moves so the right edges line up; the height offset is negated
				// because the bottom grows with dH.
				propBnds.x += dW;
				
				return new Dimension(dW, -dH);
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				if (bnds.width - diff.width < 1 || bnds.height + diff.height < 1) {
					return false;
				} else {
					
					if (proportional) {
						// Mirror of NE: moving left widens, moving down heightens, hence the
						// negated derived change.
						double aw = bnds.width - diff.width;
						double ah = bnds.height + diff.height;
						double proportion = aw / ah;
						    
						double startProp = (double)bnds.width / (double)bnds.height;
						boolean hrel = startProp > proportion;
						
						if (hrel) {
							diff.setWidth(-diff.height * startProp);
						} else {
							diff.setHeight(-diff.width / startProp);
						}
					}
					
					size.expand(-diff.getWidth(), diff.getHeight());
					
					// x follows the cursor so the right edge stays; y is untouched, anchoring the
					// top.
					bnds.x += diff.getWidth();
					bnds.setSize(size);
					
					return true;
				}
				
			}

			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				int nw = bnds.width - 2 * diff.width;
				int nh = bnds.height + 2 * diff.height;
				
				if (nw < 1 || nh < 1) {
					return false;
				} else {
					
					bnds.x += diff.width;
					bnds.width = nw;
					bnds.y -= diff.height;
					bnds.height = nh;
					
					return true;
				}
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(33);
			}
		},
		
		WW(WEST, Cursor.SIZEW, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
		
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Left center: half the height up from the bottom-left, closing the clockwise
				// loop.
				return prev.translate(0, -centerLineR.height / 2);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				int dW = bounds.width - propBnds.width;
				int dH = bounds.height - propBnds.height;
				
				// propBnds moves so its right edge meets the current one and is centered
				// vertically on the growth.
				propBnds.x += dW;
				propBnds.y += dH / 2;
				
				return new Dimension(dW, 0);
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				
				Dimension size = bnds.getSize();
				
				if (bnds.width - diff.width < 1) {
					return false;
				} else {
					
					if (proportional) {
						double aw = (double)size.width;
						double ah = (double)(bnds.height <= 0 ? 0 : size.height);
						double proportion = ah == 0 ? 0 : aw / ah;
						    
						// The minus sign turns a leftward drag (negative diff.width, wider box)
						// into a positive height change. Example: 200x100 with diff.width -20
						// gives addy 10: x moves left 20, width 220, y up 5, height 110.
						int addy = (int)Math.round(-(double)diff.width / proportion);
						
						bnds.x += diff.width;
						bnds.width -= diff.width;
						
						bnds.y -= addy / 2;
						bnds.height += addy;
					} else {
						bnds.x += diff.width;
						bnds.width -= diff.width;
						// Without proportion, y and height come from the figure's current bounds,
						// so only the left edge moves.
						bnds.y = frame.widget.bounds.y;
						bnds.height = frame.widget.bounds.height;
					}
					
					return true;
				}
				
			}
			

			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds,
					Dimension diff) {
				// Right edge mirrors the left edge around the center.
				int nw = bnds.width - 2 * diff.width;
				
				if (nw < 1) {
					return false;
				} else {
					bnds.x += diff.width;
					bnds.width = nw;
					
					return true;
				}
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
				frame.widget.handleDoubleClickedOnHandle(1);
			}
		},
		
		
		/** Horizontal Orientation (2 center handles) */
		H1(WEST, Cursor.SIZEW, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
			
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// The horizontal separator's frame only widens sideways, so the left handle sits
				// MIN_HEIGHT minus half a handle (2 pixels here) below the frame's top.
				return prev.translate(0, (MIN_HEIGHT - (HANDLE_SIZE.height / 2)));
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				// Separators resize straight from their start bounds, so the press point gets an
				// empty offset.
				return new Dimension();
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				AbstractDesignerFigure figure = frame.widget;
				
				// Moves the left end with the cursor; the proportional flag is ignored for
				// separators.
				bnds.x += diff.width;
				bnds.width -= diff.width;
				/* make sure width corresponds minimum width (if too small) */
				if (bnds.width < MIN_WIDTH) {
					// Pushes x back by the shortfall so the right end keeps its place. Example: x
					// 50, width 30, diff 15 gives x 65, width 15, then x 60, width 20; the right
					// end stays at 80.
					bnds.x += bnds.width - MIN_WIDTH;
					bnds.width = MIN_WIDTH;
					
				}
				// A vertical pull longer than the separator rotates it to vertical, pivoting on
				// the fixed right end, and the drag is handed to an end handle of a new frame.
				if (Math.abs(diff.height) > figure.bounds.width) {
					((SeparatorDesignerFigure)figure).setHorizontal(false);
					
					frame.dispose();
					
					// The old frame is disposed first; the local frame then refers to the new one,
					// whose children provide the mouse target below.
					frame = frame.pane.selectionHandler.selectWidget(figure, null, false);
					
					// Centers a column as wide as the old thickness on the right end: x goes to
					// the right edge minus half the thickness, y to the old center line, and the
					// thickness becomes the width.
					bnds.x += -bnds.height/2 + bnds.width;
					bnds.y += bnds.height/2;
					bnds.width = bnds.height;
					
					Point loc = null;
					
					// Pulling down extends the column below the pivot, pulling up extends it
					// above, so its length always equals the vertical pull.
					if (diff.height > 0) {
						bnds.height = diff.height;
						
						figure.getEventHandler().setMouseTarget(frame.children.get(1)/*H2*/);
						
						loc = bnds.getBottom();
					} else {
						bnds.y += diff.height;
						bnds.height = -diff.height;
						
						figure.getEventHandler().setMouseTarget(frame.children.get(0)/*H1*/);
						
						loc = bnds.getTop();
					}
					
					// Converts the column's end point to screen coordinates (absolute, then
					// shifted by the shell's position) and moves the pointer there, onto the
					// handle that now gets the drag.
					figure.translateToAbsolute(loc);
					loc.translate(figure.getWindow().getShellLocation());
					Cursor.moveCursor(loc.x, loc.y);
				}

				// Always accepts, so the caller moves the figure even right after a rotation.
				return true;
			}
			
			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds, Dimension diff) {
				
				bnds.x += diff.width;
				bnds.width -= 2 * diff.width;
				/* make sure width corresponds minimum width (if too small) */
				if (bnds.width < MIN_WIDTH) {
					// Splits the shortfall over both ends so the center stays where it was.
					bnds.x += (bnds.width - MIN_WIDTH) / 2;
					bnds.width = MIN_WIDTH;
					
				}

				return true;
				
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
			}
		},
		
		H2(EAST, Cursor.SIZEE, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
			
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Right end: the full figure width right of the left handle.
				return prev.translate(centerLineR.width, 0);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				return new Dimension();
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				AbstractDesignerFigure figure = frame.widget;
				
				bnds.width += diff.width;
				
				// The left end is the anchor here, so only the width needs clamping.
				bnds.width = bnds.width < MIN_WIDTH ? MIN_WIDTH : bnds.width;
				
				// Same rotation as H1, but pivoting on the left end.
				if (Math.abs(diff.height) > figure.bounds.width) {
					((SeparatorDesignerFigure)figure).setHorizontal(false);
					
					frame.dispose();
					
					frame = frame.pane.selectionHandler.selectWidget(figure, null, false);
					
					// Column centered on the left end instead of the right.
					bnds.x -= bnds.height/2;
					bnds.y += bnds.height/2;
					bnds.width = bnds.height;
					
					Point loc = null;
					
					if (diff.height > 0) {
						bnds.height = diff.height;
						
						figure.getEventHandler().setMouseTarget(frame.children.get(1)/*H2*/);
						
						loc = bnds.getBottom();
					} else {
						bnds.y += diff.height;
						bnds.height = -diff.height;
						
						figure.getEventHandler().setMouseTarget(frame.children.get(0)/*H1*/);
						
						loc = bnds.getTop();
					}
					
					figure.translateToAbsolute(loc);
					loc.translate(figure.getWindow().getShellLocation());
					Cursor.moveCursor(loc.x, loc.y);
				}
				
				return true;
			}
			
			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds, Dimension diff) {
				
				// Both ends move outward by the diff around the fixed center.
				bnds.x -= diff.width;
				bnds.width += 2 * diff.width;
				/* make sure width corresponds minimum width (if too small) */
				if (bnds.width < MIN_WIDTH) {
					bnds.x += (bnds.width - MIN_WIDTH) / 2;
					bnds.width = MIN_WIDTH;
					
				}

				return true;
				
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
			}
		},
		
		
		
		/** Vertical Orientation (2 center handles) */
		V1(NORTH, Cursor.SIZEN, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
			
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Vertical separators only get top and bottom margin, so the top handle sits 2
				// pixels right of the frame's left edge.
				return prev.translate((MIN_HEIGHT - (HANDLE_SIZE.width / 2)), 0);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				return new Dimension();
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				AbstractDesignerFigure figure = frame.widget;
				
				bnds.y += diff.height;
				bnds.height -= diff.height;
				/* make sure height corresponds to minimum height (if too small) */
				if (bnds.height < MIN_WIDTH) {
					// MIN_WIDTH is the minimum length in both orientations; y moves back by the
					// shortfall so the bottom end stays fixed.
					bnds.y += bnds.height - MIN_WIDTH;
					bnds.height = MIN_WIDTH;
				}

				// A horizontal pull longer than the separator rotates it to horizontal, pivoting
				// on the fixed bottom end.
				if (Math.abs(diff.width) > figure.bounds.height) {

					((SeparatorDesignerFigure) figure).setHorizontal(true);

					/*
					 * kill own frame and create a new frame using new figure
					 * orientation (switch handles)
					 */
					frame.dispose();
					frame = frame.pane.selectionHandler.selectWidget(figure,
							null, false);

					/* update the bounds to actually correspond to handles */
					bnds.x += bnds.width / 2;
					// With the x shift above, centers a row as tall as the old thickness on the
					// bottom end; the old width becomes the new height.
					bnds.y += -bnds.width / 2 + bnds.height;
					bnds.height = bnds.width;

					Point loc = null;

					// A rightward pull extends the row right of the pivot, a leftward pull to its
					// left, so the length equals the horizontal pull.
					if (diff.width > 0) {
						bnds.width = diff.width;

						figure.getEventHandler().setMouseTarget(
								frame.children.get(1)/* H2 */);

						loc = bnds.getRight();
					} else {
						bnds.x += diff.width;
						bnds.width = -diff.width;

						figure.getEventHandler().setMouseTarget(
								frame.children.get(0)/* H1 */);

						loc = bnds.getLeft();
					}

					// Same pointer warp as for the horizontal ends, onto the row's left or right
					// end.
					figure.translateToAbsolute(loc);
					loc.translate(figure.getWindow().getShellLocation());
					Cursor.moveCursor(loc.x, loc.y);
				}

				return true;
			}
			
			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds, Dimension diff) {
				
				// Top and bottom both move by the diff, keeping the center; the clamp shares the
				// shortfall.
				bnds.y += diff.height;
				bnds.height -= 2 * diff.height;
				/* make sure height corresponds to minimum height (if too small) */
				if (bnds.height < MIN_WIDTH) {
					bnds.y += (bnds.height - MIN_WIDTH) / 2;
					bnds.height = MIN_WIDTH;
					
				}

				return true;
				
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
			}
		},
		
		V2(SOUTH, Cursor.SIZES, new Dimension(HANDLE_SIZE.width / 2, HANDLE_SIZE.height / 2)) {
			
			@Override
			public Point getLocation(Point prev, Rectangle centerLineR) {
				// Bottom end: the full figure height below the top handle.
				return prev.translate(0, centerLineR.height);
			}
			
			@Override
			public Dimension getStartOffset(Rectangle bounds, Rectangle propBnds) {
				return new Dimension();
			}
			
			@Override
			protected boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional) {
				AbstractDesignerFigure figure = frame.widget;
				
				bnds.height += diff.height;
				
				/* make sure height corresponds to minimum height (if too small) */
				bnds.height = bnds.height < MIN_WIDTH ? MIN_WIDTH : bnds.height;
			
				// Same rotation as V1, but pivoting on the top end.
				if (Math.abs(diff.width) > figure.bounds.height) {

					((SeparatorDesignerFigure) figure).setHorizontal(true);

					/*
					 * kill own frame and create a new frame using new figure
					 * orientation (switch handles)
					 */
					frame.dispose();
					frame = frame.pane.selectionHandler.selectWidget(figure,
							null, false);

					/* update the bounds to actually correspond to handles */
					bnds.x += bnds.width / 2;
					// Row centered on the top end instead of the bottom.
					bnds.y -= bnds.width / 2;
					bnds.height = bnds.width;

					Point loc = null;

					if (diff.width > 0) {
						bnds.width = diff.width;

						figure.getEventHandler().setMouseTarget(
								frame.children.get(1)/* H2 */);

						loc = bnds.getRight();
					} else {
						bnds.x += diff.width;
						bnds.width = -diff.width;

						figure.getEventHandler().setMouseTarget(
								frame.children.get(0)/* H1 */);

						loc = bnds.getLeft();
					}

					figure.translateToAbsolute(loc);
					loc.translate(figure.getWindow().getShellLocation());
					Cursor.moveCursor(loc.x, loc.y);
				}
				
				return true;
			}
			
			@Override
			public boolean handleMouseCenteringDragged(Rectangle bnds, Dimension diff) {
				
				// Both ends move outward around the fixed center, with the same minimum-length
				// clamp.
				bnds.y -= diff.height;
				bnds.height += 2 * diff.height;
				/* make sure height corresponds to minimum height (if too small) */
				if (bnds.height < MIN_WIDTH) {
					bnds.y += (bnds.height - MIN_WIDTH) / 2;
					bnds.height = MIN_WIDTH;
					
				}

				return true;
				
			}
			
			protected void handleDoubleClicked(MarkerFrame frame) {
			}
		};
		
		/**
		 * cursor is set on the handle; side holds the matching PositionConstants direction and is
		 * only stored here.
		 */
		public final Cursor cursor;
		/**
		 * Half a handle, added by translateLoc to every pointer position; since both the start and
		 * current points get it, it cancels in the drag difference.
		 */
		public final Dimension dist;
		public final int side;
		
		HandleInfo(int side, Cursor cursor, Dimension dist) {
			this.side = side;
			this.cursor = cursor;
			this.dist = dist;
		}
		
		/**
		 * getLocation receives the point left by the previous handle and returns it translated, so
		 * the entries must stay in walking order.
		 */
		protected abstract Point getLocation(Point prev, Rectangle centerLineR);
		/**
		 * handleMouseDragged reshapes bnds in place from diff, may rewrite diff for proportional
		 * resizing, and returns false to leave the figure unchanged.
		 */
		protected abstract boolean handleMouseDragged(MarkerFrame frame, Rectangle bnds, Dimension diff, boolean proportional);
		
		/** Resizes the bounds symmetrically around their center (used while ctrl is held). */
		public abstract boolean handleMouseCenteringDragged(Rectangle bnds, Dimension diff);
		/**
		 * Called from the handle's double-click listener with the handle's own frame.
		 */
		protected abstract void handleDoubleClicked(MarkerFrame frame);

		/**
		 * Adjusts propBnds (the stored start bounds) in place and returns the amount added to the
		 * press point, so the first drag reproduces the figure's current bounds.
		 */
		public abstract Dimension getStartOffset(Rectangle bounds,
				Rectangle propBnds);
		
		/**
		 * Orientation 0 selects the eight box handles, 1 the H pair, any other value the V pair;
		 * init sizes its array to match these counts.
		 */
		private boolean getVisible(int orientation) {
			if (orientation == 0) {
				return (!(this == H1 || this == H2 || this == V1 || this == V2));
			} else if (orientation == 1){
				return this == H1 || this == H2;
			} else {
				return this == V1 || this == V2;
			}
		}
		
	}
	
	
	/**
	 * Handles are 7x7 squares; w and h are half that (3), the margin added around the figure.
	 */
	public static final Dimension HANDLE_SIZE = new Dimension(7, 7);
	public static final int w = HANDLE_SIZE.width / 2;
	public static final int h = HANDLE_SIZE.height / 2;
	
	/**
	 * MIN_WIDTH is the minimum separator length in either orientation; MIN_HEIGHT only offsets
	 * separator handles from the frame edge.
	 */
	public static final int MIN_WIDTH = 20;
	public static final int MIN_HEIGHT = 5;
	
	/**
	 * The visible handles, in enum order.
	 */
	private Handle[] handles;
	
	private MarkerFrame frame;
	
	
	/**
	 * Adds the handles to the frame as children in enum order, so orientation must not change
	 * between here and later repositioning.
	 */
	public void init(MarkerFrame frame) {
		this.frame = frame;
		
		int orientation = frame.widget.getOrientation();
		
		handles = orientation == 0 ? new Handle[8] : new Handle[2];
		int i = 0;
		for (HandleInfo info : HandleInfo.values()) {
			if (info.getVisible(orientation)) {
				handles[i] = new Handle(info, frame);
				frame.add(handles[i++]);
			}
		}
		
		positionHandlesAroundFigure();
		
	}
	
	public void positionHandlesAroundFigure() {
		int orientation = frame.widget.getOrientation();
		// Box figures get half a handle of margin on all sides, horizontal separators only left
		// and right, vertical ones only top and bottom, so handles at the frame's edges straddle
		// the figure's edges.
		frame.setBounds(orientation == 0 ? frame.widget.bounds.getExpanded(w, h)
				: (orientation == 1 ? frame.widget.bounds.getExpanded(HANDLE_SIZE.width / 2, 0) : frame.widget.bounds.getExpanded(0, HANDLE_SIZE.height / 2)));
		
		// One point is threaded through all handles, and each getLocation translates it from where
		// the previous one left it; in enum order the box handles walk clockwise from the top-left
		// corner.
		Point base = new Point(0, 0);
		
		for (int i = 0; i < handles.length; i++) {
			handles[i].setLocation(handles[i].hInfo.getLocation(base, frame.widget.bounds));
		}
	}
	
	/**
	 * A small opaque square that turns pointer drags into bounds changes of the frame's figure,
	 * leaving the geometry to its HandleInfo.
	 */
	public class Handle extends Figure {

		public HandleInfo hInfo;
		
		private MarkerFrame frame;
		
		/**
		 * start is the plain-drag reference (press point plus start offset); cStart is the
		 * ctrl-drag reference, taken without offset.
		 */
		private Point start;
		private Point cStart;
		
		/**
		 * startBnds come from the figure's start bounds; cStartBnds are the figure's bounds when
		 * ctrl was pressed.
		 */
		private Rectangle startBnds;
		private Rectangle cStartBnds;
		
		
		/**
		 * ctrl state of the last handled event, used to notice a modifier change mid-drag.
		 */
		private boolean ctrl;
		
		public Handle(final HandleInfo info, MarkerFrame markerFrame) {
			this.hInfo = info;
			this.frame = markerFrame;
			
			this.opaque = true;
			
			this.bgColor = HANDLE_COLOR;
			
			this.setSize(HANDLE_SIZE);
			
			this.setCursor(info.cursor);
			
			this.addMouseListener(new MouseListener(){
	
				@Override
				public void mousePressed(MouseEvent me) {
					me.consume();
					
					startBnds = frame.widget.getStartBounds();
					// Cleared so a drag that starts with ctrl held takes a fresh centering
					// snapshot.
					ctrl = false;
					
					Dimension offset = info.getStartOffset(frame.widget.bounds, startBnds);
					start = translateLoc(info, me.getLocation().translate(offset));
				}
	
				@Override
				public void mouseReleased(MouseEvent me) {
					// Group figures are never resized by handles, so only other figures register
					// the move, notify selection listeners and give focus back to the frame.
					if (!(frame.widget instanceof GroupDesignerFigure)) {
						frame.widget.registerMove(false, true);
						frame.pane.selectionHandler.fireSelectionChanged();
						
						frame.requestFocus();
					}
				}
				
				@Override
				public boolean mouseDoubleClicked(MouseEvent me) {
					info.handleDoubleClicked(frame);
					return true;
				}
	
				@Override
				public void mouseDragged(MouseEvent me) {
					// Re-anchors when ctrl toggles or no press was seen: a ctrl drag restarts from
					// the figure's current bounds at the current point, and going back to a plain
					// drag restarts from the start bounds with the offset, so the figure does not
					// jump.
					if (me.ctrl != ctrl || start == null) {
						if (me.ctrl) {
							cStartBnds = frame.widget.bounds.getCopy();
							cStart = translateLoc(info, me.getLocation());
						} else {
							startBnds = frame.widget.getStartBounds();
							
							Dimension offset = info.getStartOffset(frame.widget.bounds, startBnds);
							start = translateLoc(info, me.getLocation().translate(offset));
						}
						
						ctrl = me.ctrl;
					}
					
					Point loc = translateLoc(info, me.getLocation());
					
					// diff is a new Dimension each event, which the proportional handlers may
					// rewrite.
					Dimension diff = loc.getDifference(me.ctrl ? cStart : start);
					
					if (!(frame.widget instanceof GroupDesignerFigure)) {
					
						// Handlers change the rectangle they get, so each event works on getCopy
						// of the stored start and the result depends only on the total movement.
						Rectangle bnds = me.ctrl ? cStartBnds.getCopy() : startBnds.getCopy();
						
						boolean proportional = frame.widget.isProportional();
						// Shift inverts the figure's own proportional setting for this event.
						if (me.shift) {
							proportional = !proportional;
						}
						
						// The ctrl state picks the centering or the plain handler; a false result
						// skips both the move and the property update.
						if (me.ctrl && info.handleMouseCenteringDragged(bnds, diff)
							|| !me.ctrl && info.handleMouseDragged(frame, bnds, diff, proportional)) {
							
							frame.widget.move(bnds);
							
							// Values are read back from the figure after move, so the property box
							// shows what was actually applied.
							frame.pane.getPropertyBox().selectedFigurePropertiesChanged(new String[]{"X", "Y", "W", "H"}, new String[]{
								String.valueOf(frame.widget.bounds.x),
								String.valueOf(frame.widget.bounds.y),
								String.valueOf(frame.widget.bounds.width),
								String.valueOf(frame.widget.bounds.height)
							});
						}
					}
					
					// Consumed whether or not the figure changed.
					me.consume();
					
				}
				
			});
		}
		
		/**
		 * Converts a location from this handle's parent's coordinates up the parent chain into
		 * frame.pane coordinates, then adds dist; the loop only stops at the pane, so the handle
		 * must sit below it.
		 */
		private Point translateLoc(HandleInfo info, Point loc) {
			translateFromParent(loc);
			
			for (Figure prnt = this; prnt != frame.pane; prnt = prnt.parent) {
				prnt.translateToParent(loc);
			}
			
			loc.translate(info.dist);
			return loc;
		}
		
	}
	
}
