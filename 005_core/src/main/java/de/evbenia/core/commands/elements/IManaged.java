package de.evbenia.core.commands.elements;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;

/**
 * Model classes implementing IManaged support the following functionality:
 * <p>
 * + provide a description See {@link #getDescription()} for details.
 * <br>
 * + mark new elements as {@link #setIsNewListener(IsNewListener) new} (in UndoManager), and allow new elements to be {@link #use(UndoManager) used}.
 * <br>
 * + switch deleted {@link #isDeleted() property}. 
 * <br>
 * + register exchangeable {@link #setHidden(boolean, TransactionalList) properties} (implemented by subclasses).
 *
 */
public interface IManaged {

	/** Use I18nMessage with description key with params of value strings. 
	 * Concatenate strings with addParam(). 
	 *  Passing  I18NKey e.g. from Expression Elements.xxx makes sense. */
	default II18nMsg getDescription() {
		// By default the description is just toString() wrapped as a message.
		return new I18NWrapper(toString());
	}

	/** Register a listener to be called after the {@link IManaged} object was created.*/
	void setIsNewListener(IsNewListener listener);

	boolean isNew();
	/** Call when an IManged object is brought on the stage e.g. via D&D.
	 * Call any IsNewListener.
	 */
	boolean use(UndoManager undoMgr);

	/**
	 * Set to true by CopyElementJob and NewElementJob once they have created an element.
	 */
	void setNewlyCreated(boolean b);

	boolean isNewlyCreated();

	BooleanExpression deletedProp();

	default boolean isDeleted() {
		// Reads deletedProp, so isDeleted and the property can never disagree.
		return deletedProp().get();
	}

	/**
	 * Jobs delete elements reversibly: undo and redo only toggle this flag.
	 */
	void setDeleted(boolean b);
	
	/** Use when an exchangeable property value of a {@link IManaged} item changes and the GUI
	 * represents them in separate tree cells. */
	void setHidden(boolean hidden, TransactionalList<?> trans);

	void addHiddenListener(TransactionalList<?> trans, InvalidationListener updateNameListener);

	/**
	 * Takes only the list, so a hidden listener is identified by the list it was added for.
	 */
	void removeHiddenListener(TransactionalList<?> trans);
	
	void resetDirty();

	public static interface IsNewListener {
		/**
		 * Receives the undo manager that was passed to use().
		 */
		void use(UndoManager undoManager);
	}

	
}
