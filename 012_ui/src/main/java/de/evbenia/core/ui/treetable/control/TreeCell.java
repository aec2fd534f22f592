package de.evbenia.core.ui.treetable.control;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.utils.ChangeTrigger;

/**
 * Content of a table cell: its text, colors and the elements it refers to.
 */
public class TreeCell {

	private String text = "";

	public RGB bgColor;
	public RGB fgColor;

	/** The elements shown, null if there are none */
	public ChangeTrigger<Object> data;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text != null ? text : "";
	}
}
