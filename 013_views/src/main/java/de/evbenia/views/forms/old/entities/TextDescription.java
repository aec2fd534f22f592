package de.evbenia.views.forms.old.entities;

/**
 * Description of a text widget.
 */
public class TextDescription extends RuledLabelDescription {
	
}
