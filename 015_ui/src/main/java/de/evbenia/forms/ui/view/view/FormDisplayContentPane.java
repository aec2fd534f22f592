package de.evbenia.forms.ui.view.view;

import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.viewport.TouchSlideFigure;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.facades.ImageFacade;
import de.evbenia.forms.ui.config.facades.LabelFacade;
import de.evbenia.forms.ui.config.facades.RectangleFacade;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.SeparatorFacade;
import de.evbenia.forms.ui.config.facades.TextFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.view.control.FormSection;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Figure container that holds all figures that interpret the graphical layout components
 * of a form.
 */
public class FormDisplayContentPane extends TouchSlideFigure implements IImageNames {

	/**
	 * Stacking rank used by addFigure: figures of a later class go above earlier ones.
	 * GridDisplayFigure is not listed, so its rank is -1.
	 */
	private static List<Class<? extends AbstractDisplayFigure>> figurePriority;
	static {
		figurePriority = new ArrayList<>();
		figurePriority.add(SectionDisplayFigure.class);
		figurePriority.add(RectangleDisplayFigure.class);
		figurePriority.add(ImageDisplayFigure.class);
		figurePriority.add(SeparatorDisplayFigure.class);
		figurePriority.add(LabelDisplayFigure.class);
		figurePriority.add(RuledLabelDisplayFigure.class);
		figurePriority.add(TextDisplayFigure.class);
	}
	
	/**
	 * Empty figure used as a placeholder.
	 */
	public class PlaceHolderFigure extends Figure { }
	
	/**
	 * The owning pane.
	 */
	private final ReportDisplayPane pane;
	
	/**
	 * The pane's background.
	 */
	public Figure background;
	
	/**
	 * Internal helper for forms.
	 */
	public boolean done;
	
	/**
	 * The controller around <code>config</code>.
	 */
	public FormController controller;
	
	/**
	 * Holds the widget facades captured by a {@link GridFacade}, keyed by widget id.
	 * At refresh time, the {@link GridDisplayFigure} can visualize the contained figures without
	 * adding them in the refresh loop of the config model (from which they are removed).
	 */
	public final Map<Integer, WidgetFacade> captured;
	
	private volatile boolean refreshing;

	/**
	 * Creates the pane for the content.
	 */
	public FormDisplayContentPane(ReportDisplayPane pane) {
		super(true);
		
		captured = new HashMap<>();
		this.pane = pane;
		createContent();
	}
	
	/**
	 * Sets the controller and hooks the listeners.
	 */
	public void setController(FormController controller) {
		this.controller = controller;
		hookListeners();
	}
	
	/**
	 * Creates the content of the pane. At first this consists of the background
	 * gradient.
	 */
	private void createContent() {

		// create the background for modern appearance		
		add(background = new GradientFigure(
			DISPLAYPANE_BG_START_COLOR, 
			DISPLAYPANE_BG_END_COLOR, 
			true));
	}
	
	protected void layout() {
		background.setSize(bounds.getSize());
	}
	
	/**
	 * Inserts after the last sibling whose rank is equal or lower, so figures of one class keep
	 * their insertion order. With children [background, Rectangle, Label], adding an Image (rank
	 * 2) lands at index 2, between them. A figure of rank -1 follows only other unlisted figures.
	 */
	private void addFigure(Figure parent, AbstractDisplayFigure figure) {
		int index = figurePriority.indexOf(figure.getClass());
		int pos = -1; 
		for (Figure child : parent.children) {
			if (child instanceof AbstractDisplayFigure) {
				AbstractDisplayFigure member = (AbstractDisplayFigure)child;
				int mIndex = figurePriority.indexOf(member.getClass());
				if (mIndex <= index) {
					pos = Math.max(pos, parent.children.indexOf(member));
				}
			}
		}
		if (pos > -1) {
			pos++;
		}
		
		int tIndex = parent.children.indexOf(background);
		// The background always stays lowest. This also turns pos -1 into 0 when the parent has no
		// background.
		if (pos <= tIndex) {
			pos = tIndex + 1;
		}
		
		parent.add(pos, figure);
	}
	
