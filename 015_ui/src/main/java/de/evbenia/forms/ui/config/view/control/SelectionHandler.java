/*
 * Tracks which designer widgets are selected by keeping one MarkerFrame child in the content pane
 * for each of them, so the pane's children are the only record of the selection and every query
 * rescans them. selectWidget, selectWidgets and clearSelection add or dispose frames and then
 * notify listeners with the current frame list. A frame can carry a copy of its widget for a
 * while, set up by createCopies and ended by disposeCopies or commitCopies. Keyboard moves go
 * through moveWidgets, which collects repeated presses and registers them once, after a quiet
 * period, on a background timer.
 */
package de.evbenia.forms.ui.config.view.control;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.GroupDesignerFigure;
import de.evbenia.forms.ui.config.view.support.MarkerFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SelectionHandler implements PositionConstants{

	/**
	 * The selection change listener interface. Note here that the marker frames are returned instead 
	 * of the selected objects.
	 */
	public interface ISelectionChangedListener{
		/**
		 * Selection has changed to the passed list of marker frames.
		 * @param selected currently selected marker frames.
		 */
		public void selectionChanged(List<MarkerFrame> selected);
	}
	
	/**
	 * Request codes read from a widget facade's requestSelection in adaptMarkerFramesAndNotify; 0
	 * there means no pending request.
	 */
	public static final int TO_UNSELECT = 1;
	public static final int TO_SELECT_UNIQUE = 2;
	public static final int TO_SELECT_MULTI = 3;
	public static final int TO_RESELECT = 4;
	
	/**
	 * Delay in milliseconds after the last keyboard move before the collected moves are
	 * registered.
	 */
	private static final long COLLECT_MOVES_PERIOD = 500;
	
	
	private Set<ISelectionChangedListener> selectionChangedListeners;
	private FormDesignerContentPane pane;
	/**
	 * Pending commit timer of moveWidgets, or null when no moves are being collected; read and
	 * replaced only while holding this.
	 */
	private Timer t;
	/**
	 * Snapshot of the selection taken at the first move of a collection period, and null outside
	 * one.
	 */
	private List<MarkerFrame> selected;
	
	public SelectionHandler(FormDesignerContentPane pane) {
		this.pane=pane;
	}
	
	/**
	 * Frames come back in reverse child order of the pane. The list is built new on each call, so
	 * callers can dispose frames while walking it.
	 */
	public List<MarkerFrame> getSelection(){
		List<MarkerFrame> frames = new ArrayList<MarkerFrame>();
		for(Figure fig : pane.children)
			if (fig instanceof MarkerFrame)
				frames.add((MarkerFrame) fig);
		Collections.reverse(frames);
		return frames;
	}
	
	public Set<AbstractDesignerFigure> getSelectedFigures(){
		Set<AbstractDesignerFigure> selected = new HashSet<AbstractDesignerFigure>();
		for(Figure fig : pane.children)
			if (fig instanceof MarkerFrame)
				selected.add(((MarkerFrame) fig).widget);
	
		return selected;
	}
	
	/**
	 * Matches by identity, not equals, and returns null when the widget has no frame.
	 */
	public MarkerFrame getFrame(AbstractDesignerFigure widget ){
		for(Figure fig : pane.children)
			if (fig instanceof MarkerFrame && ((MarkerFrame) fig).widget == widget)
				return (MarkerFrame) fig;
	
		return null;
	}
	
	/* 
	 * Select the widget and return the marker frame that visualizes the selection.
	 * Note that the method will return the already existing frame if the widget
	 * is still selected.
	 */
	public MarkerFrame selectWidget(AbstractDesignerFigure figure,Dimension offset, boolean multi) {
		// Three cases follow. Without multi and with the widget unselected, all frames are
		// cleared. Without multi and with the widget already selected among others, every frame
		// but its own is cleared. With multi nothing is cleared. An existing frame is reused and
		// initialized again with the offset.
		List<MarkerFrame> selection = getSelection();
		MarkerFrame marker = null;
		for(MarkerFrame sel : selection)
			if (figure.equals(sel.widget)){
				marker=sel;
				break;
			}
		
		if (!multi && marker == null)
			clearSelection(false);
		else if (!multi && selection.size() > 1)
			clearSelection(false,marker);
		if (marker == null)
			marker = createAndRegisterNewFrame(figure);
		marker.initialize(offset);
		fireSelectionChanged();
		return marker;
	}

	private MarkerFrame createAndRegisterNewFrame(AbstractDesignerFigure figure) {
		MarkerFrame frame =new MarkerFrame(pane,figure);
		pane.add(frame);
		return frame;
	}
	
	/**
	 * Rubber-band selection: a widget gets a frame only if it lies fully inside bnds, is not a
	 * group figure and has no frame yet.
	 */
	public void selectWidgets(Rectangle bnds, boolean multi) {
		if (!multi)
			clearSelection(false);		
		// Taken before the loop, so frames created inside the loop are not in this set.
		Set<AbstractDesignerFigure> selectedWidgets = getSelectedFigures();
		for(Figure c : pane.children)
			if (c instanceof AbstractDesignerFigure && bnds.contains(c.bounds) && !selectedWidgets.contains(c) && !(c instanceof GroupDesignerFigure)){
				MarkerFrame marker = createAndRegisterNewFrame((AbstractDesignerFigure) c);
				marker.initialize(null);
			}
		
		fireSelectionChanged();
	}

	
	public void clearSelection(boolean notify) {
		clearSelection(notify, null);
	}
	
	/**
	 * Disposes every frame except remaining, and all of them when remaining is null. Listeners
	 * hear of it only when notify is true.
	 */
	public void clearSelection(boolean notify, MarkerFrame remaining) {
		for(MarkerFrame frame : getSelection())
			if (frame != remaining)
				removeSelection(frame);
		if (notify)
			fireSelectionChanged();
	}

	/**
	 * Remove the marker frame.
	 */
	public void removeSelection(MarkerFrame m){
		m.dispose();
	}
	
	/**
	 * This method will dispose all marker frames whose widgets are no longer
	 * showing. Further, all currently requested selections of widgets are registered.
	 */
	public void adaptMarkerFramesAndNotify(){
		// Frames of hidden widgets are disposed first, so the requests below work only on visible
		// selections.
		List<MarkerFrame> selection = getSelection();
		
		for(MarkerFrame frame : selection)
			if (!frame.widget.isShowing())
				frame.dispose();
		
		for(AbstractDesignerFigure widget : pane.getWidgets()){
			// Each request is handled once, because the flag is reset to 0 afterwards; a widget
			// changes again only when its facade sets a new request.
			switch(widget.facade.requestSelection){
			case TO_UNSELECT: MarkerFrame frame = getFrame(widget);
							  if (frame!=null)
								  removeSelection(frame);break;
							  
			case TO_RESELECT: // reselect removes an existing frame and selects the widget again
							  frame = getFrame(widget);
							  if (frame!=null)
								  removeSelection(frame);
							  // With multi the other frames stay, and since the old frame was
							  // removed a fresh one is created.
							  selectWidget(widget, null, true);break;
			case TO_SELECT_UNIQUE: 	selectWidget(widget, null, false);break;
			  
			case TO_SELECT_MULTI: selectWidget(widget, null, true);break;
			}		
			widget.facade.requestSelection = 0; // reset
		}
		fireSelectionChanged();
	}

	/**
	 * A set, so each facade reaches the controller once.
	 */
	public void deleteActiveFigures(){
		Set<WidgetFacade> facades = new HashSet<WidgetFacade>();
		for(AbstractDesignerFigure widget : getSelectedFigures())
			facades.add(widget.facade);
		pane.controller.deleteWidgets(facades);
	}
	

	/**
	 * Swaps each frame onto a copy of its widget. The copy takes the original's current bounds,
	 * and the original goes back to the bounds stored in its facade. A copy from an earlier call
	 * is reused, and a frame whose widget yields no copy is skipped.
	 */
	public void createCopies() {
		for(MarkerFrame frame : getSelection()){
			AbstractDesignerFigure copied = frame.copied == null ?  frame.widget.getCopy() : frame.copied;
			if (copied == null)
				continue;
			frame.orig = frame.widget;
			frame.unconnectWidget();
			frame.widget = copied;
			frame.connectWidget();
			copied.setBounds(frame.orig.bounds);
			frame.copied = copied;
			pane.addFigure(copied);
			frame.orig.setBounds(frame.orig.getBoundsFromFacade());
		}
	}
	
	/**
	 * Undoes createCopies: the copy leaves the pane and the original takes the copy's bounds,
	 * ending where the copy was. orig and copied stay set, so a later createCopies reuses the same
	 * copy.
	 */
	public void disposeCopies() {
		for(MarkerFrame frame : getSelection()){
			if (frame.orig == null | frame.orig == frame.widget)
				continue;
			frame.unconnectWidget();
			pane.remove(frame.widget);
			Rectangle bnds = frame.widget.bounds;
			frame.widget = frame.orig;
			frame.connectWidget();
			frame.orig.setBounds(bnds);
		}
	}

	/**
	 * Keeps the copies: the controller gets each copy's facade, and orig and copied are cleared,
	 * so a later disposeCopies leaves these frames alone.
	 */
	public void commitCopies() {
		for(MarkerFrame frame : getSelection()){
			if (frame.orig == null | frame.orig == frame.widget)
				continue;
			WidgetFacade facade = frame.widget.facade;
			pane.controller.widgetCopied(facade);
			frame.orig = null;
			frame.copied = null;
		}		
	}

	/**
	 * Each call cancels the pending timer and schedules a new one. registerMoves therefore runs
	 * once, COLLECT_MOVES_PERIOD after the last press, on the selection captured at the first
	 * press.
	 */
	public void moveWidgets(int direction, boolean wider){
		int unit = 0;
		synchronized(this){
			if (t==null)
				selected = getSelection();
			else
				t.cancel();
			final Timer timer = new Timer("commitMoveTransaction",false);
			t = timer;
			t.schedule(new TimerTask(){
						@Override
						public void run() {
							synchronized(SelectionHandler.this){
								// A replaced timer can still fire; only the most recent one
								// commits.
								if (t != timer)
									return;
								registerMoves();
								selected = null;
								t.cancel();
								t=null;
							}
						}
					
			}, COLLECT_MOVES_PERIOD);
			// Step is 10 units with wider, else 1.
			unit = wider ? 10 : 1;
		}
		
		// unit only shrinks in this loop, so it ends as the largest step that keeps every frame
		// inside the pane. For example, unit 10 moving LEFT with widgets at x 4 and x 20 becomes
		// 4, and both move by 4.
		for(MarkerFrame frame : selected){
			Rectangle bnds = frame.widget.bounds;
			switch(direction){
			case LEFT: if (bnds.x - unit < 0)
							unit = bnds.x;
						break;
			case RIGHT: if (bnds.right() + unit > pane.bounds.width)
							unit = pane.bounds.width - bnds.right();
						break;
			case TOP: if (bnds.y - unit < 0)
							unit = bnds.y;
							break;
			case BOTTOM: if (bnds.bottom() + unit > pane.bounds.height)
							unit = pane.bounds.height - bnds.bottom();
						break;
			}
		}
		// A widget already at the edge leaves unit at 0, and then nothing moves.
		if (unit<=0)
			return;
		for(MarkerFrame frame : selected){
			Rectangle rect = frame.widget.bounds.getCopy();
			switch(direction){
			case LEFT: rect.x-=unit;break;
			case RIGHT: rect.x+=unit;break;
			case TOP: rect.y-=unit;break;
			case BOTTOM: rect.y+=unit;break;
			}
			frame.widget.move(rect);

		}
	}
	
	public void registerMoves(){
		// Uses the snapshot from moveWidgets while one exists, otherwise the live selection.
		List<MarkerFrame> selected =  this.selected != null ? this.selected : getSelection();
		Set<AbstractDesignerFigure> figures = new HashSet<AbstractDesignerFigure>();
		pane.groupingHandler.addRelevantWidgets(figures, selected);
		
		// The first figure gets started false and every later one true. figures is a HashSet, so
		// which figure comes first is not fixed.
		boolean started = false;
		for(AbstractDesignerFigure figure : figures){
			figure.alpha=255;
			figure.registerMove(started,false);
			started = true;
		}

	}
	
	/**
	 * Listeners sit in a HashSet created on first add, so adding one twice has no effect and
	 * notification order is not fixed.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener){
		if (selectionChangedListeners==null)
			selectionChangedListeners = new HashSet<ISelectionChangedListener>();
		selectionChangedListeners.add(listener);
	}
	
	public void removeSelectionChangedListener(ISelectionChangedListener listener){
		if (selectionChangedListeners!=null)
			selectionChangedListeners.remove(listener);
	}
	
	public void fireSelectionChanged(){
		if (selectionChangedListeners == null || selectionChangedListeners.isEmpty())
			return;

		// Computed once, so every listener gets the same list.
		List<MarkerFrame> selected = getSelection();
		// After a ConcurrentModificationException the loop starts over from the first listener, so
		// listeners reached before it are notified again.
		while(true){
			try{
				for (ISelectionChangedListener listener : selectionChangedListeners)
					listener.selectionChanged(selected);
				break;
			}catch(ConcurrentModificationException ex){
				// listeners changed while notifying, retry
			}
		}
	}
	
}
