/*
 * Base class that CommandType instantiates; if sameThread is true, CommandType runs execute
 * directly.
 */
package de.evbenia.core.commands;

public abstract class Job
{

	public boolean sameThread = true;
        
	public void execute(JobContext ctx)
	{
		System.out.println("Job " + getClass().getSimpleName() + " no execution method implemented");
	}
}
