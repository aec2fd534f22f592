package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.IActivityProvider;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.activities.Separator;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.animation.ExpandAnimation;
import de.evbenia.core.ui.animation.IAnimatedFigure;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.WidgetFacade;

/**
 * Class {@code AbstractDesignerFigure} adds behavior to all figures used
 * to edit the visual appearance of widgets via the graphical report designer.
 *
 */
public abstract class AbstractDesignerFigure extends Figure implements PositionConstants, IFacade<WidgetFacade>, IAnimatedFigure, IImageNames {

	/**
	 * Insets of one pixel on the bottom and right only, leaving the top and left at zero.
	 */
	protected static final Insets PAINT_INSETS=new Insets(0,0,1,1);
	
	public FormDesignerContentPane pane;
	public SimpleFrame focusFrame;
	public WidgetFacade facade;
	
	/** Reference to the {@code GridCell} the figure is currently docked to */
	public GridCell cell;
	
	/** Current overall alpha, 255=opaque, 0=transparent */
	public int alpha=255;
	

	/**
	 * The facade is assigned before the listeners and menu are built. The pane stays null until
	 * FormDesignerContentPane.addFigure sets it, so the listeners check it at run time.
	 */
	public AbstractDesignerFigure(WidgetFacade facade) {
		this.facade=facade;
		hookListeners();
		fillContextMenu();
	}
	
	@Override
	public WidgetFacade getElement() {
		return facade;
	}
	
	/**
	 * Returns an "empty copy" of this figure.
	 * 
	 * @return	cloned widget figure (without text etc.)
	 */
	
	public abstract AbstractDesignerFigure getCopy();
		
	public abstract II18nMsg getDescription();
	
	/**
	 * Returns the resources orientation hint, e.g., {@code PositionConstants.NORTH_SOUTH}
	 * 
	 * @return	orientation hint
	 */
	
	public int getOrientation() {
		return 0;
	}
	
	/**
	 * Will be called when the figure gains global focus.
	 * It places a frame around the figure and prepares
	 * the facade and table cell (if any).
	 * 
	 * @param offset	offset of relative mouse x,y position to location of the figure
	 */
	
	public void prepareGainingFocus(Dimension offset) {
		setFocusFrame();
		if (cell!=null) {
			cell.showMargins(true);
		}
	}
	
	/**
	 * Will be called before the figure loses global focus.
	 * Removes the focus frame and the cell (if any) and
	 * registers a move (if necessary).
	 */
	
	public void prepareLosingFocus() {
		removeFocusFrame();
		// registerMove clears isNew in its finally block, so a new widget registers its position
		// once, on its first focus loss, and in silent mode.
		if (facade.isNew) {
			registerMove(false,false);
		}
		if (cell!=null) {
			cell.showMargins(false);
		}
	}
	
	/**
	 * Tells if figure has a proportional resize behavior.
	 * 
	 * @return	{@code true} if proportional resize, {@code false} otherwise
	 */
	
	public boolean isProportional() {
		return false;
	}
	
	/**
	 * First checks whether the current cell reference points to the
	 * correct grid content. Then consults the facade for possible
	 * changes in bounds. If the current cell reference was corrected
	 * a new one is searched. If positions have changed the figure will be moved.
	 */

	@Override
	public void refresh() {
		// A cell reference is stale when the cell docks another figure or points to another widget
		// id. It is dropped so the figure is placed by its own bounds again.
		if (cell!=null && (cell.docked!=this || cell.facade.widgetId!=facade.id)) {
			cell=null;
		}
		Rectangle bnds=getBoundsFromFacade();
		// A null facade or unchanged bounds leaves the figure untouched.
		if (bnds!=null && !bounds.equals(bnds)) {
			if (cell==null) {
				// only animate moves if not currently inside a table cell
				setBoundsAnimated(bnds);
			} else {
				// Inside a cell only the size is taken from the facade; the position comes from
				// the cell.
				setSize(bnds.getSize());	// cell will set position automatically
			}
		}
	}
	
