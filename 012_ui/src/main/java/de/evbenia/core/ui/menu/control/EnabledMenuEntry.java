/*
 * Menu entry that forces each context it is given to enabled before the base class binds that
 * context's enabled state.
 */
package de.evbenia.core.ui.menu.control;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.II18nMsg;

public class EnabledMenuEntry extends MenuEntry {
	
	public EnabledMenuEntry(II18nMsg msg)  {
		super(msg);
	}
	
	@Override
	@SuppressWarnings("hiding")
	public void setContext(JobContext ctx)  {
		// A null context fails here before reaching the base class.
		ctx.setEnabled(true);
		super.setContext(ctx);
	}
}
