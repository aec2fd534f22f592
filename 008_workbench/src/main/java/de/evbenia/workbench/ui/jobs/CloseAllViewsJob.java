/*
 * Closes every view tab under the root block of the window that holds the active view tab. The
 * command is built from the active-tab observable, and execute does nothing while no tab is
 * active.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.tabbedviews.view.ViewTab;

/**
 * Closes all views in the window of the active view.
 */
public class CloseAllViewsJob extends Job{

    public static final CommandType COMMAND =
            new ExistenceCommandType(CloseAllViewsJob.class, () -> GeneralUIObservables.activeTab, true);
    
    @Override
    public void execute(final JobContext ctx) {
        ViewTab activeTab = GeneralUIObservables.activeTab.get();
        if (activeTab != null) {
            // The active tab is only used to find its window, so tabs in other windows stay open.
            for (ViewTab tab : activeTab.getWindow().getRootBlock().getAllViewTabs()) {
                // Null entries in the tab list are skipped.
                if (tab != null)
                    tab.close();
            }
        }
    }
    
}
