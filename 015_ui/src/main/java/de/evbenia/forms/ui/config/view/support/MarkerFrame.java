package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.FigureMoveListener;
import de.evbenia.core.ui.system.events.KeyEvent;
import de.evbenia.core.ui.system.events.KeyListener;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.ui.text.ITextCover;
import de.evbenia.core.ui.viewport.ViewPort;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.IEditableFigure;
import de.evbenia.forms.ui.config.view.control.SelectionHandler;

import java.util.Iterator;
import java.util.List;

/**
 * <h1>MarkerFrame.java</h1>
 * <p>
 * <b>Description: </b> Marker Frames are necessary to mark selected Widgets.
 * In the highlighted area, one can perform various manipulations, like
 * moving the widgets or changing them at all.
 * </p>
 */
public class MarkerFrame extends Figure implements PositionConstants, ITextCover {

	/** Content Pane - parent of the Marker Frame. */
	public final FormDesignerContentPane pane;
	/** Widget selected. */
	public AbstractDesignerFigure widget;
	/** Original if the widget is a copy. */
	public AbstractDesignerFigure orig;
	/** Copy of the widget if it's been copied to be modified. */
	public AbstractDesignerFigure copied;
	/** Frame around the widget. */
	private final Handles handles;

	/** Additional offset of mouse. */
	public Dimension moffset;
	/** Location mouse pressed. */
	private Point last;
	
	/**
	 * Constructor.
	 *
	 * @param pane - Parent Content Pane
	 * @param w - widget to create Marker Frame for
	 */
	public MarkerFrame(FormDesignerContentPane pane, AbstractDesignerFigure w) {
		this.pane = pane;
		this.widget = w;		
		setCursor(Cursor.MOVE);

		handles = new Handles();
		handles.init(this);

		hookListener();
	}
	
	/**
	 * Initialize the Marker Frame around the widget.
	 *
	 * @param offset - additional offeset of mouse
	 */
	public void initialize(Dimension offset) {
		// A null offset is treated as an empty dimension, so connectWidget never receives null.
		this.moffset = (offset != null) ? offset : new Dimension();
		connectWidget();
		requestFocus();
	}

	/** Dispose the Marker Frame. */
	public void dispose() {
		// Listeners are detached from the widget before the frame leaves its parent.
		unconnectWidget();

		if (parent != null)
			parent.remove(this);
	}

	/** 
	 * Connect the Figure Move Listener.
	 * @see FigureMoveListener
	 */
	public void connectWidget() {
		widget.addFigureMoveListener(figureListener);
		widget.prepareGainingFocus(moffset);
	}
	
	/** Unconnect Figure Move Listener. */
	public void unconnectWidget() {
		// The edit listener is only ever added to editable widgets, on double click.
		if (widget instanceof IEditableFigure)
			((IEditableFigure) widget).removeEditListener(editListener);		
		widget.removeFigureMoveListener(figureListener);
		widget.prepareLosingFocus();
	}	

	@Override
	public Figure getRespondingFigure(Point loc, int eventType) {
		Figure f = super.getRespondingFigure(loc, eventType);
		if (f != null && f != this)
			return f;
		if (!bounds.contains(loc))
			return null;
		// editable widgets and event type 3 are handled by the frame itself
		if (widget instanceof IEditableFigure
				|| (widget != null && eventType == 3)) {
			return this;
		}
		List<Figure> list = pane.children;
		Figure fig = null;
		Figure member = null;
		boolean found = false;
		for (int i = list.size() - 1; i >= 0; i--) {
			member = list.get(i);
			if (bounds.contains(member.bounds) && member != this) {
				fig = member.getRespondingFigure(loc, eventType);
				if (fig != null || member.bounds.contains(loc)) {
					found = true;
					break;
				}
			}
		}
		// A hit that is the selected widget itself is never returned. The frame takes the event
		// instead, and also when no child matched.
		return (found && fig != widget) ? fig : (found && member != widget) ? member : this;

	}
	
