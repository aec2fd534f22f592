package de.evbenia.core.accessControl;

import de.evbenia.core.commands.elements.IManaged;

/**
 * A managed element protected by an {@link IProtector}.
 *
 */
public interface IProtectedUnit extends IManaged {

	/**
	 * @return the {@link IProtector} of this unit
	 */
	IProtector getProtector();
	
}
