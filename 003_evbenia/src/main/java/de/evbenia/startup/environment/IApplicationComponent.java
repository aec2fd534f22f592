package de.evbenia.startup.environment;

/**
 * <p> 
 * 	Intended to be used to add components to the application. This expanded 
 * 	controller is responsible for starting and initializing different components. Any 
 * 	kind of element management for the core, the source code control system or support 
 * 	local functionality can be achieved via this interface.
 * </p>
 * <p> 
 * 	As a special case, e.g. a layered application structure, each component may rely on 
 * 	a basic set of components for valid execution. <br>All components have to be 
 * 	initialized prior to use, so we introduce a &quot;priorityLevel&quot;. 
 * </p>
 *
 */
public interface IApplicationComponent {

	/**
	 * Key under which Environment stores and looks up the component. A repeated id replaces the
	 * earlier component, see ComponentIds.
	 */
	String getId();
	
	/**
	 * @return Defines availability within the application lifecycle.
	 */
	double getPriorityLevel();
	
	/**
	 * @param env The environment of the component.
	 */
	void initialize(Environment env);
	
	/**
	 * @throws Exception When the component cannot be started.
	 */ 
	void start() throws Exception;
	
	/**
	 * Dispose also local objects here.
	 */
	void dispose();

}; // ~ IApplicationComponent
