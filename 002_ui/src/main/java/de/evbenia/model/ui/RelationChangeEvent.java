/*
 * Names the kinds of change a relation can undergo, each tied to a RelationChangeEvent.* key whose
 * text is exposed as a StringProperty created on first use.
 */
package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/************************************************************************************
 * Texts for events that can happen on a Relation
 * 
 ***********************************************************************************/

public enum RelationChangeEvent  implements II18nMsg
{
	created							("RelationChangeEvent.created"),
	deleted							("RelationChangeEvent.deleted"),
	cardinalityChanged				("RelationChangeEvent.cardinalityChanged"),
	nameChanged						("RelationChangeEvent.nameChanged"),
	copyChanged						("RelationChangeEvent.copyChanged"),
	historyChanged					("RelationChangeEvent.historyChanged"),
	/**
	 * The numbered pairs reuse the keys of nameChanged, copyChanged and historyChanged, so getKey
	 * returns equal strings for them. Each constant is still distinct under == and owns its own
	 * text property.
	 */
	nameChanged0					("RelationChangeEvent.nameChanged"),
	nameChanged1					("RelationChangeEvent.nameChanged"),
	copyChanged0					("RelationChangeEvent.copyChanged"),
	copyChanged1					("RelationChangeEvent.copyChanged"),
	historyChanged0					("RelationChangeEvent.historyChanged"),
	historyChanged1					("RelationChangeEvent.historyChanged"),
	descChanged						("RelationChangeEvent.descChanged"),
	respChanged						("RelationChangeEvent.respChanged");
		
	private StringProperty text;
	public final String name;
		
	RelationChangeEvent(String name) 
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
        // The first call creates the property and runs refresh(); later calls return that same
        // instance.
        if (text == null) 
        {
            text = new SimpleStringProperty();
            refresh();
        }
        return text;
    }
}
