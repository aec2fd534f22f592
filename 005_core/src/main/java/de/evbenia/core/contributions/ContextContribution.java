package de.evbenia.core.contributions;

import java.util.ArrayList;
import java.util.List;

/**
 * A context menu declaration. Its entries may each contain one further level of entries.
 */
public class ContextContribution extends ContributionWithCommands {

	/** hides disabled entries of the context menu */
	public boolean hideIfDisabled;
	/** this element provider defines whether the menu must be updated, based on the table */
	public String elementProvider;

	/** this are the entries of the context menu */
	public List<EntryContribution> entries = new ArrayList<>();
}
