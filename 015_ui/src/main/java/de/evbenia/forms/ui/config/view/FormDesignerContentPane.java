package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.viewport.TouchSlideFigure;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.config.control.GridColorHandler;
import de.evbenia.forms.ui.config.control.PropertyDropTarget;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.facades.GroupingFacade;
import de.evbenia.forms.ui.config.facades.ImageFacade;
import de.evbenia.forms.ui.config.facades.LabelFacade;
import de.evbenia.forms.ui.config.facades.RectangleFacade;
import de.evbenia.forms.ui.config.facades.RootSectionFacade;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.SeparatorFacade;
import de.evbenia.forms.ui.config.facades.TextFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.config.view.control.GroupingHandler;
import de.evbenia.forms.ui.config.view.control.SelectionHandler;
import de.evbenia.forms.ui.config.view.support.PropertyBox;
import de.evbenia.forms.ui.config.view.support.SelectionBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class {@code FormDesignerContentPane} is a {@code TouchSlideFigure} that holds the
 * designer figures. It is used to determine widget positions and
 * handle selections and hence adds the actual listeners. 
 *
 */

public class FormDesignerContentPane extends TouchSlideFigure implements IImageNames {
	
	/**
	 * Static and shared by all panes. A class's index is its z-rank, and indexOf returns the first
	 * occurrence, so repeated appends leave ranks unchanged. Unlisted classes get -1 and rank
	 * below all listed ones.
	 */
	private static List<Class<? extends AbstractDesignerFigure>> figurePriority=new ArrayList<>();
	
	public Figure background;

	public final ReportDesignerPane pane;
	public final SelectionHandler selectionHandler;
	public final GridColorHandler colorHandler;
	public GroupingHandler groupingHandler;
	public SelectionBox selectionBox;
	public FormController controller;

	public boolean multiFigures=false;
	
	/**
	 * Sorts a section after any section whose size fits inside its own, so after sorting
	 * candidates.get(0) is the smallest containing section. It never returns 0.
	 */
	private Comparator<AbstractDesignerFigure> comparator=new Comparator<AbstractDesignerFigure>() {
		@Override
		public int compare(AbstractDesignerFigure f1, AbstractDesignerFigure f2) {
			return f1.bounds.getSize().contains(f2.bounds.getSize()) ? 1 : -1;
		}
	};
	private AbstractDesignerFigure enteredWidget;
	private IDropTarget propertyDropTarget=new PropertyDropTarget(this);

	public FormDesignerContentPane(ReportDesignerPane pane) {
		super(true);
		
		// list defines z-order (first will be added at the bottom)
		figurePriority.add(SectionDesignerFigure.class);
		figurePriority.add(GroupDesignerFigure.class);
		figurePriority.add(GridDesignerFigure.class);
		
		figurePriority.add(RectangleDesignerFigure.class);
		figurePriority.add(ImageDesignerFigure.class);
		figurePriority.add(SeparatorDesignerFigure.class);
		figurePriority.add(LabelDesignerFigure.class);
		figurePriority.add(RuledLabelDesignerFigure.class);
		figurePriority.add(TextDesignerFigure.class);

		this.pane=pane;
		this.selectionHandler=new SelectionHandler(this);
		this.groupingHandler=new GroupingHandler(this);
		this.colorHandler=new GridColorHandler(this);
		// Registered here and removed again in dispose.
		CommandDistributor.addHandler(colorHandler);
		createContent();
	}

	/**
	 * @param controller the controller to set
	 */
	public void setController(FormController controller) {
		this.controller=controller;
		// Listeners are hooked only once a controller exists. getRootFacade,
		// checkForAnimatedRefresh and updateContainingSection all need the controller.
		hookListeners();
	}
	
	private RootSectionFacade getRootFacade() {
		return controller.rootFacade;
	}
	
	public PropertyBox getPropertyBox() {
		return pane.propertyBox;
	}
	
	public boolean checkForAnimatedRefresh() {
		return controller.animatedMove;
	}
	
	@Override
	public void dispose() {
		CommandDistributor.removeHandler(colorHandler);
		colorHandler.dispose();
		super.dispose();
	}
	
	/**
	 * Creates the content of the pane.
	 */
	
	private void createContent() {
		// The background is the first child; addFigure always inserts designer figures after it.
		add(background=new GradientFigure(DISPLAYPANE_BG_START_COLOR, DISPLAYPANE_BG_END_COLOR, true));
	}
	
	/**
	 * Resizes background gradient figure.
	 */
	
	@Override
	protected void layout() {
		// Only the background follows the pane size; designer figures keep their own bounds.
		background.setSize(bounds.getSize());
	}
	
	/**
	 * Permits access to the list of designer widgets, all of them.
	 * 
	 * @return	list of all {@code AbstractDesignerFigure} instances
	 */
	
