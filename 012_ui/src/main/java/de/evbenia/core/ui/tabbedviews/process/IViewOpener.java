package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.explorer.IViewDescription;

/**
 * In this interface we declare common utility methods for querying the
 * type identity of view-defining elements and related associated objects.
 *
 */
public interface IViewOpener {
	
	/**
	 * Returns the type of view description handled by this opener.
	 * @return The view description type.
	 */
	public Class<? extends IViewDescription> getDescriptionType();

	/**
	 * Returns the command type related to the considered view type.
	 * @return An instance of {@link CommandType}.
	 */
	public CommandType getCommandType();

	/**
	 * If a controller instance already exists for the passed view description,
	 * return it. Otherwise create a new one.
	 * @param viewDescription Some view description for which to create 
	 * or query a related instance of a descendant class of {@link CommonConfigController}. 
	 * @return A new or existing instance of a descendant class of {@link CommonConfigController}.
	 */
	public CommonConfigController<? extends IViewDescription> getOrCreateController(IViewDescription viewDescription);

	/**
	 * Returns the parameter handler for the passed controller.
	 * @param controller Some controller.
	 * @return The related {@link IParameterHandler}.
	 */
	public IParameterHandler getParameterHandler(CommonConfigController<? extends IViewDescription> controller);

}