	/**
	 * Animates only when the figure has a pane, the controller enables animated moves and the
	 * figure is not at the origin. A fresh figure at the origin therefore jumps straight to its
	 * bounds.
	 */
	private void setBoundsAnimated(Rectangle bnds) {
		boolean resized=bnds.width!=bounds.width || bnds.height!=bounds.height;
		// don't animate initially after adding
		if (pane!=null && pane.checkForAnimatedRefresh() && !bounds.isAtOrigin()) {
			// The revalidation callback is attached only for resizes, because a pure move needs no
			// relayout.
			IAnimationListener listener=resized?new IAnimationListener() {
				@Override
				public void animationFinished() {
					revalidateLocal();
					setBoundsAnimationFinished();
				}
			}:null;
			startTranslateAnimation(bnds,listener);
		} else {
			setBounds(bnds);
			if (resized) {
				revalidateLocal();
			}
		}
	}
	
	/**
	 * Hook run after an animated resize has finished and the figure was revalidated locally; empty
	 * by default.
	 */
	protected void setBoundsAnimationFinished() {
	}
	
	public void removeFromParent() {
		if (parent!=null) {
			parent.remove(this);
		}
	}

	/**
	 * Returns the widgets bounds from the facade in absolute coordinates.
	 * 
	 * @return	bounds from the facade or null if facade is null
	 */
	
	public Rectangle getBoundsFromFacade() {
		return (facade!=null)?facade.getAbsBounds():null;
	}
	
	/**
	 * Returns the calculated widgets bounds that
	 * will be the widgets layout data, can be modified
	 * like adding border (rotating) or shrinking of size
	 * (e.g. for Report elements).
	 * 
	 * @return widget bounds
	 */
	
	protected Rectangle getBoundsForFacade() {
		return bounds.getCopy();
	}
	
	/**
	 * Tells if the figure is inside the pane
	 * 
	 * @return {@code true} if figure is inside pane
	 */
	
	public boolean insidePane() {
		// Requires a pane. Bounds touching the pane edge still count as inside, e.g. x=0 with
		// width equal to the pane width.
		if (bounds.x<0 || bounds.y<0 || bounds.x+bounds.width>pane.bounds.width ||
				bounds.y+bounds.height>pane.bounds.height) {
			return false;
		}
		return true;
	}
	
	/**
	 * Subclasses extend this list. Its order fixes the order of getAllPropertyStrings.
	 */
	public String[] getPropertyList() {
		return new String[] {"X","Y","Width","Height"};	
	}
	
	public int getAmountProperties() {
		return getPropertyList().length;
	}
	