	public List<AbstractDesignerFigure> getWidgets() {
		return getWidgets(null);
	}
	
	/**
	 * Permits access to the list of designer widgets, filtered by figure class (e.g. in order to get groups).
	 * 
	 * @param figureClass	figure class to filter the result (can be null).
	 * @return	list of all {@code AbstractDesignerFigure} instances, filtered by figure class if given 
	 */
	
	public List<AbstractDesignerFigure> getWidgets(Class<?> figureClass) {
		List<AbstractDesignerFigure> figures=new ArrayList<>();
		for (Figure child:children) {
			// With no class, only designer figures are returned, so the background and selection
			// box are left out. With a class, subtypes match too, and the cast requires the class
			// to be a designer figure type.
			if (child!=null && (figureClass==null && child instanceof AbstractDesignerFigure || figureClass!=null && figureClass.isAssignableFrom(child.getClass()))) {
				figures.add((AbstractDesignerFigure) child);
			}
		}
		return figures;
	}
	
	/**
	 * Returns the designer figure with the given element facade.
	 * 
	 * @param	facade	facade to look for
	 * @return	the figure with the facade or null if not found
	 */
	
	public AbstractDesignerFigure getWidget(WidgetFacade facade) {
		if (facade!=null) {
			for (Figure child:children) {
				// Matches the facade by identity, not equals.
				if (child!=null && child instanceof AbstractDesignerFigure && ((AbstractDesignerFigure) child).facade==facade) {
					return (AbstractDesignerFigure) child; 
				}
			}
		}
		return null;
	}
	
	/**
	 * Adds a {@code AbstractDesignerFigure} instance at the correct z-position to the pane.
	 * Resulting hierarchy will be the following:
	 * <ul>
	 * <li>Background (first)</li>
	 * <li>Sections</li>
	 * <li>All other widgets</li>
	 * </ul>
	 * 
	 * @param figure	the figure to be added
	 */
	
	public void addFigure(AbstractDesignerFigure figure) {
		// Set first so the figure's mouse listener and animated refresh work from now on.
		figure.pane=this;
		// Example with ranks Section 0 and Label 6, Text 8, and children [background, Section,
		// Text]. Adding a Label gives pos=1 from the Section, then 2, so the Label goes in before
		// the Text.
		int index=figurePriority.indexOf(figure.getClass());
		int pos=-1;
		for (AbstractDesignerFigure member:getWidgets(null)) {
			int mIndex=figurePriority.indexOf(member.getClass());
			if (mIndex<=index) {
				pos=Math.max(pos,children.indexOf(member));
			}
		}
		// insert behind the topmost figure of same or lower priority
		int fPos=children.indexOf(figure);
		// Steps past the topmost figure of same or lower rank unless the figure itself is already
		// a child at or before that index.
		if (pos>-1 && (fPos<0 || fPos>pos)) {
			pos++;
		}
		
		// ensure that background is first
		int tIndex=children.indexOf(background);
		// With no lower-ranked figure pos stays -1, so the figure lands directly above the
		// background.
		if (pos<=tIndex) {
			pos=tIndex+1;
		}
		if (pos>=children.size()) {
			add(figure);
		} else {
			add(pos,figure);
		}
	}
	
	/**
	 * Checks the containing section, if any. First all sections are gathered that contain the moved
	 * figure (general border condition). These are then sorted according to their surface. Then the
	 * smallest one is chosen. If none is found, the figure is added to the root section.
	 * 
	 * @param figure	the moved figure
	 * @param resizing	if {@code true} the figure has been resized otherwise it was moved
	 * @return	true if table cell was reached (grid), otherwise false
	 */
	
	public boolean figureMoved(AbstractDesignerFigure figure, boolean resizing) {
		// The section is updated before the grid. The grid result tells registerMove whether a
		// cell has taken over the figure's position.
		updateContainingSection(figure);
		return updateContainingGrid(figure,resizing);
	}
	
	public void updateContainingSection(AbstractDesignerFigure figure) {
		if (figure==null) {
			return;
		}
		// A group is not put into a section itself; each contained figure is, recursively.
		if (figure instanceof GroupDesignerFigure) {
			for (AbstractDesignerFigure fig:((GroupDesignerFigure)figure).getContainedFigures()) {
				updateContainingSection(fig);
			}
			return;
		}
		List<AbstractDesignerFigure> candidates=new ArrayList<>();
		for (AbstractDesignerFigure section:getWidgets(SectionDesignerFigure.class)) {
			// Only full containment counts; a figure partly overlapping a section goes to the root
			// section.
			if (section!=figure && section.bounds.contains(figure.bounds)) {
				candidates.add(section);
			}
 		}
		if (!candidates.isEmpty()) {
			Collections.sort(candidates,comparator);
			((SectionFacade) ((SectionDesignerFigure) candidates.get(0)).getElement()).addWidget(figure.facade);
		} else {
			controller.rootFacade.addWidget(figure.facade);
		}
	}
	
