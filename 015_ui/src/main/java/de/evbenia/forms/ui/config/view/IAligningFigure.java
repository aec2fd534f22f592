package de.evbenia.forms.ui.config.view;

/**
 * Figures whose alignment can be read and changed, optionally animated.
 */
public interface IAligningFigure {

	/**
	 * @return actual alignment
	 */
	public int getAlignment();

	/**
	 * set the alignment of this element
	 * 
	 * @param alignment alignment
	 * @param animate   starts an animation if true
	 */
	public void setAlignment(int alignment, boolean animate);

}
