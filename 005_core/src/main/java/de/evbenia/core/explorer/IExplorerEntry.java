package de.evbenia.core.explorer;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.commands.elements.IRelatable;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * Generic access to elements to be shown within EVBENIA explorer. This interface particularly supports the cell
 * rendering.
 */
public interface IExplorerEntry extends IRelatable {

	/**
	 * Name property to be observed in the cell to be rendered.
	 *
	 * @return string property
	 */
	StringProperty getNameProperty();

	/**
	 * The style id to identify the corresponding entry used in the tree and stylesheet.
	 *
	 * @return unique id
	 */
	String getStyleId();

	/**
	 * Access to the protector that is used for overwriting undefined protectors.
	 *
	 * @return property object
	 */
	ObjectProperty<IViewProtector> protectorProperty();

	/**
	 * Get the list this entry belongs to.
	 *
	 * @return explorer content view list
	 */
	List<? extends IExplorerEntry> getContainingList(boolean allContent);
}
