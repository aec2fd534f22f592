package de.evbenia.core.ui.find;

/**
 * Interface of find targets
 */
public interface IFindTarget {
	/**
	 * Whether the find handler may be enabled for this target.
	 */
	boolean canEnableFindHandler();
	/**
	 * May return null; the dialog then has no controller.
	 */
	public IFindController getFindController();
	public boolean isShowing();
	/**
	 * Prefills an empty search field; null leaves it unchanged.
	 */
	public String getCurrentText();
}