	/**
	 * Asks all grids if dropped figure (or any of its descendants) is moved over a grid. If that is
	 * the case a corresponding cell is invoked for altered docking state.
	 * <p>
	 * Note: we search for all grids whether dropped figure is contained. This is to remove any previously 
	 * docked cells from sibling grids. 
	 * 
	 * @param figure	the figure that has been dropped to some position, possibly in some grid 
	 * @param resizing if {@code true} the figure has been resized otherwise it was moved
	 * @return {@code true} when a grid was found or already associated figure's cell was determined, otherwise {@code false}
	 */

	public boolean updateContainingGrid(AbstractDesignerFigure figure, boolean resizing) {
		GridDesignerFigure grid=null;
		// The last grid in child order containing the figure's center wins. When resizing, a
		// figure already in a cell falls back to that cell's grid, but a later candidate can still
		// replace it.
		for (AbstractDesignerFigure candidate:getWidgets(GridDesignerFigure.class)) {
			if (candidate!=figure) {
				if (candidate.bounds.contains(figure.bounds.getCenter())) {
					grid=(GridDesignerFigure)candidate;
				} else if (grid==null && resizing && figure.cell!=null) {
					// resizing and cell is prior determined
					grid=figure.cell.grid;
				}
			}
		}
		if (grid!=null) {
			return grid.handleWidgetDropped(figure,resizing);
		} else if (figure.cell!=null) {
			return figure.cell.undockWidget();
		}
		return false;
	}
	
	/**
	 * Informs the figure over which another figure is dragged currently (if any).
	 * To do so, all figures are checked whether their bounds contain the
	 * center of the other. Then the widget entering is notified, and the
	 * previously entered one is notified about the exit.
	 * 
	 * @param figure	figure that is dragged over some other
	 */
	
	public void draggingOverWidgets(AbstractDesignerFigure figure) {
		// Only the dragged figure's center counts. Children are scanned from bottom to top and the
		// first hit wins. enterWidget is called on every drag step over that widget, not only on
		// entry.
		Point loc=figure.bounds.getCenter();
		AbstractDesignerFigure newWidget=null;
		for (AbstractDesignerFigure widget:getWidgets()) {
			if (widget.bounds.contains(loc) && figure!=widget) {
				widget.enterWidget(figure);
				newWidget=widget;
				break;
			}
		}
		// The previous widget gets exitWidget whenever the target changes, including to no widget.
		if (newWidget==null && enteredWidget!=null || enteredWidget!=newWidget) {
			if (enteredWidget!=null) {
				enteredWidget.exitWidget();
			}
			enteredWidget=newWidget;
		}
	}
	
	/**
	 * Refreshes the figures order and contents. Should be called before adding
	 * the pane to the editor.
	 */
	
	public synchronized void refreshFigures() {
		Dimension size = controller.getPageSize();
		// An empty page size leaves the pane size unchanged.
		if (!size.isEmpty()) {
			setSize(size);
		}
		// Z-order comes from figurePriority inside addFigure, not from the order of these calls.
		refreshFiguresOfType(SectionDesignerFigure.class, SectionFacade.class);
		refreshFiguresOfType(RectangleDesignerFigure.class, RectangleFacade.class);
		refreshFiguresOfType(ImageDesignerFigure.class, ImageFacade.class);
		refreshFiguresOfType(SeparatorDesignerFigure.class, SeparatorFacade.class);
		refreshFiguresOfType(LabelDesignerFigure.class, LabelFacade.class);
		refreshFiguresOfType(RuledLabelDesignerFigure.class, RuledLabelFacade.class);
		refreshFiguresOfType(TextDesignerFigure.class, TextFacade.class);
		refreshFiguresOfType(GroupDesignerFigure.class, GroupingFacade.class);
		refreshFiguresOfType(GridDesignerFigure.class, GridFacade.class);

		// Runs after all types are refreshed so the selection markers match the final figure set.
		selectionHandler.adaptMarkerFramesAndNotify();
	}

	/**
	 * Refreshes a specific type of designer figures. 
	 * 
	 * @param figureClass	type of designer figures to be refreshed (e.g. {@code ImageDesignerFigure.class}) 
	 * @param facadeClass	corresponding type of element facades (e.g. {@code ImageFacade.class})
	 */
	