	/**
	 * Brush up all figures from the element package. Figures are created en bloc. 
	 */
	public void refresh() {		
		// A refresh requested while one is running returns at once. The finally block always
		// repaints and clears the flag, even after an exception.
		synchronized (this) {
			if (refreshing) { return; }
			refreshing = true;
		}
		
		try {

			FormSection data = pane.mgr.getCurrentRootSection();
			// Falls back to the special page when no root section is current.
			if (data == null) {
				data = pane.mgr.getSpecialPage();
			}

			Dimension size = controller.getPageSize();		
			// An empty page size keeps the current size.
			if (!size.isEmpty()) {
				setSize(size);
			}
			
			// Captured ids are collected before the section walk. refreshFiguresOfType then stores
			// each facade here and leaves it out of its normal figures, so the grid can show it.
			// An id whose facade is never visible stays mapped to null.
			captured.clear();
			List<WidgetFacade> grids = controller.rootFacade.getVisibleFacades(GridFacade.class);
			for (WidgetFacade grid : grids) {
				for (Integer id : ((GridFacade)grid).getCapturedWidgets()) {
					captured.put(id, null);
				}
			}
			
			refreshSection(this, controller.rootFacade, data);
			
		} finally {
			
			revalidateAndPaint();
			refreshing = false;
		}
	}
	
	/**
	 * Widgets are refreshed before sub-sections, because refreshSections then shifts or stretches
	 * the widgets already present by the height the sections grew.
	 */
	private void refreshSection(Figure section, SectionFacade facade, FormSection data) {

		refreshFiguresOfType(section, facade, data, RectangleDisplayFigure.class, RectangleFacade.class);
		refreshFiguresOfType(section, facade, data, ImageDisplayFigure.class, ImageFacade.class);
		refreshFiguresOfType(section, facade, data, SeparatorDisplayFigure.class, SeparatorFacade.class);
		refreshFiguresOfType(section, facade, data, LabelDisplayFigure.class, LabelFacade.class);
		refreshFiguresOfType(section, facade, data, RuledLabelDisplayFigure.class, RuledLabelFacade.class);
		refreshFiguresOfType(section, facade, data, TextDisplayFigure.class, TextFacade.class);
		refreshFiguresOfType(section, facade, data, GridDisplayFigure.class, GridFacade.class);
		
		refreshSections(section, facade, data);
		
		done = false;
	}
	
	/**
	 * Factory method to create an instance of a possible {@link AbstractDisplayFigure} for
	 * a widget facade. The method is used internally but may be overridden e.g. to implement
	 * custom figures. In this case the overriding method should first check if it can create
	 * the requested instance, and otherwise forward the call by calling
	 * 
	 * <code>super.getInstance(.)</code>
	 * 
	 * The result can be <code>null</code> which indicates that no figure is known for the
	 * facade type.
	 * 
	 * @param facade the facade to create a figure for
	 * @return the new instance if availble
	 * @throws InstantiationException if instance could not be created
	 * @throws IllegalAccessException likewise
	 * @throws InvocationTargetException likewise
	 */
	public AbstractDisplayFigure getInstance(WidgetFacade facade) 
		throws InstantiationException, IllegalAccessException, InvocationTargetException {
			
		// The first matching instanceof wins. Any other facade, including a SectionFacade, gives
		// null.
		Class<?> clazz = 
			facade instanceof RectangleFacade ?
				RectangleDisplayFigure.class :
				facade instanceof ImageFacade ?
					ImageDisplayFigure.class :
					facade instanceof SeparatorFacade ?
						SeparatorDisplayFigure.class :
						facade instanceof LabelFacade ?
							LabelDisplayFigure.class :
							facade instanceof RuledLabelFacade ?
								RuledLabelDisplayFigure.class :
								facade instanceof TextFacade ?
									TextDisplayFigure.class :
									facade instanceof GridFacade ?
										GridDisplayFigure.class :
										null;
		
		// Relies on the first public constructor of the figure class taking the facade as its only
		// argument.
		return (AbstractDisplayFigure)
			(clazz != null ? clazz.getConstructors()[0].newInstance(facade) : null);
	}
	
