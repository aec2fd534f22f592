/*
 * Toolbar section with bold and italic toggles and font height up and down icons, each acting on
 * every facade given to setFacades at once. The toggles show the first facade's state. A height
 * change computes one new height from the first facade and applies it to all of them.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.ui.menu.view.IconSection;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.IFormattedFacade;

import java.util.ArrayList;
import java.util.List;

public class LabelFormatSection extends IconSection implements IImageNames {
	
	
	private final List<IFormattedFacade> facades = new ArrayList<IFormattedFacade>();

	private Activity bold,italic;
	
	public LabelFormatSection (){
		createActivities();
	}

	/**
	 * Keeps its own copy of the list, and enables all four icons only when the list is not empty.
	 */
	public void setFacades(List<IFormattedFacade> facades){
		this.facades.clear();
		this.facades.addAll(facades);
		boolean enabled = !facades.isEmpty();
		for(MenuElement activity : activityList.getElements())
			((Activity) activity).setEnableState(enabled);
		if (!facades.isEmpty()){
			// Only the first facade's state is shown, even when the facades differ.
			bold.setSelectionState(facades.get(0).isBold());
			italic.setSelectionState(facades.get(0).isItalic());
		}
	}
	
	private void createActivities(){
		activityList = new MenuElementContainer();
		
		// boolean activities -------------------------------------------
		bold = new Activity(I18NKeys.bold){public void run() {
			// selected is the toggle's new state and goes to every facade, so mixed facades become
			// uniform.
			for (IFormattedFacade facade : facades)
				facade.setBold(selected);}};
		bold.image = "tb_font_bold_icon";
		bold.disabledImage = "tb_font_bold_icon_i";
		bold.toggle=true;
		activityList.addElement(bold);

		italic = new Activity(I18NKeys.italic){public void run() {
			for (IFormattedFacade facade : facades)
				facade.setItalic(selected);}};
		italic.image = "tb_font_italic_icon";
		italic.disabledImage = "tb_font_italic_icon_i";
		italic.toggle=true;
		activityList.addElement(italic);

		
		Activity icon;
		// font height activities ------------------ 
		icon = new Activity(I18NKeys.increaseHeight){public void run() {increaseHeights();}};
		icon.image = "tb_text_i_icon";
		icon.disabledImage = "tb_text_i_icon_i";
		activityList.addElement(icon);

		icon = new Activity(I18NKeys.decreaseHeight){public void run() {decreaseHeights();}};
		icon.image = "tb_text_d_icon";
		icon.disabledImage = "tb_text_d_icon_i";
		activityList.addElement(icon);
		
		refresh();
	}
	
	
	/**
	 * Increase the font height of all facades, with a step depending on the current height.
	 */
	private void increaseHeights() {
		// The step grows with size: 1 up to 16, 2 up to 28, 4 up to 48, 6 up to 72 and 8 up to 96.
		// So 20 becomes 22 and 50 becomes 56, while a height above 96 stays as it is.
		int height = facades.get(0).getCharHeight();
		if (height <= 16)
			height += 1;
		else if (height <= 28)
			height += 2;
		else if (height <= 48)
			height += 4;
		else if (height <= 72)
			height += 6;
		else if (height <= 96)
			height += 8;
		
		// Every facade gets the first facade's new height, not its own height plus a step.
		for (IFormattedFacade facade : facades)
			facade.setCharHeight(height, true);
	}


	/**
	 * Decrease the font height of all facades, with a step depending on the current height.
	 */
	private void decreaseHeights() {
		// Same ranges as increaseHeights, stepping down: 17 becomes 15, 30 becomes 26, and a
		// height above 96 stays unchanged.
		int height = facades.get(0).getCharHeight();
		if (height <= 16) {
			// Keeps the height from going below 1.
			if (height > 1)
				height -= 1;
		}
		else if (height <= 28)
			height -= 2;
		else if (height <= 48)
			height -= 4;
		else if (height <= 72)
			height -= 6;
		else if (height <= 96)
			height -= 8;
		
		for (IFormattedFacade facade : facades)
			facade.setCharHeight(height, true);
	}
	
}
