/*
 * Holds the evaluated text of one widget in a section, and any model elements behind it.
 */
package de.evbenia.forms.ui.view.control;

import de.evbenia.model.elements.entities.IElement;

import java.util.List;

public class FormField {

	public final FormSection section;
	public final String text;
	public List<IElement> elements;

	public FormField(FormSection section, String text, List<IElement> elements) {
		this.section = section;
		this.text = text;
		this.elements = elements;
	}
}
