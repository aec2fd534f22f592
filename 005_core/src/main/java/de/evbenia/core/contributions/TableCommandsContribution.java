package de.evbenia.core.contributions;

import java.util.ArrayList;
import java.util.List;

/**
 * Contributions for one theme id. merge keys newLine, placeholderKey, dnds and keys by that id.
 */
public class TableCommandsContribution {

	/** the theme id. */
	public String id;
	public String placeholderKey;

	/** entry used for new lines */
	public EntryContribution newLine;

	public EntryContribution click;
	public EntryContribution dblClick;
	/** this list can be used by composites. */
	public List<EntryContribution> buttons = new ArrayList<>();
	/** the theme drag and drop declaration. */
	public List<DndContribution> dnds = new ArrayList	<>();
	/** theme key mapping. */
	public List<KeyContribution> keys = new ArrayList<KeyContribution>();
	/** availability of a global context menu. */
	public ContextContribution context;
}
