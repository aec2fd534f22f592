package de.evbenia.core.actions;

import java.util.Map;

/**
 * <p> An IActionHandler wraps an action. It further provides the description of the action which can be used e.g. in context menus.</p>
 *
 */
public interface IActionHandler {

	ActionKey getAction();
	
	String getActionDescription();
	
	Result run(Map<String, Object> parameters)throws Exception;
	
	
	/**
	 * Response of run. The content type is UTF-8 plain text unless the handler sets another.
	 */
	class Result {
		public String content;
		public String contentType = "text/plain; charset=UTF-8";
	}
}
