/*
 * Handles the command by scanning all open view areas for one that shows the context's view
 * description and can show its configuration. An area shows the description when its key is that
 * description or a ParametricViewKey that matches it. The first such area is activated and shows
 * its configuration, and the search stops there. If no area qualifies, nothing happens.
 */
package de.evbenia.tableview.ui.handlers;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.commands.CommandHandler;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.ui.tabbedviews.process.ParametricViewKey;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.IConfigurableViewArea;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;

/**
 * Handles the "open view config" command: the open view of the context's view description is
 * activated and shows its configuration.
 */
public class OpenViewConfigHandler extends CommandHandler {

	public static final CommandType COMMAND = new CommandType("open view config");

	public OpenViewConfigHandler(Object owner) {
		super(owner, COMMAND);
	}

	@Override
	public void execute(ActivityContext ctx) {
		checkInputType(ctx, IViewDescription.class);
		IViewDescription desc = (IViewDescription) ctx.primaryElement;
		ViewWindowsManager windowsMgr = ViewWindowsManager.getDefault();
		for (IViewArea area : windowsMgr.getAllViews()) {
			Object key = area.getViewKey();
			// Plain keys are compared by identity, while parametric keys decide through matches.
			boolean shows = key == desc || (key instanceof ParametricViewKey && ((ParametricViewKey) key).matches(desc));
			if (shows && area instanceof IConfigurableViewArea && ((IConfigurableViewArea) area).canShowConfig()) {
				windowsMgr.activateView(key);
				((IConfigurableViewArea) area).showConfig(true, true);
				return;
			}
		}
	}
}
