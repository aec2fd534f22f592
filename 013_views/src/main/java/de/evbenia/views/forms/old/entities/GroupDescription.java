package de.evbenia.views.forms.old.entities;

import de.evbenia.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a group of widgets, that are part of the form deliberately.  
 */
public class GroupDescription extends WidgetDescription {

	private static final String SEP = ", ";

	/**
	 * Collection of group ids.
	 */
	public final List<Integer> groupIds = new ArrayList<Integer>();

	/**
	 * Composite containing the ids of the group as output string.
	 * Each id is seperated by ", ".
	 * @return Ids output string.
	 */
	public String getIds() {
		// Joined with ", " so that setIds splits the string back into the same ids.
		return StringUtil.join(groupIds, SEP);
	}
	
	/**
	 * Split input string with respect to the delemiter ", " and inferes the ids of the group
	 * from this string entries (if possible). 
	 * @param idString Composite id string. 
	 */
	public void setIds(String idString) {
		// Old ids are dropped even if nothing parses. The split needs exactly ", ", so "1,2" is
		// one unparsable entry and gives an empty list.
		groupIds.clear();
		for (String id : idString.split(SEP)) {
			try {
				groupIds.add(new Integer(id));
			} catch (NumberFormatException ne) {}
			
		}
	}
	
}
