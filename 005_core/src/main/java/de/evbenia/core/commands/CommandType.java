package de.evbenia.core.commands;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.ChangeTrigger;

import java.util.List;

/** A CommandType delivers the functionality a {@link CommandWithParams} needs to insert a command at an GUI control element.
 * It provides the connection to the implemented command, so the command can be executed.
 *
 */
public class CommandType {

	/**
	 * Per-instance flag, read by ConditionalCommandType for console tracing.
	 */
	public boolean DEBUG = false;

	public final Class<? extends Job> clazz;
	/** Name of a command without job class. */
	private String name;
	private ChangeTrigger<JobContext> jobFinished;
	private boolean running;

	public CommandType(Class<? extends Job> clazz)
	{
		this.clazz= clazz;
	}

	/**
	 * A command without job class, run by the {@link CommandHandler}s registered at the
	 * {@link CommandDistributor}.
	 */
	public CommandType(String name)
	{
		this.clazz = null;
		this.name = name;
	}

	/**
	 * With queued true, a follow-up command in a sequence starts only when the job calls
	 * runNextCommand.
	 */
	public CommandType(Class<? extends Job> clazz, boolean queued)
	{
		this(clazz);
		if (queued)
			jobFinished = new ChangeTrigger<JobContext>();
	}

	/** Initializes the context with the command. The default implementation utilizes {@link IElementManager} to decide
	 * if the command may be enabled here. All enablement is implemented by providing a boolean binding as property {@link JobContext#enabled}.
	 * @param ctx
	 * @param chain commands of the sequence initialized before this one
	 */
	public void initializeContext(JobContext ctx, List<CommandType> chain)
	{
		initializeContext(ctx);
	}

	public void initializeContext(JobContext ctx)
	{
		IElementManager mgr = ctx.getElementManager();
		ctx.setEnabled(mgr == null || mgr.isAllowed(this, ctx));
	}

	/** Release a context after usage. */
	public void releaseContext(IListeningJobContext ctx)
	{
	}

	/** Run the command with a context (including its clicked line and a focused line).
	 * If the context is disabled it is initialized once more before giving up.
	 * @param ctx
	 * @return The running Job or null if denied.
	 */
	public Job execute(JobContext ctx)
	{
		// A command without job class is run by its handlers, with the context's primary element.
		if (clazz == null)
		{
			CommandDistributor.handleCommand(this, new ActivityContext(ctx != null ? ctx.getPrimaryElement() : null), false);
			return null;
		}
		Job job = null;
		// Two passes: if the context is disabled on the first pass, it is initialized again and
		// checked once more.
		for (int i = 0; i < 2; ++i)
		{
			if (ctx == null || ctx.isEnabled())
			{
				// One job per CommandType at a time. A call made while a job is still running
				// returns null.
				synchronized (this)
				{
					if (running)
					{
						System.out.println("don't run the command a second time: " + clazz.getSimpleName());
						return null;
					}
					running = true;
				}

				try
				{
					job = (Job) clazz.getDeclaredConstructor().newInstance();
				}
				catch (Throwable e)
				{
					Logger.logInternalError(this, "Problems running job", e);
					running = false;
					return null;
				}
				final Job jobToRun = job;
				// The job runs on the calling thread if it asks for that, if there is no context,
				// or if the context queues. Otherwise execute returns the job before it finishes.
				if (jobToRun.sameThread || ctx == null || ctx.queue)
					runTheJob(jobToRun, ctx);
				else
					ExecutionEngine.runInNewThread(() -> runTheJob(jobToRun, ctx));

				break;
			}
			else if (i == 0)
				initializeContext(ctx);
		}
		return job;
	}
	
	private void runTheJob(Job job, JobContext ctx)
	{
		try
		{
			// The finish listener must exist before job.execute, so a runNextCommand call made
			// inside the job reaches it.
			if (isQueued())
				setFinishListener();
			if (ctx != null)
				ctx.cmd = this;
			job.execute(ctx);
		}
		catch (Exception e)
		{
			Logger.logInternalError(this, "Problems executing job " + job.getClass().getSimpleName(), e);
			return;
		}
		finally
		{
			// Cleared when job.execute returns, even if the job has handed work to another thread.
			running = false;
		}
	}

	public boolean isQueued()
	{
		if (jobFinished != null)
			return true;
		return false;
	}

	private void setFinishListener()
	{
		jobFinished.addListener(c -> 
		{
			// The listener removes itself, so each registration continues the sequence at most
			// once.
			c.remove();
			JobContext ctx = c.getData();
			if (ctx != null && ctx.nextCmds != null)
				ctx.nextCmds.execute(ctx);
		});
	}

	public void runNextCommand(JobContext ctx)
	{
		if (jobFinished != null)
			jobFinished.changed(ctx);
	}

	@Override
	public String toString()
	{
		return "CMD(" + (clazz != null ? clazz.getSimpleName() : name != null ? name : "no-class") + ")";
	}
}