	private void refreshFiguresOfType(final Class<?> figureClass, Class<? extends WidgetFacade> facadeClass ) {
		List<AbstractDesignerFigure> figures=getWidgets(figureClass);
		ListRefreshHelper<WidgetFacade, AbstractDesignerFigure> figureRefresher=new ListRefreshHelper<WidgetFacade, AbstractDesignerFigure>() {

			@Override
			public AbstractDesignerFigure createNewFacade(WidgetFacade facade) {
				AbstractDesignerFigure figure = null;
				try {
					// Each figure class must have its public constructor that takes the facade as
					// the first one listed. On failure the trace is printed and null is returned.
					figure = (AbstractDesignerFigure) figureClass.getConstructors()[0].newInstance(facade);
					addFigure(figure);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return figure;
			}

			@Override
			protected void notifyRemoved(AbstractDesignerFigure figure) {
				figure.removeFromParent();
			}

		};
		// Figures for new facades come from createNewFacade; figures left without a facade go
		// through notifyRemoved.
		figureRefresher.refresh(getRootFacade().getAllFacades(facadeClass,false),figures);
	}
	
	/**
	 * Works in both directions, e.g. swap(2,5): after the steps the old child 5 is at 2 and the
	 * old child 2 is at 5.
	 */
	private void swap(int indexA, int indexB) {
		Figure a=children.get(indexA);
		Figure b=children.get(indexB);
		children.remove(a);
		children.add(indexB-(indexA<indexB?1:0),a);
		children.remove(b);
		children.add(indexA,b);
		repaint();
	}
	
	/**
	 * Places the figure at the first position among the designer figures (background).
	 * Does not go beyond the background figure.
	 * 
	 * @param figure	the figure to be placed in background position
	 */

	public void last(AbstractDesignerFigure figure) {
		// Index i is the bottom-most designer figure. Inserting there keeps the figure above the
		// background, and since the figure sits after i, removing it does not shift i.
		for (int i=0;i<children.size();++i) {
			if (children.get(i) instanceof AbstractDesignerFigure) {
				if (children.get(i).equals(figure)) {
					return;
				}
				children.remove(figure);
				children.add(i,figure);
				return;
			}
		}
	}
	
	/**
	 * Places the figure at the last position among the designer figures (foreground).
	 * 
	 * @param figure	the figure to be placed in foreground position
	 */
	
	public void first(AbstractDesignerFigure figure) {
		// If the figure sat below i, its removal shifts i past the end, so it is appended instead
		// of inserted.
		for (int i=children.size()-1;i>=0;--i) {
			if (children.get(i) instanceof AbstractDesignerFigure) {
				if (children.get(i).equals(figure)) {
					return;
				}
				children.remove(figure);
				if (i>=children.size()) {
					children.add(figure);
				} else {
					children.add(i,figure);
				}
				return;
			}
		}
	}
	
	/**
	 * Goes behind one step.
	 * @param	figure	the figure to be moved behind one step
	 */
	
	public void back(AbstractDesignerFigure figure) {
		// Only designer figures are swap partners, so the figure never passes below the
		// background.
		for (int i=figure.indexOf()-1;i>=0;--i) {
			if (children.get(i) instanceof AbstractDesignerFigure) {
				swap(figure.indexOf(),i);
				return;
			}
		}
	}
	
	/**
	 * Goes in front 1 step. 
	 * 
	 * @param figure	the figure to be moved
	 */
	
	public void fore(AbstractDesignerFigure figure) {
		for (int i=figure.indexOf()+1;i<children.size();++i) {
			if (children.get(i) instanceof AbstractDesignerFigure) {
				swap(figure.indexOf(),i);
				return;
			}
		}
	}
	
	///////// mouse handling /////////
	
	@Override
	protected boolean doMousePressed(MouseEvent me) {
		// A plain click on the empty pane clears the selection; Ctrl or Shift keep it. The event
		// is consumed either way.
		if (!me.ctrl && !me.shift) {
			selectionHandler.clearSelection(true);
		}
		me.consume();
		return true;
	}
	
	@Override
	protected void doMouseReleased(MouseEvent me) {
		if (selectionBox!=null) {
			// The rubber-band box selects the widgets it covers, adding to the selection with Ctrl
			// or Shift, and is removed afterwards.
			selectionHandler.selectWidgets(selectionBox.bounds,me.ctrl || me.shift);
			remove(selectionBox);
			selectionBox=null;
		}
	}
	
	@Override
	protected void doSelectionByMouseDrag(MouseEvent me) {
		Point p=me.getLocation();
		translateFromParent(p);	// must be relative to the viewports pane
		if (selectionBox==null) {
			add(selectionBox=new SelectionBox(p));
		} else {
			selectionBox.adaptSize(p);
		}
	}
	
	@Override
	protected void doSetScale(float newScale) {
		pane.view.setScale(newScale);
	}
	
	///////// dnd ////////////

	@Override
	public IDropTarget getDropTarget(Point pt, ActivityContext ctx) {
		// The same drop target is returned whatever the point and context.
		return propertyDropTarget;
	}
}
