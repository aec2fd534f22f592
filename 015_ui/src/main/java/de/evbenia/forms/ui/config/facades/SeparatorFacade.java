/*
 * A line widget with a colour, a thickness and an orientation. Its length is stored in the
 * description as a single value and maps to the bounds width when horizontal, or the height
 * otherwise. refresh reads a width of 0 as 1, and update stores a width of 1 as 0. setColor and
 * setWidth record the old value with the controller and fire a modification only when the value
 * changes. setHorizontal only swaps the flag and notes whether it flipped.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.constants.RGB;
import de.evbenia.views.forms.old.entities.SeparatorDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;

public class SeparatorFacade extends WidgetFacade {
	
	public RGB lineColor = RGB.BLACK;
	public int width = 1;
	public boolean horizontal = true;
	/**
	 * True when the last setHorizontal call changed the orientation; it is transient, so it is not
	 * persisted.
	 */
	public transient boolean flipped;

    public SeparatorFacade(SectionFacade container,	SeparatorDescription desc) {
    	super(container, desc);
    }

    @Override
	public void refresh() {
    	super.refresh();
    	SeparatorDescription separatorDesc = (SeparatorDescription) desc;
    	if (separatorDesc != null) {
    		horizontal = separatorDesc.horizontal;
    		if (horizontal) {
    			bounds.width = separatorDesc.length;
    		}
    		else {
    			bounds.height = separatorDesc.length;
    		}
    		lineColor = new RGB(separatorDesc.color);
    		// Non-positive stored widths are read as the default of 1.
    		width = separatorDesc.width > 0 ? separatorDesc.width : 1;
    	}
    }

    @Override
	public SeparatorFacade getCopy() {
    	// The copy starts with no description under the root facade; bounds are not copied.
    	SeparatorFacade copy = new SeparatorFacade(getController().rootFacade, null);
    	copy.horizontal = horizontal;
    	copy.lineColor = lineColor != null ? lineColor.getCopy() : null;
    	copy.width = width;
    	return copy;
    }
	
	@Override
	public void update() {
		super.update();
		SeparatorDescription separatorDesc = (SeparatorDescription) desc;
		separatorDesc.horizontal = horizontal;
		// A width of 1 is saved as 0 and a width of 3 is saved as 3, matching how refresh reads 0
		// back as 1.
		separatorDesc.width = width > 1 ? width : 0;
		separatorDesc.length = horizontal ? bounds.width : bounds.height;
		separatorDesc.color = lineColor.getColorStringForSave();
	}
	
	@Override
	protected WidgetDescription getNewDescription() {
		return new SeparatorDescription();
	}

	public void setColor(RGB color) {
		RGB oldColor = lineColor;
		lineColor = color;
		if (!color.equals(oldColor)) {
			getController().colorChanged(this, true, oldColor);
			fireModified();
		}
	}

	public void setWidth(int width) {
		int oldWidth = this.width;
		this.width = width;
		if (width != oldWidth) {
			getController().widthChanged(this, oldWidth);
			fireModified();
		}
	}

	public void setHorizontal(boolean horizontal) {
		boolean old = this.horizontal;
		this.horizontal = horizontal;
		// XOR is true only on a real change: true to false gives true, and true to true gives
		// false.
		this.flipped = old ^ horizontal;
	}
}
