/*
 * Handles the external request "tableNames": it fetches the "ViewsManager" component from the
 * start-up environment, collects the names of its visible table views and returns them as a JSON
 * object under the key "tableNames".
 */
package de.evbenia.views.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.core.actions.ExternalRequestAction;
import de.evbenia.core.actions.IActionHandler;
import de.evbenia.core.utils.JSONUtil;
import de.evbenia.startup.StartUpManager;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.TableDescription;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Returns the names of all visible tables in JSON format. 
 *
 */
public class GetTableNamesAction implements IActionHandler {
	
	private ExternalRequestAction action;

	@Override
	public ActionKey getAction() {
		if(action == null)
			action = new ExternalRequestAction("tableNames");
		
		return action;	
	}

	@Override
	public String getActionDescription() {
		return "get the names of all tables";
	}
	
	@Override
	public Result run(Map<String, Object> params) throws Exception {
	
		// The component is looked up by name and cast, so it must be registered as a
		// ViewDescriptionsManager before this action runs.
		ViewDescriptionsManager mgr = (ViewDescriptionsManager) StartUpManager.getDefault().getEnv().getComponent("ViewsManager");
		List<TableDescription> views = mgr.getAllVisibleTableViews();
		
		// Names keep the order of the view list, and duplicates are not removed.
		List<String> names = views.stream().map(v -> v.getName()).collect(Collectors.toList());
		Map<String, Object> map = JSONUtil.addList("tableNames", null, names);
		
		return JSONUtil.asJSON(map);
		
	}

}
