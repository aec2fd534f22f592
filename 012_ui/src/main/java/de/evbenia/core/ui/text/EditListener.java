package de.evbenia.core.ui.text;

/**
 * Told when the editing of a text ends.
 */
public interface EditListener {

	/**
	 * The edited value is to be taken over.
	 * 
	 * @return true if it was taken over
	 */
	boolean applyEditorValue();

	/**
	 * The editing was canceled.
	 */
	void cancelEditing();

	/**
	 * Listener doing nothing; override what is needed.
	 */
	class Stub implements EditListener {

		@Override
		public boolean applyEditorValue() {
			return true;
		}

		@Override
		public void cancelEditing() {
		}
	}
}