	/**
	 * Hook the all important Listeners.
	 * @see MouseListener
	 * @see KeyListener
	 */
	private void hookListener() {
		addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent ke) {
				if (isShowing()) {
					SelectionHandler sh = pane.selectionHandler;
					int key = ke.code;
					// Keys other than the arrows still fall through to the property refresh below.
					switch (key) {
						case 37: // arrow left
							sh.moveWidgets(LEFT, ke.ctrl);
							break;
						case 39: // arrow right
							sh.moveWidgets(RIGHT, ke.ctrl);
							break;
						case 38: // arrow up
							sh.moveWidgets(TOP, ke.ctrl);
							break;
						case 40: // arrow down
							sh.moveWidgets(BOTTOM, ke.ctrl);
							break;
						case 8: // backspace
						case 127: // delete
							sh.deleteActiveFigures();
							return; // all widgets deleted, nothing more to do.
					}
					// widget position changed
					pane.getPropertyBox().selectedFigurePropertiesChanged(new String[] {"X", "Y", "W", "H"}, new String[] {
							String.valueOf(widget.bounds.x), String.valueOf(widget.bounds.y),
							String.valueOf(widget.bounds.width), String.valueOf(widget.bounds.height) });

				}
			}
		});
		addMouseListener(new MouseListener() {
			public void mousePressed(MouseEvent me) {
				last = me.getLocation();
				pane.groupingHandler.handleGroupSelection(widget);
				// Remembers where the widget lies relative to the press point, so dragging keeps
				// that distance.
				Dimension offset = widget.bounds.getLocation().getDifference(last);
				moffset = offset;
				if (me.button == 3) {
					widget.openIconMenu(me.loc, false);
				} else {
					me.consume();
				}
			}

			public void mouseReleased(MouseEvent me) {
				if (last != null) {
					// A real move either commits the copies (ctrl) or discards them, and then
					// registers the move. A click with ctrl or shift and no movement disposes this
					// frame.
					if (!me.getLocation().equals(last)) {
						if (me.ctrl) {
							// Copies are also created here when ctrl was pressed only at release.
							if (orig == null || orig == widget) {
								pane.selectionHandler.createCopies();
							}
							pane.selectionHandler.commitCopies();
						} else {
							pane.selectionHandler.disposeCopies();
						}
						pane.selectionHandler.registerMoves();
					} else if (me.ctrl || me.shift)
						dispose();
				}
			}

			// Clears the other selections but keeps this frame. It then starts in-place editing
			// and listens for its end.
			public boolean mouseDoubleClicked(MouseEvent me) {
				if (widget instanceof IEditableFigure) {
					pane.selectionHandler.clearSelection(true, MarkerFrame.this);
					((IEditableFigure) widget).enableEdit(me);
					((IEditableFigure) widget).addEditListener(editListener);
					return true;
				}
				return false;
			}

			public void mouseDragged(MouseEvent me) {
				List<MarkerFrame> selected = pane.selectionHandler.getSelection();

				if (last == null) {
					last = me.getLocation();
				}
				// Holding ctrl while dragging the original creates the copies once. Releasing ctrl
				// during the drag disposes them again.
				if (me.ctrl && (orig == null || widget == orig)) {
					pane.selectionHandler.createCopies();
				} else if (!me.ctrl && orig != null) {
					pane.selectionHandler.disposeCopies();
				}

				if (moffset == null)
					return;

				// The target location is the pointer shifted by moffset, which mousePressed set
				// from the widget's location and the press point. diff is the step from the
				// widget's current location to that target.
				Dimension diff = me.getLocation().translate(moffset).getDifference(widget.bounds.getLocation());

				Rectangle rect = null;

				// Widgets that move inside their group are dropped from the list. The rest are
				// joined into one rectangle so the whole selection is clamped as a single block.
				for (Iterator<MarkerFrame> it = selected.iterator(); it.hasNext();) {
					MarkerFrame frame = it.next();
					if (pane.groupingHandler.checkForInnerMove(frame.widget))
						it.remove();
					else if (rect == null) {
						rect = frame.widget.bounds.getCopy();
					} else {
						rect.union(frame.widget.bounds);
					}
				}
				if (rect != null) {
					rect.translate(diff);
					Rectangle pBnds = pane.bounds.getCopy();
					// Widget bounds are relative to the pane, so the pane's own bounds must be
					// moved to 0,0 before clamping.
					pBnds.setLocation(0, 0); // relative to parent
					Rectangle oRect = rect.getCopy();
					rect.intersect(pBnds);
					if (!rect.equals(oRect)) {
						// Shrinks the step by the amount the clamp cut off. For example, a block
						// 200 wide moved 50 to the right that would end 30 past the pane's right
						// edge is cut to 170 wide, so diff.width becomes 50 - 30 = 20.
						diff.width = (int) (diff.width - Math.signum(diff.width) * (oRect.width - rect.width));
						diff.height = (int) (diff.height - Math.signum(diff.height) * (oRect.height - rect.height));
					}

					// After clamping the step may be zero, and then nothing moves.
					if (!diff.isBothEmpty()) {
						Rectangle port = ((ViewPort) pane.parent).getVisibleClientBounds();
						Rectangle oRect2 = rect.getCopy();
						// If the moved block leaves the visible part of the viewport, the viewport
						// scrolls by the clipped amount. The cast requires the pane's parent to be
						// a ViewPort.
						rect.intersect(port);
						if (!rect.equals(oRect2)) {
							int dx = (int) (Math.signum(diff.width) * (oRect2.width - rect.width));
							int dy = (int) (Math.signum(diff.height) * (oRect2.height - rect.height));
							((ViewPort) pane.parent).scroll(dx, dy);
						}

						// Every remaining selected widget moves by the same step and is drawn with
						// alpha 150 while dragging.
						for (MarkerFrame frame : selected) {
							frame.widget.alpha = 150;
							rect = frame.widget.bounds.getTranslated(diff.width, diff.height);
							frame.widget.move(rect);
						}
						pane.getPropertyBox().selectedFigurePropertiesChanged(new String[] {"X", "Y", "W", "H"}, new String[] {
								String.valueOf(widget.bounds.x), String.valueOf(widget.bounds.y),
								String.valueOf(widget.bounds.width), String.valueOf(widget.bounds.height) });
					}

				}
				pane.draggingOverWidgets(widget);
			}			
		});
	}
	
	/** Listen for Figure Changes. */
	FigureMoveListener figureListener = new FigureMoveListener() {	
		@Override
		public void coordinateSystemChanged(Figure container) {
			// Keeps the handles around the widget whenever its coordinates change.
			handles.positionHandlesAroundFigure();
		}
	};
		
	/** Listen to Edit on the Marker Frame. */
	EditListener editListener = new EditListener.Stub() {
		// Focus returns to the frame, so arrow and delete keys act on the selection again after
		// editing.
		public void cancelEditing() {
			requestFocus();
		}
		
		public boolean applyEditorValue() {
			requestFocus();
			return true;
		}
	};
	
}
