/*
 * Represents a text label widget with style bits, character height, colors and alignment. refresh
 * reads these from a LabelDescription and update writes them back, with defaults in compact form:
 * no color is saved as an empty string and left or top alignment as 0, and refresh maps both back.
 * Most setters act only when the value differs, and then report the old value to the controller.
 * setText deletes the label instead when the new text is empty.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.fonts.FontManager;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.views.forms.old.entities.LabelDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;
import de.evbenia.forms.ui.I18NKeys;

public class LabelFacade extends WidgetFacade implements IFormattedFacade
{
  public String text = "";
  /**
   * 0 means the default font's character height; see getCharHeight.
   */
  public int height;
  
  /**
   * Bit 1 is bold, bit 2 italic.
   */
  private int style = 0;
  public RGB textColor;
  public RGB bgColor;
  public int hAlignment = PositionConstants.LEFT;
  public int vAlignment = PositionConstants.TOP;

  public LabelFacade(SectionFacade container, LabelDescription desc)
  {
    super(container, desc);
    // A new label without a description starts with the localized default text.
    if (desc == null)
      text = I18NMessages.getMessage(I18NKeys.defaultLabelText);
  }

  @Override
  public void refresh()
  {
    super.refresh();
    if (desc != null)
    {
      LabelDescription desc2 = (LabelDescription) desc;
      this.text = desc2.text;
      this.height = desc2.height;
      this.style =  desc2.style;
      // An empty string in the description means no color; update writes an empty string for null,
      // so the absence of a color round-trips.
      textColor = "".equals(desc2.textColor) ? null : new RGB(desc2.textColor);
      bgColor = "".equals(desc2.bgColor) ? null: new RGB(desc2.bgColor);
      // 0 in the description stands for the default: update saves LEFT as 0, and here 0 is read
      // back as LEFT.
      hAlignment = (desc2.hAlignment != 0) ? desc2.hAlignment : PositionConstants.LEFT;
      vAlignment = (desc2.vAlignment != 0) ? desc2.vAlignment : PositionConstants.TOP;
    }
  }

  @Override
  public LabelFacade getCopy()
  {
    LabelFacade copy = new LabelFacade(getController().rootFacade,null);
    copy.text = text;
    copy.height = height;
    copy.style = style;
    // Colors are duplicated with getCopy rather than shared by reference.
    copy.textColor = (textColor != null) ? textColor.getCopy() : null;
    copy.bgColor = (bgColor != null) ? bgColor.getCopy() : null;
    copy.hAlignment = hAlignment;
    copy.vAlignment = vAlignment;
    return copy;
  }

  @Override
  public void update()
  {
    super.update();
    LabelDescription desc2 = (LabelDescription) desc;
    desc2.text = text;
    desc2.style = style;
    desc2.height = height;
    desc2.textColor = (textColor != null) ? textColor.getColorStringForSave() : "";
    desc2.bgColor = (bgColor != null) ? bgColor.getColorStringForSave() : "";
    desc2.hAlignment = (hAlignment != PositionConstants.LEFT) ? hAlignment : 0;
    desc2.vAlignment = (vAlignment != PositionConstants.TOP) ? vAlignment : 0;
  }

  @Override
  protected WidgetDescription getNewDescription()
  {
    return new LabelDescription();
  }

  public void setText(String text)
  {
    // Null becomes empty and other text is trimmed, so "  Total " is stored as "Total".
    if (text == null)
      text = "";
    else
      text = text.trim();
    // Empty text removes the label rather than keeping an empty one; unchanged text does nothing.
    if ("".equals(text))
      delete(false);
    else if ((this.text == null) || (!this.text.equals(text)))
    {
      String oldText = this.text;
      this.text = text;
      getController().labelTextChanged(this,oldText);
    }
  }

  public void resetText(String text)
  {
    // Sets the text without notifying the controller and without deleting on empty input.
    this.text = text !=  null ? text : "";
  }
    
  public int getStyle()
  {
     return style;
  }
  
   public void setStyle(int style)
   {
         this.style = style;
   }
	
	public boolean isBold()
	{
	  return (style & 1) != 0;
	}
	
	public void setBold(boolean set)
	{
		if (set != isBold())
		{
			int oldStyle = style;
			boolean isItalic = (style & 2) > 0;
			// The style is rebuilt from the two flags alone: setting bold on style 2 gives 3, and
			// any other bits are dropped.
			style = (set ? 1 : 0) | (isItalic ? 2 : 0);
		  getController().styleSet(this,oldStyle);
		  fireModified();
		}
	}

	public boolean isItalic()
	{
	  return (style & 2) != 0;
	}
	
	public void setItalic(boolean set)
	{
		if (set != isItalic())
		{
			int oldStyle = style;
			boolean isBold = (style & 1) > 0;
			style = (isBold ? 1 : 0) | (set ? 2 : 0);
			getController().styleSet(this,oldStyle);
		  fireModified();
		}
	}

	public int getCharHeight()
	{
	  // A stored 0 resolves to the default font's height at call time.
	  return (height != 0) ? height : FontManager.getDefaultFont().getCharHeight(); 
	}

	/**
	 * 
	 * @param height character height, or 0 for the default font's height
	 */
	public void setCharHeight(int height, boolean withTransaction)
	{
	  // the default font's height is stored as 0
	  if (height == FontManager.getDefaultFont().getCharHeight())
	    height = 0;
	  if (this.height != height)
		{
	    int oldHeight = this.height;
			this.height = height;
			// Without a transaction only the field changes, with no controller call and no
			// modification event.
			if (withTransaction)
			{
				getController().heightSet(this,oldHeight);
		    fireModified();
			}
		}
	}
	
  public int getHAlignment()
  {
    return hAlignment;
  }

  public int getVAlignment()
  {
    return vAlignment;
  }

  public void setAlignment(int hAlignment, int vAlignment, boolean withTransaction, boolean delay)
  {
    if (hAlignment != this.hAlignment || vAlignment != this.vAlignment)
    {
      int oldHAlign = this.hAlignment;
      int oldVAlign = this.vAlignment;
      this.hAlignment = hAlignment;
      this.vAlignment = vAlignment;
      // The controller hears of the change only within a transaction, but the modification event
      // fires on every actual change.
      if (withTransaction)
        getController().alignmentSet(this, oldHAlign, oldVAlign, delay);
	    fireModified();
    }
  }

  @Override
  public RGB getFgColor()
  {
    return textColor;
  }

  @Override
  public RGB getBgColor()
  {
    return bgColor;
  }

  @Override
  public void setColor(RGB color, boolean isForeGround, boolean withTransaction)
  {
    RGB oldColor;
    if (isForeGround)
    {
      oldColor = textColor;
      textColor = color; 
    }
    else
    {
      oldColor = bgColor;
      bgColor = color; 
    }
		// The field is always assigned. The controller is told only within a transaction and only
		// when the color differs, with null compared safely, while the modification event fires
		// every time.
		if (withTransaction
		&& ((color == null && oldColor != null) || (color != null && !color.equals(oldColor))))
			getController().colorChanged(this,isForeGround,oldColor);
    fireModified();
  }
}
