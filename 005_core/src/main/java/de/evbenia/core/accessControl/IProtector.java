package de.evbenia.core.accessControl;

/**
 * Every answer depends on the calling context, so results may differ per caller.
 */
public interface IProtector {

	/**
	 * @return true if the read operations is available in the calling context
	 */
	boolean isReadEnabled();
	
	/**
	 * @return true if the edit operation is available in the calling context
	 */
	boolean isEditEnabled();
	
	/**
	 * @return true if the delete operation is available in the calling context
	 */
	boolean isDeleteEnabled();
	
}