	public boolean hasProperty(String property) {
		for (String s:getPropertyList()) {
			if (s.equals(property)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unrecognized keys are ignored. The value must parse as a decimal int, otherwise
	 * Integer.valueOf throws NumberFormatException. Only the bounds field changes, with no
	 * revalidation, repaint or facade update.
	 */
	public void setProperty(String ptype, String value) {
		if (ptype.equals("X")) bounds.x=Integer.valueOf(value);
		if (ptype.equals("Y")) bounds.y=Integer.valueOf(value);
		if (ptype.equals("W") || ptype.equals("Width")) bounds.width=Integer.valueOf(value);
		if (ptype.equals("H") || ptype.equals("Height")) bounds.height=Integer.valueOf(value);
	}
	
	public String getPropertyString(String ptype) {
		if (ptype.equals("X")) return String.valueOf(bounds.x);
		if (ptype.equals("Y")) return String.valueOf(bounds.y);
		if (ptype.equals("W") || ptype.equals("Width")) return String.valueOf(bounds.width);
		if (ptype.equals("H") || ptype.equals("Height")) return String.valueOf(bounds.height);
		// Null for any key not matched above.
		return null;
	}
	
	/**
	 * Parallel to getPropertyList; an entry is null where getPropertyString does not recognize the
	 * name.
	 */
	public String[] getAllPropertyStrings() {
		String[] propertyList=getPropertyList();
		String[] allProperties=new String[propertyList.length];
		for (int i=0;i<propertyList.length;++i) {
			allProperties[i]=getPropertyString(propertyList[i]);
		}
		return allProperties;
	}

	@Override
	public void setText(String text) {
		// no text by default
	}
	
	public void setColor(RGB rgb) {
		// The background is painted only while the figure is opaque and this color is non-null.
		bgColor=rgb;
	}
	
	public RGB getColor() {
		return bgColor;
	}
	
	public void setSecondColor(RGB rgb) {
		// no second color by default
	}
	
	public RGB getSecondColor() {
		return null;
	}
	
	/**
	 * Notification about color changes that act on this figure.
	 * Default does nothing.
	 * 
	 * @param second	whether the second color has changed
	 */
	
	public void handleColorChange(boolean second) {
		// nothing to do by default 
	}
		
	/**
	 * Returns the location of the figure.
	 * 
	 * @return the location of the figure
	 */
	
	protected Point getLocation() {
		return bounds.getLocation();
	}
	
	/**
	 * A copy, so callers may change it without moving the figure.
	 */
	public Rectangle getStartBounds() {
		return bounds.getCopy();
	}
	
	public void move(Rectangle rect) {
		setBoundsAnimated(rect);
	}
	
	/**
	 * Registers a new position/size in the facade and returns whether resizing was successful or not.
	 * <p>
	 * If currently a new widget is being inserted the facade is updated in silent mode.
	 * 
	 * @param silent true if notifications of resulting commands should be suppressed
	 * @param	resizing if {@code true} the figure has been resized otherwise it was moved
	 * @return true if command has been valid, false otherwise
	 */
	
	public boolean registerMove(boolean silent, boolean resizing) {
		// If figureMoved reports that a grid cell took the figure, the facade is not resized here
		// and true is returned. With no facade or no pane the result is also true.
		if (facade!=null) {
			try {
				if (pane!=null && !pane.figureMoved(this,resizing)) {
					silent|=facade.isNew;	// insertion procedure; use silent mode
					return (facade!=null)?facade.resized(getBoundsForFacade(),silent):false;
				}
			} finally {
				facade.isNew=false;
			}
		}
		return true;
	}
	
	/**
	 * Will be called when a double click on a handle with fixed side (e.g. table border) occurs.
	 * 
	 * @param	side side where the double click has occurred
	 */
	
	public void handleDoubleClickedOnHandle(int side) {
		// by default: nothing
	}
	
	///////// animation capabilities ////////////
	
	private ExpandAnimation animation=new ExpandAnimation(this);
	/**
	 * Only one pending listener: starting a new animation replaces it, so the earlier animation's
	 * callback never runs.
	 */
	private IAnimationListener listener=null;
	
	public void startTranslateAnimation(Rectangle bnds, IAnimationListener listener) {
		this.listener=listener;
		animation.setEndBndsAndRun(bnds);
	}
	
	@Override
	public void fullyExpanded() {
		// The listener is cleared after it runs, so each animation fires it at most once.
		if (listener!=null) {
			listener.animationFinished();
			listener=null;
		}
	}
	
	public interface IAnimationListener {	
		void animationFinished();
	}
	
	///////// focus handling //////////

	/**
	 * Displays a frame around the figure.
	 */
	
	public void setFocusFrame() {
		// The frame is created once and reused; the contains check keeps repeated focus gains from
		// stacking frames.
		if (focusFrame==null) {
			focusFrame=new SimpleFrame(FOCUS_FRAME_COLOR, 1, 1);
		}
		if (!frames.contains(focusFrame)) {
			addFrame(focusFrame);
		}
		repaint();
	}
	
	/**
	 * Removes the frame around the figure.
	 */
	public void removeFocusFrame() {
		if (focusFrame!=null) {
			removeFrame(focusFrame);
			revalidateAndPaint();
		}
	}
	
	
	@Override
	public void paint(Graphics g) {
		// The state is saved and restored so the alpha applies only to this figure's painting and
		// does not leak into later siblings.
		g.pushState();
		g.setAlpha(alpha);
		super.paint(g);
		g.popState();
	}

	@Override
	protected void paintBackground(Graphics g) {
		if (opaque && bgColor!=null) {
			g.fillRectangle(bounds);
		}
	}
	
	protected void hookListeners() {
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (pane==null) {
					// the element has been removed from the editor meanwhile
					return;
				}
				// Ctrl or Shift adds to the current selection instead of replacing it.
				boolean multi=me.ctrl || me.shift;
				// The grouping handler gets the click first; only if it does not take it is the
				// figure selected alone, with the mouse offset used for dragging.
				if (!pane.groupingHandler.selectGroupedWidget(AbstractDesignerFigure.this,me,multi)) {
					Dimension offset=bounds.getLocation().getDifference(me.getLocation());
					pane.selectionHandler.selectWidget(AbstractDesignerFigure.this,offset,multi);
				}
			}
		});
	}
	
