package de.evbenia.core.explorer;

import de.evbenia.core.commands.elements.IViewDescriptionController;

/**
 * Implementations allow for registering open views. Those implementations can by registered by views in order to
 * receive statistics about dirtiness, i.e. whether all are saved before closing the workspace.
 *
 * @param <V>
 *            the view description to be dealt with in this implementation
 */
public interface IViewManager<V extends IViewDescription> {

	/**
	 * Register as dirty view controller using a view description.
	 *
	 * @param controller
	 *            associated
	 * @param desc
	 *            describing
	 */
	void registerDirtyView(IViewDescriptionController<V> controller, V desc);

	/**
	 * Check if view is registered currently.
	 *
	 * @param desc
	 *            used to store view
	 * @return true if contained
	 */
	boolean isRegistered(V desc);

	/**
	 * Unregister from saving workspace structure.
	 *
	 * @param desc
	 *            described by
	 */
	void unregisterFromSaving(V desc);

	/**
	 * Persist the view description specified.
	 *
	 * @param desc
	 *            to persist
	 */
	void persistViewDescription(V desc);
}
