/*
 * Identifies an action by a non-null string id, from which equality, hash code, ordering and
 * string form are all derived.
 */
package de.evbenia.core.actions;

public class ActionKey implements Comparable<ActionKey> {

	public final String id;
	
	public ActionKey(String id) {
		if(id==null) {
			throw new de.evbenia.core.utils.InternalError("An action key needs an id");
		}
		
		this.id = id;
	}
	
	@Override
	public boolean equals(Object o) {
		// The subclass is not compared, so an ExternalRequestAction and an OnCellClickAction with
		// the same id are equal.
		if(!(o instanceof ActionKey)) {
			return false;
		}
		
		if(this.id.equals(((ActionKey) o).id)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public int compareTo(ActionKey o) {
		return this.id.compareTo(o.id);
	}
	
	@Override
	public String toString() {
		return this.id;
	}
}
