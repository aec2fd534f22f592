/*
 * Aligns the selected figures vertically, by top edge, middle or bottom edge, using the same
 * animated mechanism as its parent. It replaces only the icons and the edge lookups, and shares
 * the figure list, the arrived counter, animatedMove and animationFinished.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;

public class FigureAlignVerticalSection extends FigureAlignHorizontalSection {

	public FigureAlignVerticalSection(FormDesignerContentPane pane) {
		super(pane);
	}


	@Override
	protected void createActivities() {
		activityList = new MenuElementContainer();
		Activity icon;
		// After starting, the first figure's y is reported to the property box as "Y".
		icon = new Activity(I18NKeys.alignTop){public void run() {alignFiguresTop(); pane.getPropertyBox().selectedFigurePropertyChanged("Y", String.valueOf(widgets.get(0).bounds.y));}};
		icon.image =  "h_align_top";
		icon.disabledImage = "h_align_top_i";
		activityList.addElement(icon);
		icon = new Activity(I18NKeys.alignMiddle ){public void run() {alignFiguresVCenter();}};
		icon.image =  "h_align_center";
		icon.disabledImage = "h_align_center_i";
		activityList.addElement(icon);
		icon = new Activity(I18NKeys.alignBottom){public void run() {alignFiguresBottom();pane.getPropertyBox().selectedFigurePropertyChanged("Y", String.valueOf(widgets.get(0).bounds.y));}};
		icon.image =  "h_align_bottom";
		icon.disabledImage = "h_align_bottom_i";
		activityList.addElement(icon);
		
		refresh();
	}
	
	
	private synchronized void alignFiguresTop(){
		if (arrived != -1)
			return;		
		arrived=0;
		
		int top = getTop();
		for(AbstractDesignerFigure f : widgets)
			animatedMove(f, new Dimension(0, top-f.bounds.y));
	}
	
	private synchronized void alignFiguresBottom(){
		if (arrived != -1)
			return;		
		arrived=0;
		
		int bottom = getBottom();
		// Each figure's bottom moves to the lowest bottom; bottoms 50 and 80 give moves of 30 and
		// 0.
		for(AbstractDesignerFigure f : widgets)
			animatedMove(f, new Dimension(0, bottom-f.bounds.bottom()));		
	}
	
	private synchronized void alignFiguresVCenter(){
		if (arrived != -1)
			return;		
		arrived=0;
		
		int center = getCenter();
		for(AbstractDesignerFigure f : widgets)
			animatedMove(f, new Dimension(0, center-f.bounds.getCenter().y));		
	}
	
	private int getTop(){
		int top=Integer.MAX_VALUE;
		for(AbstractDesignerFigure f : widgets)
			top = Math.min(top, f.bounds.y);
		return top;
	}
	
	private int getBottom(){
		// Starts at 0, which is kept if no figure reaches below it.
		int bottom=0;
		for(AbstractDesignerFigure f : widgets)
			bottom = Math.max(bottom, f.bounds.bottom());
		return bottom;
	}

	private int getCenter(){
		// Top 20 and bottom 100 give 60, and each figure's vertical center moves there.
		int mid=  getTop()+ (getBottom()-getTop()) / 2 ;
		return mid;
	}

}
