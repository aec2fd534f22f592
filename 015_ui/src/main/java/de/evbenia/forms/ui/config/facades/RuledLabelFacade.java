/*
 * Holds the display settings of a rule-driven label (style bits, colours, alignment, character
 * height, multiline flag and format string) and moves them between a RuledLabelDescription and the
 * form editor. refresh copies the description into the fields, turning empty colour strings into
 * null and zero alignments into LEFT/TOP, and update writes them back with the reverse mapping, so
 * default values are stored as empty or zero. Setters that take part in undo pass the old value to
 * the controller and then call fireModified. With withTransaction false they change only the
 * field. getFormat falls back to the default format of the property that the rule's path resolves
 * to.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.fonts.FontManager;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.notification.Notifier;
import de.evbenia.views.forms.old.entities.RuledDescription;
import de.evbenia.views.forms.old.entities.RuledLabelDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

public class RuledLabelFacade extends RuledWidgetFacade 
 implements IFormattedFacade {
	
	/**
	 * Both flags set gives 3; setBold and setItalic rebuild the value from these two bits only.
	 */
	private int style = 0;       // bit 1: bold, bit 2: italic
	public RGB textColor;	
	public RGB bgColor;	
	public boolean multiline;
	public int hAlignment = PositionConstants.LEFT;
	public int vAlignment = PositionConstants.TOP;
	/**
	 * Zero means "follow the default font", as read by getCharHeight and written by setCharHeight.
	 */
	public int height;
	
	
    public String formatString = "";
	/**
	 * Being transient, it is not part of the persisted state; applyEdit unregisters it from
	 * Notifier and drops it whenever the rule text changes.
	 */
	public transient IEvalResultFormatter formatter;
	
	
    public RuledLabelFacade(SectionFacade container, RuledDescription desc) {
    	super(container, desc);
    }

	public int getCharHeight() {
		return height != 0 ? height 
				: FontManager.getDefaultFont().getCharHeight();
	}

    public int getStyle() {
		return style;
	}

	public boolean isBold() {
		if ((style & 1) != 0) return true;
		return false;
	}

	public boolean isItalic() {
		if ((style & 2) != 0) return true;
		return false;
	}

	public RGB getFgColor() {
		return textColor;
	}

	public RGB getBgColor() {
		return bgColor;
	}
	
	public int getHAlignment() {
		return hAlignment;
	}
	
	public int getVAlignment() {
		return vAlignment;
	}

	public void setFormat(String format) {
	}
	
	public String getFormat() {
		// Only the empty string triggers the fallback, so a null formatString is returned as null.
		return ! "".equals(formatString) ? formatString : getMMFormat();
	}

	/**
	 * Goes rule, then path, then property; it yields "" when there is no parsed rule, no path or
	 * no property definition.
	 */
	private String getMMFormat() {
		PropertyDefinition propertyDef = null;
		IOperand path = getCorrectPath();
		if (path != null) {
			propertyDef = path.getResultingPropDef();
		}
		if (propertyDef != null) {
			return propertyDef.defltFormat;
		}
		return "";
	}
    
    public void refresh() {
    	super.refresh();
    	if (desc != null) {
    		RuledLabelDescription labelDesc = (RuledLabelDescription) desc;
    		multiline = labelDesc.multiline;
       		formatString = labelDesc.format;
       		height = labelDesc.height;
    		style = labelDesc.style;
    		// An empty colour string means "no colour" and becomes null; any other string is
    		// parsed by RGB.
    		textColor = "".equals(labelDesc.textColor) ? null : new RGB(labelDesc.textColor);
    		bgColor = "".equals(labelDesc.bgColor) ? null : new RGB(labelDesc.bgColor);
    		// A stored 0 stands for the default alignment; update writes the defaults back as 0.
    		hAlignment = labelDesc.hAlignment != 0 ? labelDesc.hAlignment : PositionConstants.LEFT;
    		vAlignment = labelDesc.vAlignment != 0 ? labelDesc.vAlignment : PositionConstants.TOP;
    	}
    }

    public RuledLabelFacade getCopy() {
    	// The copy has no description, so its first update creates one through getNewDescription.
    	// Bounds and id are not copied, and the rule text is carried over through its save form.
    	RuledLabelFacade copy = new RuledLabelFacade(getController().rootFacade, null);
    	copy.multiline = multiline;
    	copy.formatString = formatString;
    	copy.height = height;
    	copy.style = style;
    	// Colours are copied so that edits to the copy leave this facade's colours unchanged.
    	copy.textColor = textColor != null ? textColor.getCopy() : null;
    	copy.bgColor = bgColor != null ? bgColor.getCopy() : null;
    	copy.hAlignment =hAlignment;
    	copy.vAlignment =vAlignment;
    	copy.setText(getRuleManager().getTextForSave());
    	return copy;
    }

	public void update() {
		super.update();
		RuledLabelDescription labelDesc = (RuledLabelDescription) desc;
		labelDesc.multiline = multiline;
		labelDesc.format = formatString;
		labelDesc.height = height;
		labelDesc.style = style;
		labelDesc.textColor = textColor != null ? textColor.getColorStringForSave() : "";
		labelDesc.bgColor = bgColor != null ? bgColor.getColorStringForSave() : "";
		labelDesc.hAlignment = hAlignment != PositionConstants.LEFT ? hAlignment : 0;
		labelDesc.vAlignment = vAlignment != PositionConstants.TOP ? vAlignment : 0;
	}
	
	protected WidgetDescription getNewDescription() {
		return new RuledLabelDescription();
	}

	public void applyEdit(String old, String current) {
		// The old formatter stops listening before the rule change is recorded, because its output
		// depends on the old rule.
		if (formatter != null) {
			Notifier.removeListener(formatter);
			formatter = null;
		}
		super.applyEdit(old, current);
	}

	public void setCharHeight(int height, boolean withTransaction) {
		// Asking for the default font's height stores 0. For example, with a default height of 12,
		// setCharHeight(12, …) sets height to 0, so the label keeps following the default font.
		if (height == FontManager.getDefaultFont().getCharHeight()) {
			height = 0;
		}
		if (this.height != height)	{
			int oldHeight = this.height;
			this.height = height;
			// Without a transaction, only the field changes: nothing is recorded and no
			// modification is fired.
			if (withTransaction) {
				getController().heightSet(this, oldHeight);
				fireModified();
			}
		}
	}

	/**
	 * Sets the raw bits directly, with no undo record and no fireModified.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	public void setBold(boolean bold) {
		if (bold != isBold()) {
			int oldStyle = style;
			boolean isItalic = (style & 2) > 0;
			// Starting from italic only (2), setBold(true) gives 1 | 2 = 3; any bits other than 1
			// and 2 are dropped.
			style = (bold ? 1 : 0) | (isItalic ? 2 : 0);
			getController().styleSet(this, oldStyle);
			fireModified();
		}
	}

	public void setItalic(boolean italic) {
		if (italic != isItalic()) {
			int oldStyle = style;
			boolean isBold = (style & 1) > 0;
			style = (isBold ? 1 : 0) | (italic ? 2 : 0);
			getController().styleSet(this, oldStyle);
			fireModified();
		}
	}

	public void setColor(RGB color, boolean isForeGround, boolean withTransaction) {
		RGB oldColor;
		if (isForeGround) {
			oldColor = textColor;
			textColor = color;
		}
		else {
			oldColor = bgColor;
			bgColor = color;
		}
		if (withTransaction) {
			// The operands are ordered so that equals is only called on a non-null color; a change
			// from null to null counts as unchanged.
			if (color == null && oldColor != null
					|| color != null && !color.equals(oldColor)) {  // be aware of NPE's
				getController().colorChanged(this, isForeGround, oldColor);
				fireModified();
			}
		}
	}

	/**
	 * fireModified runs even without a transaction and even when the values are unchanged;
	 * follower is passed through to the controller.
	 */
	public void setAlignment(int hAlign, int vAlign, boolean withTransaction, boolean follower) {
		int oldHAlign = hAlignment;
		int oldVAlign = vAlignment;
		hAlignment = hAlign;
		vAlignment = vAlign;
		if (withTransaction) {
			getController().alignmentSet(this, oldHAlign, oldVAlign, follower);
		}
		fireModified();
	}


}
