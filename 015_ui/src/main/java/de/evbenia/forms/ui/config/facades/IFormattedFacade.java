/*
 * Declares the formatting contract for widget facades: bold and italic style, character height,
 * foreground and background colors, and horizontal and vertical alignment, each with a getter and
 * a setter.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.constants.RGB;

public interface IFormattedFacade
{
	public int getStyle();
	public void setStyle(int style);
	public boolean isBold();
	public void setBold(boolean set);
	public boolean isItalic();
	public void setItalic(boolean set);
	public int getCharHeight();
	public void setCharHeight(int graphicHeight, boolean withTransaction);
	
	RGB getBgColor();
	RGB getFgColor();
	void setColor(RGB rgb, boolean isForeGround, boolean withTransaction);
	public int getHAlignment(); 
	public int getVAlignment();
	public void setAlignment(int hAlignment, int vAlignment, boolean doEvent, boolean delay);
}
