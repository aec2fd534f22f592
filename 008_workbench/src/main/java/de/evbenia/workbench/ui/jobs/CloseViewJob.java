/*
 * Closes the view tab that is currently active.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.GeneralUIObservables;

/**
 * Closes the active view.
 */
public class CloseViewJob extends Job {
    
    public static final CommandType COMMAND =
            new ExistenceCommandType(CloseViewJob.class, () -> GeneralUIObservables.activeTab, true);
    
    @Override
    public void execute(final JobContext ctx) {
        // There is no null check, so an active tab must exist when execute runs, or get() returns
        // null and close throws.
        GeneralUIObservables.activeTab.get().close();
    }
    
}
