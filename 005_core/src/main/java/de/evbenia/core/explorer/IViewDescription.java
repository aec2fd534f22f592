package de.evbenia.core.explorer;

import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.commands.elements.IManaged;

import java.util.List;

/**
 * Description of a view shown as entry in the EVBENIA explorer panels.
 */
public interface IViewDescription
		extends IExplorerEntry, IProtectedUnit, IManaged, Comparable<IViewDescription> {

	/**
	 * State of no connection to the storage and not all data loaded (complete folder or without loading data).
	 */
	static final int UNLOADED = 0;

	/**
	 * State of loading the data from storage at a later time.
	 */
	static final int LOADING = 1;

	/**
	 * State of loaded data.
	 */
	static final int LOADED = 2;

	/**
	 * Get the name (used to receive string properties) for the purpose of binding.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Set the name string.
	 *
	 * @param newValue new value
	 */
	void setName(String newValue);

	/**
	 * The unique ID describing the entry taking into account also the fixed data stored on disk.
	 *
	 * @return the ID
	 */
	int getID();

	/**
	 * Define the unique ID describing the entry taking into account also the fixed data stored on disk.
	 */
	void setID(int id);

	/**
	 * The state may be either of {@link #UNLOADED}, {@link #LOADING}, {@link #LOADED}.
	 *
	 * @param state the new state
	 *
	 * @see #UNLOADED
	 * @see #LOADING
	 * @see #LOADED
	 */
	void setState(int state);

	/**
	 * The name used to describe the file.
	 *
	 * @return the name of the file
	 */
	String getFileName();

	/**
	 * The file name extension used to characterise the view.
	 *
	 * @return the extension
	 */
	String getExtension();

	/**
	 * Set the protector of this view description.
	 */
	void setProtector(IViewProtector protector);

	/**
	 * By default the given protector exchanges this unit.
	 */
	default void exchangeProtector(IViewProtector protector) {
		// The protector performs the exchange and receives this unit as its argument. A null
		// protector throws NullPointerException here. Implementations that only store the
		// protector should override setProtector rather than this method.
		protector.exchangeUnit(this);
	}

	/**
	 * Provide explicit check for the current protector to be {@link de.evbenia.core.accessControl.ProtectorPersonal
	 * ProtectorPersonal}.
	 *
	 * @return the check for personal protector
	 */
	boolean isPersonal();

	/**
	 * Compare this view description with another using implementation-dependent defined characteristics.
	 *
	 * @param other the other to be compared with
	 * @return the comparison results per characteristic
	 */
	boolean[] compareDescription(IViewDescription other);

	/**
	 * Set from representing views.
	 *
	 * @param containing the list
	 */
	void setContainingList(List<? extends IExplorerEntry> containing);

}
