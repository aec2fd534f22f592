/*
 * Job that has the meta model manager of the startup environment create its initial type.
 */
package de.evbenia.model.metamodel.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

/**
 * Creates the initial type
 */
public class CreateInitialTypeJob extends Job { 

  /**
   * The command type
   */
  public static final CommandType COMMAND = new CommandType(
      CreateInitialTypeJob.class);

  /**
   * Synchronized on the job instance, so concurrent calls on the same job run one after the other.
   */
  @Override
  public synchronized void execute(JobContext ctx) {
    Environment env = StartUpManager.getDefault().getEnv();
    // Without a startup environment the job ends with no effect; otherwise the component
    // registered as MetaModelManager is fetched and cast.
    if (env != null) {
      MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
      mmm.createInitialType();
    }
  }

}
