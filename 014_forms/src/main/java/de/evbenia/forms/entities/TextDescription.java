package de.evbenia.forms.entities;

/**
 * A text at some position in a section.
 */
public class TextDescription extends RuledLabelDescription {

}
