package de.evbenia.core.commands.jobs;

/**
 * Marker Job to be executed without transaction when object 
 * is set or replaced.
 *
 */
public interface ISetValueTrigger {

}
