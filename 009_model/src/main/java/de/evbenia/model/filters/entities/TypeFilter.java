package de.evbenia.model.filters.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

/**
 * Represents a specific filter regarding a type and a path within this type.
 * An attached {@link ParsedRule} object holds the parsed path
 * and may provide correct path information.
 *
 */
public class TypeFilter {
	/**
	 * Allowed values of cascadeType. The default field value 0 means NO_CASCADE.
	 */
	public static final int NO_CASCADE = 0;
	public static final int SHOW_INTERMEDIATES = 1;
	public static final int AS_LIST = 2;
	public static final int FULL_PATH = 3;
	
	/**
	 * The filter path string of this <code>TypeFilter</code>.
	 */
	public String path = "";
	/**
	 * Name of the type with which a filter is associated.
	 */
	public String type = "";
	/**
	 * How filter specifications are to be cascaded regarding intermediate types.
	 */
	public int cascadeType;
	
	/**
	 * List of simple conditional elements.
	 */
	public final TransactionalList<SimpleFilterCondition> conditions = 
			new TransactionalList<SimpleFilterCondition>();
	
	
	/**
	 * The rule object guiding parsing of the specified filter path.
	 */
	public transient ParsedRule rule;
	public transient TypeDefinition td;
	
	public IOperand getCondition() {
		// Null when no rule is attached.
		return rule != null ? rule.getCorrectPath() : null;
	}
	
	public void setTd( TypeDefinition td ) {
		this.td = td;
		// A null td keeps the previous type name, so the stored name survives until a type is
		// assigned again.
		if ( td != null ) {
			type = td.getName();
		}
	}
	
	/**
	 * Updates the type name and the path string from the assigned type and
	 * {@link ParsedRule} instance.
	 * @return Was the type name or the path changed?
	 */
	public boolean updateRules() {
		boolean needSave = false;
		// Resyncs the stored name after the type definition was renamed.
		if ( td != null && !type.equals(td.getName()) ) {
			setTd( td );
			needSave = true;
		}
		if ( rule != null && rule.path != null &&
				!path.equals(rule.path.toString()) ) {
			// With conditions present the path string is cleared instead of rebuilt from the rule.
			// Without them it takes the rule's corrected path, or "" when there is none.
			if (!conditions.isEmpty()) {
				path = "";
			} else {
				IOperand correctPath = rule.getCorrectPath();
				this.path = correctPath != null ? correctPath.toString() : "";
			}
				
			needSave = true;
		}
			
		return needSave;
	}
	
	/**
	 * Returns the first condition with this id, or null.
	 */
	public SimpleFilterCondition getCondition( int hlId ) {
		for ( SimpleFilterCondition cond : conditions )
			if ( cond.hlId == hlId )
				return cond;
		return null;
	}
}
