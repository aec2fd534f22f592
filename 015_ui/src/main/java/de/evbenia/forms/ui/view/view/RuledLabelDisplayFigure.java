/*
 * Draws a form field's text as a label inside a margin frame, placed in the client area by the
 * facade's horizontal and vertical alignment. refresh copies style, colors, alignment and bounds
 * from the facade, setContent supplies the text, and layout then sets the label to its preferred
 * size at the aligned position.
 */
package de.evbenia.forms.ui.view.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.view.control.FormField;

public class RuledLabelDisplayFigure 
	extends AbstractDisplayFigure 
		implements IRuleBasedDisplayFigure {

	// --------------------------------------------------------
	
	/** The label used for text display. */
	private Label label;
	
	/** The horizontal text alignment. */
	private int hAlignment;
	
	/** The vertical text alignment. */
	private int vAlignment;
	
	// --------------------------------------------------------
	
	/**
	 * Create a new figure.
	 * @param facade The related facade.
	 */
	public RuledLabelDisplayFigure(RuledLabelFacade facade) {
		super(facade);
		add(label = new Label());
		addFrame(new MarginFrame(2, 4, 3, 3));
	}
	
	@Override
	public WidgetFacade getFacade() {
		return facade;
	}
	
	@Override
	public void refresh() {
		RuledLabelFacade ruledFacade = (RuledLabelFacade)facade;
		
		// Apply style settings
		label.setStyle(ruledFacade.getStyle());
		label.setHeight(ruledFacade.height);
		label.fgColor = ruledFacade.textColor;
		bgColor = ruledFacade.bgColor;
		// The figure fills its background only when the facade gives a color, so a null color
		// leaves it transparent.
		opaque = bgColor != null;
		
		hAlignment = ruledFacade.hAlignment;
		vAlignment = ruledFacade.vAlignment;
		
		setBounds(facade.getRelBounds());
	}
	
	public void setContent(FormField field) {
		if (field != null)
			label.setText(field.text);
	}
	
	@Override
	protected void layout() {
		Rectangle bnds = getClientArea();
		Dimension size = label.getPreferredSize();
		
		int x = 0, y = 0;
		if (hAlignment == CENTER)
			x = (bnds.width-size.width)/2;
		else if (hAlignment == RIGHT)
			x = bnds.width-size.width;
		
		if (vAlignment == MIDDLE)
			y = (bnds.height-size.height)/2;
		else if (vAlignment == BOTTOM)
			y = bnds.height-size.height;
		
		// Clamping to zero keeps a label larger than the client area at the left or top edge; e.g.
		// width 50, label 80, centered gives -15, which becomes 0.
		bnds.x = Math.max(x, 0);
		bnds.y = Math.max(y, 0);
		bnds.setSize(size);
		label.setBounds(bnds);
	}
	
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// The label's preferred size plus the frame insets; the size hints are ignored.
		return label.getPreferredSize().expand(getInsets());
	}

}
