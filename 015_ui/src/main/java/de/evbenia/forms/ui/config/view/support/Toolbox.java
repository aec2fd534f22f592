/*
 * Builds the designer toolbox: a gradient background that fills the whole bounds and an item bar
 * that holds one ToolboxItem per widget type. Each item wraps a sample designer figure and shares
 * the content pane, so pressing it can place a copy of that figure on the pane. The layout places
 * the item bar 10 px below the top, and the toolbox reports the item bar's preferred size as its
 * own.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.FigureBar;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.GridDesignerFigure;
import de.evbenia.forms.ui.config.view.ImageDesignerFigure;
import de.evbenia.forms.ui.config.view.LabelDesignerFigure;
import de.evbenia.forms.ui.config.view.RectangleDesignerFigure;
import de.evbenia.forms.ui.config.view.RuledLabelDesignerFigure;
import de.evbenia.forms.ui.config.view.SectionDesignerFigure;
import de.evbenia.forms.ui.config.view.SeparatorDesignerFigure;
import de.evbenia.forms.ui.config.view.TextDesignerFigure;

public class Toolbox 
extends Figure
{
	/**
	 * Handed to every ToolboxItem so that pressing an item adds the copied widget to this pane.
	 */
	private final FormDesignerContentPane pane;
	
	// used in method layout
	private GradientFigure bg;
	/**
	 * Holds the ToolboxItems in the order they are added in createContent, so that order is the
	 * order shown.
	 */
	private FigureBar itemArea;
	
	protected Point start;
	protected String fileName; 
	
	public Toolbox(FormDesignerContentPane pane)
	{
		this.pane = pane;
		createContent(); 
	}

	private void createContent()
	{
		add(bg = new GradientFigure(new RGB(228, 234, 187), new RGB(212, 217, 173), true));	
		itemArea = new FigureBar(0, 10, false);
		itemArea.grabOrthogonal = true;
		add(itemArea);

		// format of toolbox items: for each type of widget, an instance is created
		LabelDesignerFigure label = new LabelDesignerFigure(null);
		label.prepareDefaultFigure("ABC");
		label.setFocusFrame();
		itemArea.add(new ToolboxItem(label, pane));
		
		RuledLabelDesignerFigure rLabel = new RuledLabelDesignerFigure(null);
		rLabel.prepareDefaultFigure("rule.path");
		rLabel.setFocusFrame();
		itemArea.add(new ToolboxItem(rLabel, pane));
		
		TextDesignerFigure text1 = new TextDesignerFigure(null);
		text1.prepareDefaultFigure("abc", false);
		// Sized after prepareDefaultFigure so the sample takes the size its default text produces;
		// the multi-line sample below is sized the same way.
		text1.setSize(text1.getPreferredSize());
		itemArea.add(new ToolboxItem(text1, pane));
		
		TextDesignerFigure text2 = new TextDesignerFigure(null);
		text2.prepareDefaultFigure("ABC\nabc", true);
		text2.setSize(text2.getPreferredSize());
		ToolboxItem toolboxItem = new ToolboxItem(text2, pane);
		itemArea.add(toolboxItem);
		
		RectangleDesignerFigure rectangle = new RectangleDesignerFigure(null);
		itemArea.add(new ToolboxItem(rectangle, pane));	
		
		ImageDesignerFigure image = new ImageDesignerFigure(null);
		image.setSize(40, 40);
		itemArea.add(new ToolboxItem(image, pane));
		
		SeparatorDesignerFigure sep = new SeparatorDesignerFigure(null);
		itemArea.add(new ToolboxItem(sep, pane));

		SectionDesignerFigure section = new SectionDesignerFigure(null);
		section.setSize(50, 20);
		// The section sample is shown collapsed at 50 x 20.
		section.collapsed = true;
		itemArea.add(new ToolboxItem(section, pane));

		GridDesignerFigure grid = new GridDesignerFigure(null);
		grid.setSize(40, 40);
		itemArea.add(new ToolboxItem(grid, pane));
	}

	protected void layout()
	{
		// Works on a copy so that setLocation and the height change below do not alter the
		// toolbox's own bounds.
		Rectangle bnds = bounds.getCopy();
		bg.setSize(bnds.getSize());
		
		// Example: toolbox bounds 200 x 500 with an item bar preferring height 300 give the bar
		// (0, 10, 200, 300), while bg still covers 200 x 500.
		bnds.setLocation(0, 10);
		bnds.height = itemArea.getPreferredSize().height;
		itemArea.setBounds(bnds);

	}
	/**
	 * Both hints are ignored, and the 10 px top offset used in layout is not added.
	 */
	public Dimension getPreferredSize(int wHint, int hHint)
	{
		return itemArea.getPreferredSize();
	}
}
