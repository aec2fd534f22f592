/*
 * Toolbar section with three icons that align the selected figures horizontally, by left edge,
 * center or right edge, using animated moves. setFacades sets the figures and enables the icons
 * only when there are at least two. Each align method starts one animation per figure, and
 * animationFinished counts them back in arrived and, after the last one, registers all moves
 * together. The vertical section reuses the figure list, the counter, animatedMove and
 * animationFinished.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.menu.view.IconSection;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;

import java.util.ArrayList;
import java.util.List;

public class FigureAlignHorizontalSection extends IconSection  implements IImageNames, AbstractDesignerFigure.IAnimationListener {

	protected final List<AbstractDesignerFigure> widgets = new ArrayList<AbstractDesignerFigure>(); 
	protected final FormDesignerContentPane pane;
	
	public FigureAlignHorizontalSection(FormDesignerContentPane contentPane) {
		this.pane=contentPane;
		createActivities();
	}
	
	
	public synchronized void setFacades(List<MarkerFrame> frames) {
		widgets.clear();
		// Group figures are left out, and only more than one remaining figure enables the icons.
		widgets.addAll(pane.groupingHandler.getFiguresWithoutGroups(frames));
		boolean enabled = widgets.size()>1;
		for(MenuElement activity : activityList.getElements())
			((Activity) activity).setEnableState(enabled);
		if (enabled)
			arrived = -1;
	}

	
	protected void createActivities() {
		activityList = new MenuElementContainer();
		Activity icon;
		// After starting, the first figure's x is reported to the property box as "X".
		icon = new Activity(I18NKeys.alignLeft){public void run() {alignFiguresLeft(); pane.getPropertyBox().selectedFigurePropertyChanged("X", String.valueOf(widgets.get(0).bounds.x));}};
		icon.image =  "v_align_left";
		icon.disabledImage = "v_align_left_i";
		activityList.addElement(icon);
		icon = new Activity(I18NKeys.alignCenter ){public void run() {alignFiguresHCenter();}};
		icon.image =  "v_align_center";
		icon.disabledImage = "v_align_center_i";
		activityList.addElement(icon);
		icon = new Activity(I18NKeys.alignRight){public void run() {alignFiguresRight(); pane.getPropertyBox().selectedFigurePropertyChanged("X", String.valueOf(widgets.get(0).bounds.x));}};
		icon.image =  "v_align_right";
		icon.disabledImage = "v_align_right_i";
		activityList.addElement(icon);
		
		refresh();
	}
	
	/**
	 * -1 while idle, else the number of animations already finished. Align methods return at once
	 * while it is not -1, so only one alignment runs at a time.
	 */
	protected int arrived = -1;
	
	private synchronized void alignFiguresLeft(){
		if (arrived != -1)
			return;		
		arrived=0;
		// Each figure moves by its distance to the leftmost x; x values 10 and 30 give moves of 0
		// and -20.
		int left = getLeft();
		for(AbstractDesignerFigure f : widgets)
			 animatedMove(f, new Dimension(left-f.bounds.x, 0));				
	}


	protected void animatedMove(AbstractDesignerFigure f, Dimension diff) {
		Rectangle rect = f.bounds.getTranslated(diff.width, diff.height);
		f.startTranslateAnimation(rect	,this);
	}
	
	private synchronized void alignFiguresRight(){
		if (arrived != -1)
			return;		
		arrived=0;
		
		int right = getRight();
		for(AbstractDesignerFigure f : widgets)
			animatedMove(f, new Dimension(right-f.bounds.right(), 0));
	}
	
	private synchronized void alignFiguresHCenter(){
		if (arrived != -1)
			return;		
		arrived=0;
		
		int center = getCenter();
		for(AbstractDesignerFigure f : widgets)
			animatedMove(f, new Dimension(center-f.bounds.getCenter().x, 0));
	}
	
	@Override
	public synchronized void animationFinished(){
		// started becomes true once any registerMove returns true, and is passed on to the later
		// calls.
		if (++arrived == widgets.size()){
			boolean started = false;
			for(AbstractDesignerFigure f : widgets)
				started |= f.registerMove(started, false);
			arrived = -1;
		}
	}

	
	private int getLeft(){
		int left=Integer.MAX_VALUE;
		for(AbstractDesignerFigure f : widgets)
			left = Math.min(left, f.bounds.x);
		return left;
	}
	
	private int getRight(){
		int right=0;
		for(AbstractDesignerFigure f : widgets)
			right = Math.max(right, f.bounds.right());
		return right;
	}

	private int getCenter(){
		int left=  getLeft();
		// Midpoint of the leftmost and rightmost edges: left 10 and right 110 give 60, and each
		// figure's center moves there.
		int mid=  left+ (getRight()-left) / 2 ;
		return mid;
	}
	

}
