package de.evbenia.core.accessControl;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.beans.property.BooleanProperty;

/**
 * Interface applied for defining access profile to concrete views.
 */
public interface IViewProtector extends IProtector {

	/**
	 * @return true if a user specific or unpublished view
	 */
	BooleanProperty personal();
	
	/**
	 * <code>UserName</code> of the owner.
	 * @return account name 
	 */
	String getOwner();
	
	void exchangeUnit(IViewDescription unit);
	
	/**
	 * Forwarding the calls from the model or the usage in the calling object.
	 * @param listener to be performed if any relevant change is made  
	 */
	void addChangeListener(ChangeTrigger.Listener<Void> listener);
	
	/**
	 * Removes a listener added through addChangeListener. Void listeners receive no value, only
	 * the notice that something relevant changed.
	 */
	void removeChangeListener(ChangeTrigger.Listener<Void> listener);

}
