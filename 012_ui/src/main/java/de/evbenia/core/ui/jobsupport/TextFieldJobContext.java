/*
 * Supplies a job context whose element is the current text of one text input control.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.JobContext;

import javafx.scene.control.TextInputControl;

public class TextFieldJobContext extends JobContext {

	private TextInputControl node;
	
	public TextFieldJobContext(TextInputControl node) {
		this.node = node;
	}

	/**
	 * Reads the text when called, not when the context is built.
	 */
	public Object getElementFromEntryProvider() {
		return node.getText();		
	}
	
}
