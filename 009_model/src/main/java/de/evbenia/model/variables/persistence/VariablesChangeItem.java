/*
 * Describes one change to a global variable for the change-record log: a kind code, the variable's
 * id and, for renames, type changes and rule changes, the new string value.
 */
package de.evbenia.model.variables.persistence;

import de.evbenia.core.undo.IChangeItem;

public class VariablesChangeItem implements IChangeItem{
	
	/**
	 * Kind codes kept in the type field. Only NAME, TYPE and RULE carry a string, and the loader
	 * and saver read and write one only for those three.
	 */
	public static final int CREATE = 1;
	public static final int DELETE = 2;
	public static final int NAME = 3;
	public static final int TYPE = 4;
	public static final int RULE = 5;
	
	public final int type;
	public final int id;
	/**
	 * Holds the new name, type or rule path, depending on the kind. It stays null for CREATE and
	 * DELETE.
	 */
	public String  name;
	
	public VariablesChangeItem(int type,int id) {
		this.type = type;
		this.id = id;
	}
	public VariablesChangeItem(int type,int id,String name) {
		this(type,id);
		this.name = name;
	}
	
	/**
	 * Record type 5 marks variable changes. The loader and saver compare against it to claim only
	 * their own records.
	 */
	public byte getType() {
		// change record type of variable changes
		return 5;
	}

	/**
	 * Adds kind, id and the name's hash. For example, CREATE of id 42 gives 1 + 42 = 43. The int
	 * sum wraps around when a large hash code overflows it.
	 */
	public int getCheckSum() {
		return type + id + (name != null ? name.hashCode() : 0);
	}

	public String toString() {
		switch(type) {
		case CREATE:return "Global variable created";
		case DELETE:return "Global variable deleted";
		case NAME: return "Variable name changed: "+name;
		case TYPE: return "Variable type changed: "+name;
		case RULE: return "Variable rule changed: "+name;
		}
		return super.toString();
	}
}