	private void refreshFiguresOfType(final Figure section, SectionFacade facade, 
		final FormSection data, Class<?> figureClass, Class<? extends WidgetFacade> facadeClass) {
		
		final List<AbstractDisplayFigure> figures = new ArrayList<>();
		for (Figure child : section.children) {
			if (figureClass.isAssignableFrom(child.getClass())) {
				figures.add((AbstractDisplayFigure)child);
			}
		}
					
		ListRefreshHelper<WidgetFacade, AbstractDisplayFigure> figureRefresher = new ListRefreshHelper<WidgetFacade, AbstractDisplayFigure>() {
			
			@Override
			public AbstractDisplayFigure createNewFacade(WidgetFacade facade) {
				AbstractDisplayFigure figure = null;
				// Creation errors are printed and null is returned, so one bad widget does not
				// stop the refresh.
				try {
					figure = getInstance(facade);
					addFigure(section, figure);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				return figure;
			}

			@Override
			protected void notifyRemoved(AbstractDisplayFigure figure) {
				section.remove(figure);
			}
			
			@Override
			protected void notifyRefreshed(AbstractDisplayFigure child) {
				// Only rule-based figures, also those in a grid's cells, get field data; without data
				// they keep their current content.
				if (child instanceof IRuleBasedDisplayFigure && data != null) {
					IRuleBasedDisplayFigure figure = (IRuleBasedDisplayFigure)child;
					figure.setContent(data.getField(figure.getFacade()));
				} else if (child instanceof GridDisplayFigure && data != null) {
					((GridDisplayFigure)child).setContent(data);
				}
			}
		};
			
		List<WidgetFacade> facades = facade.getVisibleFacades(facadeClass);
		
		// extract captured facades
		Iterator<WidgetFacade> it = facades.iterator();
		// Captured facades are recorded for the grid and taken out of the list handed to the
		// helper.
		while (it.hasNext()) {
			WidgetFacade widget = it.next();
			if (captured.containsKey(widget.id)) {
				captured.put(widget.id, widget);
				it.remove(); // remove them out of normal widget behaviour
			}
		}
		
		figureRefresher.refreshWithSequence(facades, figures);
	}

	private void refreshSections(Figure parent, SectionFacade parentSection, 
		FormSection data) {
		
		final List<SectionDisplayFigure> figures = new ArrayList<>();
		for (Figure child : parent.children) {
			if (child instanceof SectionDisplayFigure) {
				figures.add((SectionDisplayFigure)child);
			} 
		}
					
		Map<SectionFacade, Integer> offsets = new HashMap<>();
		
		List<SectionFacade> sections = new ArrayList<>();
		for (WidgetFacade facade : parentSection.getVisibleFacades(SectionFacade.class)) {
			sections.add((SectionFacade)facade);
		}

		for (SectionFacade section : sections) {

			// determine max layout space available 
			int pWidth = parentSection.getSize().width;
			// Usable width is the parent width minus the section's x. Each visible facade lying
			// right of the section and overlapping it vertically also takes the space from its x
			// to the parent's right edge. For example, 600 - 50 - (600 - 400) = 350.
			int width = pWidth;
			
			Point loc = section.getRelBounds().getLocation();
			int startX = loc.x;
			width -= startX;
			for (WidgetFacade facade : parentSection.getAllVisibleFacadesOfThisSection()) {
				Rectangle fBnds = facade.getRelBounds();
				Rectangle sBnds = section.getRelBounds();
				if (fBnds.x > sBnds.right()) {
					int y1 = Math.max(sBnds.y, fBnds.y);
					int y2 = Math.min(sBnds.bottom(), fBnds.bottom());
					// Needs a strictly positive overlap; touching edges do not count.
					if (y2 - y1 > 0) {
						width -= pWidth - fBnds.x;
					}
				}
			}
			
			Dimension size = section.getSize();
			
			// get all data sections for this section
			int yOffset = 0;
			int remainingWidth = width;
			int lastHeight = 0;
			
			for (FormSection element : pane.mgr.getSections(data, section)) {
				SectionDisplayFigure client = null;
				// Reuses an existing figure for the same data element and takes it out of the list
				// so it is matched only once.
				for (Iterator<SectionDisplayFigure> it = figures.iterator(); it.hasNext(); ) {
					SectionDisplayFigure candidate = it.next();
					if (candidate != null && candidate.data.element.equals(element.element)) {
						it.remove();
						client = candidate;
						break;
					}
				}
				if (client == null) {
					client = new SectionDisplayFigure(element);
				}
				
				// Reset to the configured size; refreshSection may then grow the height before the
				// width is used below.
				client.setSize(size);
				
				// re-layout contents of the will-be-cloned group
				refreshSection(client, section, element);
				
				// wrapping sections generate layout management effort in here
				if (client.bounds.width > remainingWidth) {
					// A section that does not fit the remaining width wraps to a new row at
					// startX, below the tallest figure of the previous row. yOffset collects the
					// added height, and an enclosing section figure grows by that row's height.
					loc.x = startX;
					remainingWidth = width;
					loc.y += lastHeight;
					
					yOffset += client.bounds.height;
					if (parent instanceof SectionDisplayFigure) {
						parent.bounds.height += lastHeight;
					}
					lastHeight = 0;
				}
				
				client.setLocation(loc);

				loc.x += client.bounds.width;					
				remainingWidth -= client.bounds.width;
				lastHeight = Math.max(lastHeight, client.bounds.height);

				addFigure(parent, client);
			}
			// The extra height from wrapping, used by adjustLowerWidgets.
			offsets.put(section, yOffset);
		}
			
		for (SectionDisplayFigure client : figures) {
			parent.remove(client);
		}
		
		adjustLowerWidgets(parent, offsets);
	}
	
	private void adjustLowerWidgets(Figure parent, Map<SectionFacade, Integer> offsets) {
		Set<AbstractDisplayFigure> widgets = new HashSet<>();
		Set<SectionFacade> sections = new HashSet<>();
		for (Figure figure : parent.children) {
			if (figure instanceof AbstractDisplayFigure) {
				if (figure instanceof SectionDisplayFigure) {
					sections.add((SectionFacade)((AbstractDisplayFigure)figure).getElement());
				} else {
					widgets.add((AbstractDisplayFigure)figure);
				}
			}
		}

		// Without section figures nothing grew, so no widget changes.
		if (sections.isEmpty()) return;
		
		for (AbstractDisplayFigure widget : widgets) {
			int maxOffset = 0;
			boolean extendHeight = false;
			boolean moveY = false;
			Rectangle w = widget.bounds;
			for (SectionFacade section : sections) {
				Rectangle s = section.getRelBounds();
				
				// skip section completely on the left or the right side
				if (w.right() > s.x && w.x < s.right()) {
					if (w.y <= s.y && w.bottom() >= s.bottom()) {
						extendHeight = true;
						maxOffset = Math.max(maxOffset, offsets.get(section));
						
					} else if (w.y > s.bottom()) {
						moveY = true;
						maxOffset = Math.max(maxOffset, offsets.get(section));
					}
				}
			}
			if (extendHeight) {
				widget.setSize(widget.bounds.width, widget.bounds.height + maxOffset);
				
			} else if (moveY) {
				widget.setLocation(widget.bounds.x, widget.bounds.y + maxOffset);
			}
		}
	}
	
	protected boolean doMousePressed(MouseEvent me) {
		// Consumes every press so the pane takes focus and the event goes no further.
		requestFocus();
		me.consume();
		return true;
	}
	
	protected void doSetScale(float scale) {
		pane.view.setScale(scale);
	}
}
