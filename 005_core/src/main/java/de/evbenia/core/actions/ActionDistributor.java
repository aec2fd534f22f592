package de.evbenia.core.actions;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of action handlers, filed under the concrete class of each handler's key. A single
 * shared instance is handed out by getDefault.
 */
public class ActionDistributor {	
	
	private static ActionDistributor singleton;
	
	private MapOfLists<Class<? extends ActionKey> , IActionHandler> actionMap = new MapOfLists<>();
	
	private ActionDistributor() {
		
	}
	
	public static synchronized ActionDistributor getDefault() {
		if(singleton == null) {
			singleton = new ActionDistributor();
		}
		
		return singleton;
	}
	
	/**
	 * Handlers are filed under the runtime class of their key, so looking up by a supertype such
	 * as ActionKey does not find subclass keys.
	 */
	public void registerAction(IActionHandler handler) {
		@SuppressWarnings("unchecked")
		final Class<? extends ActionKey> clazz = (Class<? extends ActionKey>) handler.getAction().getClass();
		
		Logger.debug(this, "register action: "+handler.getAction().id);
		
		this.actionMap.addElement(clazz, handler);
	}
	
	public List<ActionKey> getActions(Class<? extends ActionKey> type) {
		final List<IActionHandler> list = this.actionMap.getElements(type);
		
		final List<ActionKey> actions = new ArrayList<>();
		
		for(IActionHandler h : list) {
			actions.add(h.getAction());
		}
		
		return actions;
	}
	
	/**
	 * Matches by id only among handlers filed under the given class; returns null when none
	 * matches.
	 */
	public ActionKey getAction(Class<? extends ActionKey> actionType, String id) {
		for (IActionHandler h : this.actionMap.getElements(actionType)) {
			final ActionKey action = h.getAction(); 
			if(action.id.equals(id)) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Finds the handler based on the reference to the original action key. How a null result is handled is decided by the calling method.
	 * 
	 * @param action action for which we want the handler
	 * @return The registered handler if found or null in all other cases
	 */
	public IActionHandler getHandler(ActionKey action) {
		if(action!=null) {
			List<IActionHandler> list = this.actionMap.getElements(action.getClass());
		
			for(IActionHandler h: list) {
				// Identity comparison: a different key instance with the same id is not matched.
				if(h.getAction()==action) {
					return h;
				}
			}	
		}
		
		return null;
	}
}
