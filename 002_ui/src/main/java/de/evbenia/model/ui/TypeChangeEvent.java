/*
 * Names the kinds of change a type can undergo, from creation and deletion to moving, resizing,
 * colour and history changes, each tied to a TypeChangeEvent.* key whose text comes as a
 * StringProperty created on first use.
 */
package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/************************************************************************************
 * Texts for events that can happen on a Type
 * 
 ***********************************************************************************/

public enum TypeChangeEvent  implements II18nMsg
{
	created							("TypeChangeEvent.created"),
	deleted							("TypeChangeEvent.deleted"),
	nameChanged						("TypeChangeEvent.nameChanged"),
	displayChanged					("TypeChangeEvent.displayChanged"),
	hostTypeChanged					("TypeChangeEvent.hostTypeChanged"),
	moved							("TypeChangeEvent.moved"),
	resized							("TypeChangeEvent.resized"),
	parentChildChanged				("TypeChangeEvent.parentChildChanged"),
	descriptionChanged				("TypeChangeEvent.descriptionChanged"),
	responsibleChanged				("TypeChangeEvent.responsibleChanged"),
	colorChanged					("TypeChangeEvent.colorChanged"),
	historyChanged					("TypeChangeEvent.historyChanged");
	
	private StringProperty text;
	/**
	 * Holds the dotted key, while the enum's own name() still returns the constant name, so
	 * resized.name() and resized.name differ.
	 */
	public final String name;
		
	TypeChangeEvent(String name)  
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
        // Created once per constant, after which refresh() runs.
        if (text == null) 
        {
            text = new SimpleStringProperty();
            refresh();
        }
        return text;
    }
}
