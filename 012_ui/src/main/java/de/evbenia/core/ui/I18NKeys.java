/*
 * Enumerates the message keys used by the error, message and find dialogs, by clipboard pasting
 * and by window management. Each constant keeps its resource key and lazily creates one
 * StringProperty for its text, which refresh() fills when the property is created. UI code can
 * bind to that property.
 */
package de.evbenia.core.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum I18NKeys implements II18nMsg {

	// ErrorDialog
	errorTitle("ErrorDialog.errorTitle"),
	severeError("ErrorDialog.severeTitle"),
	errorConfirm("ErrorDialog.errorConfirm"),
	severeErrorConfirm("ErrorDialog.severeErrorConfirm"),
	infoConfirm("ErrorDialog.informationConfirm"),
	forMoreInfo("ErrorDialog.forMoreInfo"),	
	confirmTitle("ErrorDialog.confirmTitle"),
	confirmYes("ErrorDialog.yes"),
	confirmNo("ErrorDialog.no"),
	
	// MessageDialog
	msgTitle("MessageDialog.title"),
	
	// FindDialog
	findClient("FindDialog.findClient"),
	findSearching("FindDialog.searching"),
	findCouldNotFind("FindDialog.couldNotFind"),
	findHitsFound("FindDialog.hitsFound"),
	findFoundHit("FindDialog.foundHit"),
	findUpdating("FindDialog.updating"),

	// CopyPasteHandler
	waitingForClipboard("CopyPasteHandler.waitingForClipboard"),
	handlePaste("CopyPasteHandler.handlePaste"),
	pasteProblems("CopyPasteHandler.pasteProblems"),
	
	// WindowsManager
	cannotOpenWindow("WindowsManager.cannotOpenWindow");
		
	
	/**
	 * The key of this message.
	 */
	public final String name;

	/**
	 * The property holding the message text, created on first access.
	 */
	private StringProperty text;
	
	
	/**
	 * Initialize the message with its key.
	 * 
	 * @param name the key
	 */
	I18NKeys(String name){
		this.name = name;		
	}

	
	/**
	 * Returns the same string as the public name field, that is, the key passed to the
	 * constructor.
	 */
	public String getKey(){
		return name;
	}
	
	
	@Override
	public final StringProperty text() {
		// The property is created on the first call only, and later calls return that same
		// instance, so existing bindings keep following changes to the text.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
	
}
