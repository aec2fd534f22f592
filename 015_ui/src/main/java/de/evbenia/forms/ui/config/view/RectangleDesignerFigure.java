package de.evbenia.forms.ui.config.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.colors.control.ColorController;
import de.evbenia.core.ui.colors.view.ColorDialog;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.RectangleFacade;

/** 
 * This figure wrapper is responsible for facade's {@link RectangleFacade} GUI representation. 
 * Since rectangles are able to make use of gradients, this class acts as wrapper around {@link GradientFigure}. 
 */
public class RectangleDesignerFigure extends AbstractDesignerFigure implements IEditableFigure {

	/**
	 * internally used actual gradient figure containing configuration
	 */
	private GradientFigure gradientFigure = new GradientFigure();
	
	/**
	 * 
	 * Creates a new editor cell for given {@link RectangleFacade}, which contains information regarding ...
	 * ... the gradient regarding colors, direction and its boundaries.
	 */
	public RectangleDesignerFigure(RectangleFacade facade){
		super(facade); 
		
		add(gradientFigure); 

		// Initial colors and a 40 by 40 size apply until a facade refresh overrides them.
		gradientFigure.start=RECTANGLE_INITIAL_TOP_COLOR; 
		gradientFigure.end=RECTANGLE_INITIAL_BOTTOM_COLOR; 
		
		setSize(40, 40); 
	}
	
	@Override
	public AbstractDesignerFigure getCopy() {
		RectangleFacade copy = facade!=null ? (RectangleFacade) facade.getCopy() : new RectangleFacade(null, null);
		RectangleDesignerFigure figure = new RectangleDesignerFigure(copy);
		
		// A figure copied without a facade keeps the initial colors and size.
		if(facade!=null)
			figure.refreshFromFacade(copy); 
		
		return figure;
	}
	
	@Override
	public I18NKeys getDescription() {
		return I18NKeys.rectangleTooltip; 
	}

	/**
	 * Decides upon gradient's orientation.
	 * @return True if in vertical direction. 
	 */
	public boolean isVertical(){
		return gradientFigure.vertical;
	}
	
	@Override
	public RGB getColor() {
		return gradientFigure.end; 
	}

	@Override
	public void setColor(RGB rgb) {
		((RectangleFacade) facade).setColor(rgb, false); 
	}
	
	@Override
	public RGB getSecondColor() {
		return gradientFigure.start;
	}	
	
	@Override
	public void setSecondColor(RGB rgb) {
		((RectangleFacade) facade).setColor(rgb, true); 
	}	
	
	@Override
	public String[] getPropertyList() {
		return new String[] {"X", "Y", "W", "H", "Gradient color", "Base color", "Locked ratio", "Vertical"};
	}
	
	@Override
	public String getPropertyString(String ptype) {
		if (ptype.equals("Gradient color") && (gradientFigure.start != null)) return gradientFigure.start.getColorString();
		if (ptype.equals("Base color") && (gradientFigure.end != null)) return gradientFigure.end.getColorString();
		if (ptype.equals("Vertical")) return String.valueOf(gradientFigure.vertical);
		return super.getPropertyString(ptype);
	}
	
	@Override
	public void refresh(){
		refreshFromFacade((RectangleFacade) facade); 
		
		super.refresh(); 
	}
	
	private void refreshFromFacade(RectangleFacade facade){
		// Without a top color the start falls back to the bottom color, so the rectangle paints
		// one solid color.
		gradientFigure.start = facade.topColor != null ? facade.topColor : facade.bottomColor;
		gradientFigure.end = facade.bottomColor;
		// The facade stores horizontal, the figure vertical, so the flag is inverted.
		gradientFigure.vertical = !facade.horizontal;
	}
	
	public void layout(){
		// The gradient always fills the whole figure.
		gradientFigure.setSize(bounds.getSize());
	}
	
	@Override
	public void enableEdit(MouseEvent me) {
		Rectangle bnds = bounds.getCopy(); 
		
		// ... decide upon the part the user has clicked on ...
		boolean top = gradientFigure.vertical ? me.getLocation().y<=bnds.y+bnds.height/2 : me.getLocation().x<=bnds.x+bnds.width/2;
		
		handleColorChange(top); 
	}
	
	@Override
	public void handleColorChange(final boolean top) {
		
		// The listener is registered before the dialog opens, so the chosen color reaches the end
		// selected by top when the dialog closes.
		Notifier.addListener(new Listener(this, ColorController.CLOSED, Listener.ONETIME) {
			public void handleEvent(Notifier.Notification event) {
				((RectangleFacade) facade).setColor(ColorDialog.getCurrentColor(), top); 
			}
		}); 
		ColorDialog.open(top ? gradientFigure.start : gradientFigure.end);  
	}
	
	/**
	 * Swaps the gradient's drawing direction.
	 */
	public void swapOrientation() {
		((RectangleFacade) facade).swapOrientation(gradientFigure.vertical); 
	}

	/*
	 * No text can be attached to a rectangle...
	 */
	@Override
	public void addEditListener(EditListener editListener) {}
	
	@Override
	public void removeEditListener(EditListener editListener) {}
}
