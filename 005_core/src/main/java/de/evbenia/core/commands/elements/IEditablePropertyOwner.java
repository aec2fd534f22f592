package de.evbenia.core.commands.elements;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.StringProperty;

/**
 * Implemented by model objects that have only one single editable property.
 *
 */
public interface IEditablePropertyOwner {
	
	/**
	 * The one property that an edit applies to. getEditMsg describes that edit.
	 */
	StringProperty getEditableProperty();
	II18nMsg getEditMsg();

}
