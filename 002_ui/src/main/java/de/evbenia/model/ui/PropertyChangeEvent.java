/*
 * Names the kinds of change a property can undergo, each tied to a PropertyChangeEvent.* key. Its
 * text is exposed as a StringProperty through II18nMsg, and text() creates that property and runs
 * refresh() only on first use.
 */
package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/************************************************************************************
 * Texts for events that can happen on a Property
 * 
 ***********************************************************************************/

public enum PropertyChangeEvent  implements II18nMsg
{
	/**
	 * The order of the constants fixes ordinal(), so inserting one shifts the ordinals of all that
	 * follow. The key strings do not depend on that order.
	 */
	created							("PropertyChangeEvent.created"),
	deleted							("PropertyChangeEvent.deleted"),
	nameChanged						("PropertyChangeEvent.nameChanged"),
	typeChanged						("PropertyChangeEvent.typeChanged"),
	fixedValuesChanged				("PropertyChangeEvent.fixedValuesChanged"),
	defaultFormatChanged			("PropertyChangeEvent.defaultFormatChanged"),
	displayChanged					("PropertyChangeEvent.displayChanged"),
	copyChanged						("PropertyChangeEvent.copyChanged"),
	uniqueChanged					("PropertyChangeEvent.uniqueChanged"),
	historyChanged					("PropertyChangeEvent.historyChanged"),
	defltValueChanged				("PropertyChangeEvent.defltValueChanged"),
	descriptionChanged				("PropertyChangeEvent.descriptionChanged"),
	responsibleChanged				("PropertyChangeEvent.responsibleChanged"),
	moved							("PropertyChangeEvent.moved"),
	controlledPathChanged			("PropertyChangeEvent.controlledPathChanged");
		
	/**
	 * Shared by every caller, since each constant exists once. It stays null until text() is first
	 * called.
	 */
	private StringProperty text;
	public final String name;
		
	PropertyChangeEvent(String name) 
	{
		this.name = name;
	}

    public String getKey() 
	{
        return name;
    }

	@Override
	public final StringProperty text() 
	{
        if (text == null) 
        {
            text = new SimpleStringProperty();
            refresh();
        }
        return text;
    }
}
