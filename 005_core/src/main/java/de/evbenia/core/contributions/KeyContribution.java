package de.evbenia.core.contributions;

/**
 * A key binding. merge lists it per theme or control id, so one id may hold several.
 */
public class KeyContribution extends ContributionWithCommands {

	/** may be null; can appear 0-many times for each composite. */
	public String key;
}
