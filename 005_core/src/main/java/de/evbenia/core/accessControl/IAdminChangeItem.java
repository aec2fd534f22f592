package de.evbenia.core.accessControl;

/**
 * Interface applied for indicating the nature of the given history item.
 */
public interface IAdminChangeItem {

	/**
	 * @return true if this item causes a creation of an unknown repository view
	 */
	public boolean isViewCreationItem();
	
	/**
	 * @return the ID of the concerning view
	 */
	public int getViewId();
	
}
