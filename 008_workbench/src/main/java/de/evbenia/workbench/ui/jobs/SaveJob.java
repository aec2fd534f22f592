/*
 * Saves the current environment's repository data through its RepositoryPersistor. When the
 * command observes an environment, it stores that persistor in a static field, attaches a listener
 * for the end of saves, and builds the enabled binding. After a save that leaves the temporary new
 * repository in use, the setEmptyRepositoryLocation command runs; the listener is dropped once the
 * repository is no longer that temporary one.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ObserverCommandType;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.undo.UndoService;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.jobs.MoveRepositoryLocationJob;
import de.evbenia.startup.persistence.policies.RepositoryStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.IOException;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * A Job for saving models.
 *
 */
public class SaveJob extends Job {

    /**
     * Assigned each time the observer function runs; it stays null before that, so isEnabled
     * returns false.
     */
    private static BooleanBinding enabled;

    /**
     * The persistor of the last observed environment; execute relies on it being set.
     */
    public static RepositoryPersistor pers;

    public static final CommandType COMMAND = new ObserverCommandType<>(
            SaveJob.class, (ctx) -> StartUpManager.getDefault().environment,
            null, (env) -> {
                // The component is looked up by the persistor's simple class name.
                pers = (RepositoryPersistor) env.getComponent(RepositoryPersistor.class.getSimpleName());
                handleNewRepository();
                // Saving is enabled only when there are unsaved changes and readyToSave holds.
                return (enabled = UndoService.getDefault().dirty.and(AccessControlObservables.readyToSave));
            });

    /**
     * Check whether saving is allowed or not.
     */
    public static boolean isEnabled() {
        if (enabled != null && enabled.get())
            return true;
        return false;
    }

    private static void handleNewRepository() {
        // A new listener is added for each environment the command observes.
        pers.saving.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                    Boolean saving) {
                // Only the change to not saving, at the end of a save, is handled.
                if (!saving) {
                    // While the temporary file exists and is still in use,
                    // setEmptyRepositoryLocation runs. The listener stays for later saves as long
                    // as the temporary repository is still in use, and is removed otherwise.
                    if (isNewRepository(true)) {
                        EntryContribution cmd = CommandManager.getDefault().compiledCommands.get("setEmptyRepositoryLocation");
                        cmd.cwp.execute(new JobContext(null));
                        /*
                         * keeps listening as long as the repository is still
                         * the new temporary one
                         */
                        if (!isNewRepository(false))
                            observable.removeListener(this);
                    } else
                        observable.removeListener(this);
                }
            }
        });
    }

    /**
     * Checks whether the new temporary model file is used and has not been saved to another location yet.
     * 
     * @param checkExistence
     *            also checks for its existence
     */
    public static boolean isNewRepository(boolean checkExistence) {
        try {
            RepositoryStructurePolicy policy = StartUpManager.getDefault().getEnv().policy;
            // The expected path is the temporary location plus the '.jcmr' extension.
            String temp = RepositoriesManager.getNewTempRepositoryLocation().toString() + "."
                    + "jcmr";
            Resource appJcmrResource = policy.getAppJcmrResource(false);
            // True only when the resource path equals that path, the file exists if checkExistence
            // is set, and MoveRepositoryLocationJob has not flagged the new repository as saved.
            if (temp.equals(appJcmrResource.toString())
                    && (!checkExistence || appJcmrResource.exists())
                    && !MoveRepositoryLocationJob.isNewRepositorySaved) {
                return true;
            }
            return false;
        } catch (IOException e) {
            // An IOException counts as not a new repository.
            return false;
        }
    }

    @Override
    public void execute(final JobContext ctx) {
        // Saves through the persistor of the last observed environment.
        pers.saveData();
    }

}
