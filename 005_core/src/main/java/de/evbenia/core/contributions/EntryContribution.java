package de.evbenia.core.contributions;

import de.evbenia.core.commands.CommandWithParams;

import java.util.ArrayList;
import java.util.List;

/**
 * One UI entry, whether a control, button, menu or icon entry, together with its optional click,
 * dblClick, dnd, keys and context delegations.
 */
public class EntryContribution extends ContributionWithCommands {

	/** some key words to use in entries */
	public static final String SEPARATOR = "separator";
	/**
	 * Keywords compared against entry values. SEPARATOR, for instance, is the literal "separator".
	 */
	public static final String TOGGLE = "toggle";
	public static final String FLASHING = "flashing";
	public static final String COLOR_ICON = "color-picker";
	public static final String WITH_ARROW = "with-arrow";

	public static final String MENU_RIGHT = "menu-right";

	/** for this abstraction of entries, this class is delegated via the class attribute. */
	public String clazz = "";

	/** for reference uses. */
	public String refId;

	/** defining the key in the user_interface properties for simple strings. */
	public String key;
	public String toggledKey; // key used in toggled state

	/** in prompt text texts, there can be a designated placeholder */
	public String promptTextKey;

	/** the returned label provider is used to retrieve the label from the selected element */
	public String elementProvider;

	/** usually a file name only */
	public String style;

	/** the fxml of the iconbar */
	public String iconFxml;

	// --- delegation of contribution actions; exclusive ---
	public EntryContribution click;
	public EntryContribution dblClick;
	public DndContribution dnd; // drag and drop

	public List<KeyContribution> keys = new ArrayList	<>();
	public ContextContribution context; // context menu, can be nullable

	/** this list can be used by composites. */
	public List<EntryContribution> entries = new ArrayList	<>(); // all sorta things

	public boolean hideIfDisabled;

	/** a contributed menu maybe enriched with the iconbar. */
	public List<EntryContribution> iconbars = new ArrayList<EntryContribution>();
	/** contributions for the menubar. */
	public List<EntryContribution> menubars = new ArrayList	<>();

	/** Returns the command of this entry, or of its click or double-click */
	@Override
	public CommandWithParams getCommand() {
		// Order of precedence is the own command, then the click command, then the double-click
		// command. The result is null when none has one.
		return cwp != null ? cwp
				: (click != null && click.cwp != null ? click.cwp
						: (dblClick != null && dblClick.cwp != null ? dblClick.cwp
								: null));
	}
}
