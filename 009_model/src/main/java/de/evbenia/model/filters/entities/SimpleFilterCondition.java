package de.evbenia.model.filters.entities;

/**
 * A single condition of a {@link TypeFilter}: a column (headline id or path), an equation
 * and a value, joined to the conditions before it by a grouping code.
 */
public class SimpleFilterCondition {
	/**
	 * Id of the headline whose column is tested; -1 when there is none.
	 */
	public int hlId = -1;
	/**
	 * How this condition is joined to the ones before it (none, or, and).
	 */
	public int grouping;
	/**
	 * Index of the equation in Tokens.equations.
	 */
	public int equation;
	/**
	 * Kind of the filter value.
	 */
	public int type;
	/**
	 * The value compared against, as text.
	 */
	public String value = "";
	/**
	 * The column path as text; used when no headline matches.
	 */
	public String path = "";
}
