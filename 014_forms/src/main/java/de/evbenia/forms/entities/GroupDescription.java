/*
 * Holds the ids of grouped widgets and converts them to and from a text joined by ", ".
 */
package de.evbenia.forms.entities;

import de.evbenia.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for group descriptors.
 */
public class GroupDescription extends WidgetDescription {

	private static final String SEP = ", ";

	public final List<Integer> groupIds = new ArrayList<Integer>();

	public String getIds() {
		return StringUtil.join(this.groupIds,SEP);
	}

	public void setIds(String idString) {
		this.groupIds.clear();
		// Splitting needs the exact ", " separator; "3,7" is one unparsable part and is dropped,
		// and an empty string leaves the list empty.
		for (String id : idString.split(SEP)) {
			try { this.groupIds.add(new Integer(id)); } catch (NumberFormatException e) { /* ignore */ }
		}
	}


}