	/**
	 * Notification about another figure entering this one.
	 * To be overridden in sub classes if required.
	 * 
	 * @param entering	entering figure
	 */
	
	public void enterWidget(AbstractDesignerFigure entering) {
		// do nothing, by default
	}

	/**
	 * Notification about a moved over figure leaving this one.
	 * To be overridden in sub classes if required.
	 */
	
	public void exitWidget() {
		// do nothing, by default
	}
	
	/**
	 * Whether the contents of this figure should be hit-tested when handling
	 * mouse events.
	 * 
	 * @return use mouse listeners on this figure only (true) or also on contents (false) (default)
	 */
	
	public boolean mouseListenersEnabled() {
		return false;
	}

	
	private void fillContextMenu() {
		// The menu is built on first request and then cached, so every context gets the same
		// entries. The actions read the pane when they run, not when they are built.
		menuEntries=new MenuElementContainer(new IActivityProvider() {
			private MenuElementContainer menu;
			@Override
			public MenuElementContainer getEntries(ActivityContext context) {
				if (menu==null) {
					menu=new MenuElementContainer();
					
					Activity activity=new Activity(I18NKeys.deleteFigures) {	
						@Override
						public void run() {			
							pane.selectionHandler.deleteActiveFigures();
						}
					};
					activity.image="delete_sm";
					menu.addElement(activity);
					
					menu.addElement(new Separator());
					
					activity=new Activity(I18NKeys.setBehind) {	
						@Override
						public void run() {			
							pane.back(AbstractDesignerFigure.this);
						}
					};
					activity.image="set_figure_back_1_level";
					menu.addElement(activity);
					
					activity=new Activity(I18NKeys.setLast) {	
						@Override
						public void run() {			
							pane.last(AbstractDesignerFigure.this);
						}
					};
					activity.image="set_figure_background";
					menu.addElement(activity);
					
					menu.addElement(new Separator());
					
					activity=new Activity(I18NKeys.setBefore) {	
						@Override
						public void run() {			
						}
					};
					activity.image="set_figure_front_1_level";
					menu.addElement(activity);
					
					activity=new Activity(I18NKeys.setFront) {	
						@Override
						public void run() {			
						}
					};
					activity.image="set_figure_foreground";
					menu.addElement(activity);
				}
				return menu;
			}	
		});
	}
	
	@Override
	public String toString() {
		// E.g. "LabelDesignerFigure at (10, 20, 100, 15)".
		return getClass().getSimpleName()+" at ("+bounds.x+", "+bounds.y+", "+bounds.width+", "+bounds.height+")";
	}
}
