/*
 * Handles the external request "table": it reads the view name from the request parameters and
 * returns that table's content as JSON, built by TableContentToJSONExtractor.
 */
package de.evbenia.views.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.core.actions.ExternalRequestAction;
import de.evbenia.core.actions.IActionHandler;
import de.evbenia.views.table.process.TableContentToJSONExtractor;

import java.util.Map;

/**
 * Returns a (specific view/table) in JSON format. 
 *
 */
public class GetJSONfromTableAction implements IActionHandler {
	
	private ExternalRequestAction action;

	@Override
	public ActionKey getAction() {
		// The action key is created on first request and reused afterwards.
		if(action == null)
			action = new ExternalRequestAction("table");
		
		return action;	
	}

	@Override
	public String getActionDescription() {
		return "get table as JSON";
	}
	
	@Override
	public Result run(Map<String, Object> params) throws Exception {
		
		/*
		 * Retrieve the table name and get the content.
		 */
		String viewName = (String) params.get("name");
		// A new extractor is built for each call; a missing "name" parameter reaches it as null.
		return new TableContentToJSONExtractor().getTableContent(viewName);
		
	}

}
