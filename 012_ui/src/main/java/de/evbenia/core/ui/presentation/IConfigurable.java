package de.evbenia.core.ui.presentation;

import de.evbenia.core.commands.CommandType;

import javafx.beans.property.BooleanProperty;

/**
 * The supertype for all configurable presenters. Those elements can handle both modes
 * "activating" them for the particular tasks that have to be done and setting them
 * up for configuring them.
 *
 */
public interface IConfigurable extends IActivatable {

	/**
	 * The element is currently in configuration mode when <code>true</code>.
	 * @return The state property of the configuration mode. 
	 */
	BooleanProperty inConfigModeProperty();
	
	/**
	 * The element is currently in configuration mode when <code>true</code>.
	 * @return The current state of the configuration mode. 
	 */
	default boolean isInConfigMode(){
		// Implementors only provide the property; this default reads its current value, so the
		// getter and any bindings on the property never disagree.
		return inConfigModeProperty().get();
	}
	
	/**
	 * Provide the command type that should execute the handler for 
	 * configuring this element.
	 * @return The command that opens the configuration.
	 */
	CommandType getConfigOpeningCommand();
	
}
