package de.evbenia.forms.ui.view.editors;

import de.evbenia.core.ui.system.events.KeyEvent;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.forms.ui.view.control.FormField;
import de.evbenia.forms.ui.view.view.AbstractDisplayFigure;

import java.util.List;

/**
 * The interface <code>IFormFieldEditor</code> must be implemented by all clients who
 * want to provide some editing functionality to a form.
 */
public interface IFormFieldEditor {
	
	/**
	 * Initializes the editor to work on a widget.
	 * 
	 * @param element the owning field
	 * @param widget the widget holding {@link FormField}
	 */
	void setContent(FormField element, AbstractDisplayFigure widget);
	
	/**
	 * Starts editing either by setting for keyboard input, showing a text field or a menu
	 * or whatever is appropriate. The optional parameter gives an indication about a user
	 * gesture (in this case a mouse event) that was the cause for this call.
	 * 
	 * @param me the causing mouse event (or <code>null</code>)
	 */
	void startEditing(MouseEvent me);
	
	/**
	 * Signal for finished editing by user interaction. It triggers all necessary actions
	 * to get the edited data applied.
	 * 
	 * @return true iff editing was ok
	 */
	boolean finishEditing();

	/**
	 * Gives the editor some keyboard input, either for initiating editing or to change the edited
	 * text.
	 * 
	 * @param kes a list of keyboard events
	 */
	void insert(List<KeyEvent> kes);
	
	/**
	 * Called before the object is forgotten. If the editor is still open, it should close.
	 */
	void cleanup();
}
