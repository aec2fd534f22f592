/*
 * Declares one boolean check, isAllowed, for implementers.
 */
package de.evbenia.core.commands;

public interface IFileConsumer
{
	boolean isAllowed();
}
