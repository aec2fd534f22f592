package de.evbenia.core.actions;

/**
 * This type of action can be used to handle external requests.
 *
 */
public class ExternalRequestAction extends ActionKey {

	/**
	 * The name becomes the key id; ActionKey rejects a null name.
	 */
	public ExternalRequestAction(String name) {
		super(name);
	}
}
