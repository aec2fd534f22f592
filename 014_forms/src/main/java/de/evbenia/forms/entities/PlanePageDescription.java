package de.evbenia.forms.entities;

/**
 * Container class for descriptors of pages on the (free) planned sheet.
 */
public class PlanePageDescription extends WidgetDescription {

}
