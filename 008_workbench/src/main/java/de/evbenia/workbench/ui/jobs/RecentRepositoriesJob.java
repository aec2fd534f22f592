/*
 * Builds menu entries for the recently used repositories. The entry provider binds the
 * controller's reversed list of repositories to its entries, creating one RepEntry per repository
 * and matching existing entries by reference. Choosing an entry runs SelectRepositoryJob with that
 * repository.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.menu.control.EnabledMenuEntry;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.workbench.ui.control.RecentRepositoryController;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.value.ObservableValue;

/**
 * Provides the menu entries for recently used repositories.
 */
public class RecentRepositoriesJob extends Job {
    
    public static final CommandType COMMAND = new ExistenceCommandType(RecentRepositoriesJob.class,
            () -> StartUpManager.getDefault().environment, false, true);

    public static final IEntryProvider entryProvider =
            new IEntryProvider.Stub<RepEntry>() {
                
        // Filled lazily by getFactory, so it stays null until initialize runs.
        private Function<Repository, RepEntry> factory;

        public void initialize() {
            RecentRepositoryController controller = new RecentRepositoryController();
            controller.initialize();
            // The binding uses getFactory() rather than the field, so the factory exists before
            // entries are built.
            ListBinding.bind(controller.reverseList, entries, getFactory(), mapper);
        }
        
        // A repository matches an entry only when it is the very same object held in e.rep; equals
        // is not used.
        private BiFunction<Repository, RepEntry, Boolean> mapper = (r, e) -> {
            return r == e.rep;
        };

        private Function<Repository, RepEntry> getFactory() {
            if (factory == null)
                factory = rep -> new RepEntry(rep);
            return factory;
        }
        
    };
    
    static class RepEntry extends EnabledMenuEntry {
        
        Repository rep;
        
        public RepEntry(Repository rep) {
            super(null);
            this.rep = rep;
            // The menu label follows the repository's display name. The raw cast lets the property
            // bind to the label.
            label().bind((ObservableValue) rep.displayName);
        }

        @Override
        public void execute() {
            // Selection goes through SelectRepositoryJob's command with the repository as the only
            // element of a new context.
            SelectRepositoryJob.COMMAND.execute(new JobContext(rep));
        }
        
    }


}
