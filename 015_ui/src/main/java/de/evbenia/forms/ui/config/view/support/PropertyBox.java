/*
 * Shows and edits the properties of the widgets selected in the form designer, as a popup figure
 * that slides open. The constructor registers a listener on the pane's selection handler. Each
 * selection change then works out which properties and values the selected widgets share, and
 * either rebuilds the item area or only rewrites its text fields. Moves and resizes made elsewhere
 * are pushed back in through selectedFigurePropertiesChanged and selectedFigurePropertyChanged.
 * Layout stacks two gradient halves behind the item area, and the box is never shorter than
 * MIN_HEIGHT.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.FigureBar;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.figures.popups.ExpandingPopupFigure;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.control.SelectionHandler;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

public class PropertyBox extends ExpandingPopupFigure {
	
	/**
	 * Lower bound on the height in both layout and getPreferredSize, so a nearly empty item area
	 * still gives the two gradients room.
	 */
	private static final int MIN_HEIGHT = 70;
	
	/** Main content pane. */
	private final FormDesignerContentPane pane;
	
	/** List of all AbstractDesignerFigures, to get / change properties. */
	private List<AbstractDesignerFigure> aDFigures = new ArrayList<AbstractDesignerFigure>();
	
	/**
	 * The upper and lower gradient backgrounds, each sized in layout to half of the item area's
	 * height.
	 */
	private GradientFigure top, bot;
	
	private PropertyFigureBar itemArea;
	/**
	 * Saves the path of the file created with the font chooser.
	 */
	protected String fileName;

	public PropertyBox(FormDesignerContentPane pane) {
		this.pane = pane;
		getResizeTracker().moveOnly = true;
		// Registers the selection listener, so pane.selectionHandler must already exist when the
		// box is constructed.
		hookListeners2();
	}

	protected void createContent() {
		opaque = true;
		top = new GradientFigure(new RGB(129, 136, 61), new RGB(227, 239, 123), true);
		bot = new GradientFigure(new RGB(227, 239, 123), new RGB(227, 232, 179), true);
		add(top);
		add(bot);
		// The box starts with the default figure bar, the same content an empty selection brings
		// back.
		createNewItemArea(new PropertyBoxContent(pane).createDefaultFigureBar());
	}
	
	public void open() {
		// Opening an already showing box does nothing, so the animation is not restarted.
		if (isShowing())
			return;
		
		Dimension size = getPreferredSize();
		Point loc = bounds.getLocation();
		Rectangle startBnds = null, endBnds = null;
		// A box still at the origin has never been placed, so it grows out of a zero-size
		// rectangle at the bottom-right of the pane's parent, in root coordinates. For a size of
		// 200x70 the end rectangle is (-200,-70,200,70). Otherwise it grows upward from a
		// zero-height strip at its current location.
		if (loc.equals(new Point())) {
			startBnds = new Rectangle(pane.parent.bounds.getBottomRight(), new Dimension());
			pane.parent.translateToRoot(startBnds);
			endBnds = new Rectangle(new Point().translate(size.getNegated()), size);			
		} else {
			startBnds = new Rectangle(loc, new Dimension(size.width, 0));
			endBnds = new Rectangle(0, -size.height, size);			
		}
		addToRoot(pane);
		openPopup(null, startBnds, endBnds);
	}
	
	@Override
	public void fullyExpanded() {
		super.fullyExpanded();
		// If the expansion ended with zero width, the bounds are shifted by the negated x of the
		// animation's end rectangle.
		if (bounds.width == 0)
			setBounds(bounds.getTranslated(-animation.endBnds.x, 0));
	}
	
	protected void layout() {		
		// For example, an item area of 180x50 is raised to 180x70; each gradient becomes 180x35,
		// and the lower one starts at y=35 below the upper one.
		Dimension iSize = itemArea.getPreferredSize();
		iSize.height = Math.max(MIN_HEIGHT, iSize.height);
		Dimension gSize = new Dimension(iSize.width, iSize.height / 2);
		top.setSize(gSize);
		bot.setBounds(top.bounds.getBottomLeft(), gSize);
		itemArea.setSize(iSize);
	}
	
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension iSize = itemArea.getPreferredSize();
		iSize.height = Math.max(MIN_HEIGHT, iSize.height);
		return iSize;
	}

	private void createNewItemArea(List<FigureBar> fB) {			
		// The first call creates and adds the bar with 5 pixel margins and spacing; later calls
		// only swap its figure bars. Both paths end in resize.
		if (itemArea == null) {
			itemArea = new PropertyFigureBar(fB);
			itemArea.margins = new Insets(5);
			itemArea.spacing = 5;
			itemArea.compress = false;
			add(itemArea);
		} else {
			itemArea.setFigureBars(fB);
		}
		resize();
	}
	
	@Override
	protected void resize() {
		// While the box is at the origin, sizing is left to the superclass.
		if (bounds.isAtOrigin()) {
			super.resize();
		} else {
			Dimension size = getPreferredSize();					
			if (!bounds.getSize().equals(size)) {
				// While showing, the bottom edge stays fixed: growing from 70 to 100 high moves
				// the top up by 30. The animation's end bounds are updated to match, so a later
				// animation targets the new size.
				Point loc = isShowing() ? bounds.getBottomLeft().translate(0, -size.height) : bounds.getLocation(); 
				Rectangle bnds = new Rectangle(loc, size);
				if (isShowing())
					animation.endBnds = new Rectangle(0, -size.height, size.width, size.height);
				invalidateTree();
				// The new bounds are fitted into the pane before they are applied.
				fitIntoPane(bnds);
				setBounds(bnds);
				revalidate();
			}
		}
	}
	
	/**
	 * <h1>pixelToCm(int pixel)</h1>
	 * 
	 * <p>
	 * <b>Beschreibung: </b> converts pixels to cm.
	 * </p>
	 * 
	 * @param pixel - number of pixel to get into cm
	 * 
	 * @return cm conform to pixel
	 */	
	public double pixelToCm (int pixel) {
		// Divides by the screen's dots per inch and scales by 2.54 cm per inch; at 96 dpi, 96
		// pixels give 2.54 cm.
		double answer = pixel *2.54 / Toolkit.getDefaultToolkit().getScreenResolution();
		return answer;
	}
	
	/**
	 * <h1>pixelToCm(String pixel)</h1>
	 * 
	 * <p>
	 * <b>Beschreibung: </b> converts pixels to cm.
	 * Gets the values as strings
	 * </p>
	 * 
	 * @param pixel - number of pixel to get into cm
	 * 
	 * @return cm conform to pixel
	 */
	public double pixelToCm(String pixel){
		// Integer.valueOf throws NumberFormatException for text that is not an integer.
		return pixelToCm(Integer.valueOf(pixel).intValue());
	}

	public void boundsChanged(Rectangle bounds) {
		locationChanged(bounds.getLocation());
		sizeChanged(bounds.getSize());
	}
	
	public void locationChanged(Point location) {
				
		selectedFigurePropertyChanged("X", location.x + "");
		selectedFigurePropertyChanged("Y", location.y + "");
	}
	
	public void sizeChanged(Dimension size) {
		
		
		selectedFigurePropertyChanged("Breite", size.width + "");
		selectedFigurePropertyChanged("Höhe", size.height + "");
	}
	
	/**
	 * Names and values are paired by index, so values needs at least as many entries as
	 * properties.
	 */
	public void selectedFigurePropertiesChanged(String[] properties, String[] values) {

		int length = properties.length;
		for (int i = 0; i < properties.length; i++) {
			selectedFigurePropertyChanged(properties[i], values[i]);
		}
	}
	
	public void selectedFigurePropertyChanged(String property, String value) {

		itemArea.setTextField(property, value);
	}

	/**
	 * Calculates all similiar properties of those selected. Important here is, to check, 
	 * if the properties are really the same, because a radiobutton an a text_line_entry both
	 * have a position on the window.
	 *
	 * @return List <String> of similiar properties
	 */
	private List<String> getSimiliarProperties () {
		// Begins with the four base properties. Each further property of the first figure is added
		// only when the inner loop reaches the last figure without a miss. Any figure that has
		// just four properties ends the search with the base list. For example, if A has Text and
		// Vertical and B only has Text, only Text is added.
		List<String> simProps = baseProperties();
		if (!aDFigures.isEmpty()) {
			AbstractDesignerFigure as = aDFigures.get(0);
			int is = as.getAmountProperties();

			/* The first four properties are the base properties every object has,
			 * so only the object specific ones are compared here */
			for (int i = 4; i < is; i++) {
				for (int j = 0; j < aDFigures.size(); j++) {
					if (aDFigures.get(j).getAmountProperties() == 4){
						return simProps;
					}
					if (aDFigures.get(j).hasProperty(as.getPropertyList()[i])) {
						if(j == aDFigures.size() -1){
							simProps.add(as.getPropertyList()[i]);
						}
					}else{
						break;
					}
				}
			}
			return simProps;
		}
		return simProps;		
	}
		
	/**
	 * returns the same values of the list sL for all AbstractDesignerFigures in the list aDFigures.
	 *
	 * @return list os string of the same properties.
	 */
	private String[] getSimiliarPropertyValues(List<String> sL) {
		// The first figure's values seed the array, and every value that differs or is null
		// becomes an empty string, so mixed values show blank. With no figures the array holds
		// only nulls.
		String[] similiarValues = new String[sL.size()];
		if (!aDFigures.isEmpty()) {
			for (int i = 0; i < sL.size(); i++) {
				similiarValues[i] = aDFigures.get(0).getPropertyString(sL.get(i));
			}
			
			for (AbstractDesignerFigure a : aDFigures) {
				for (int i = 0; i < similiarValues.length; i++) {
					if (similiarValues[i] != null && similiarValues[i].equals(a.getPropertyString(sL.get(i)))) {
						continue;
					} else {
						similiarValues[i] = "";
					}
				}
			}
			return similiarValues;
		}
		return similiarValues;
	}
	
	/**
	 * Returns not objectdependent properties.
	 */
	private List<String> baseProperties () {
		List<String> simProps = new ArrayList<String>();		
		simProps.add("X");
		simProps.add("Y");
		simProps.add("W");
		simProps.add("H");
		return simProps;
	}
	
	private void selectedFiguresChanged(List<MarkerFrame> selected) {
		boolean repaintPropertyBox = true;
		boolean repaintContent = true;
		List<FigureBar> figureBar = new ArrayList<FigureBar>();
		List<String> newSimiliarProperties = new ArrayList<String>();
		String[] newSimiliarValues = null;
		// An empty selection brings back the default content and forgets the remembered figures.
		if(selected.isEmpty()) {
			createNewItemArea(new PropertyBoxContent(pane).createDefaultFigureBar());
			aDFigures = new ArrayList<AbstractDesignerFigure>();
			return;
		}			
		
		// This comparing path runs when exactly one figure was remembered or several are now
		// selected. Otherwise the single new widget gets its full property list.
		if (aDFigures.size() == 1 || selected.size() > 1) {
			List<String> oldSimiliarProperties = getSimiliarProperties();
			String[] oldSimiliarValues = getSimiliarPropertyValues(oldSimiliarProperties);
			
			// Nothing is rebuilt or refilled unless a new shared property appears or a shared
			// value changes.
			repaintPropertyBox = false;
			repaintContent = false;
			
			aDFigures = new ArrayList<AbstractDesignerFigure>();
			for (MarkerFrame h : selected)
				aDFigures.add(h.widget);

			newSimiliarProperties = getSimiliarProperties();
			for (String s : newSimiliarProperties) {
				if (!oldSimiliarProperties.contains(s)) {
					repaintPropertyBox = true;
					break;
				}
			}

			// With no new properties the bar is kept; fields for properties that dropped out are
			// removed, and Locked ratio and Vertical are check boxes rather than text fields.
			if (repaintPropertyBox == false) {
				for (String s : oldSimiliarProperties) {
					if (!newSimiliarProperties.contains(s)) {
						if (s.equals("Locked ratio") || s.equals("Vertical"))
							itemArea.deleteCheckBox(s);
						else
							itemArea.deleteTextField(s);											
					}
				}
			}
						
			newSimiliarValues = getSimiliarPropertyValues(newSimiliarProperties);
			
			String[] similiarProps = new String[newSimiliarProperties.size()];
			for (int i = 0; i < newSimiliarProperties.size(); i++) {
				similiarProps[i] = newSimiliarProperties.get(i);
			}
			
			if (repaintPropertyBox == true) {
				figureBar = new PropertyBoxContent(pane).createFigureBar(similiarProps, newSimiliarValues);
			} else {
				for (int i = 0; i < newSimiliarValues.length; i++) {
					// indexOf finds every new property here, because without a rebuild each one
					// was already in the old list.
					if (!newSimiliarValues[i].equals(oldSimiliarValues[oldSimiliarProperties.indexOf(newSimiliarProperties.get(i))])) {
						repaintContent = true;
					}
				}
			}
		} else {
			// Clears old AbstractDesignerFigure and inserts the new one.
			aDFigures = new ArrayList<AbstractDesignerFigure>();
			aDFigures.add(selected.get(0).widget);

			AbstractDesignerFigure selectedFigure = selected.get(0).widget;
			figureBar = new PropertyBoxContent(pane).createFigureBar(selectedFigure.getPropertyList(), selectedFigure.getAllPropertyStrings());
		}
		
		// A rebuild replaces the whole bar; otherwise only changed values are written into the
		// existing fields. The box is resized in both cases.
		if (repaintPropertyBox) {
			createNewItemArea(figureBar);
		} else if (repaintContent && newSimiliarProperties.size() != 0 && newSimiliarValues != null
				&& newSimiliarValues.length != 0) {
			for (int i = 0; i < newSimiliarProperties.size(); i++) {
				itemArea.setTextField(newSimiliarProperties.get(i), newSimiliarValues[i]);
			}
		}
		resize();
		
	}
		
	/**
	 * Adds the SelectionChangedListener to the PropertyBox, which 
	 * updates the box when the selection changes.
	 */
	private void hookListeners2() {
		pane.selectionHandler.addSelectionChangedListener(new SelectionHandler.ISelectionChangedListener() {
			@Override
			public void selectionChanged(List<MarkerFrame> selected) {
				selectedFiguresChanged(selected);
			}
		});
	}
	
}
