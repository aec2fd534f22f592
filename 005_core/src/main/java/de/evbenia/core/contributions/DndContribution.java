package de.evbenia.core.contributions;

public class DndContribution extends ContributionWithCommands {

	/** the drag and drop data type */
	public String type = "";
	/** other data types also supported for dropping */
	public String drop = "";

	/** returns the drag type and the comma separated drop types */
	public String[] getTypes() {
		// With type "a" and drop "b,c" the result is {"a", "a,b,c"}. With an empty drop it is
		// {"a", "a"}.
		String drops = (!drop.isEmpty() ? ((!type.isEmpty()? type + "," : "") + drop) : type);
		return new String[]{ type, drops };
	}
}
