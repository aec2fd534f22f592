package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.Collections;
import java.util.List;

/**
 * The result of parsing a rule. It is equipped with the {@link IOperand} that
 * contains the path from the base {@link TypeDefinition} to the final
 * {@link PropertyDefinition}, together with the partitions where errors were
 * found. A reference to the later {@link PropertyDefinition} is also provided.
 */
public class ParsedRule {

	/**
	 * Cached lookups from the correct path, filled lazily by the getters below. A null result is
	 * not remembered, so the lookup repeats on each call while it yields nothing.
	 */
	private TypeDefinition baseType;
	private TypeDefinition resultingType;
	private PropertyDefinition resultingPd;
	public final IOperand path;
	public final List<RulePartition> errors;

	/**
	 * This constructor assumes a valid rule that fully aligns to the ViPER rule syntax.
	 * @param path - corresponding to the rule expression; never null
	 */
	public ParsedRule(IOperand path) {
		// Passing null errors gives an empty error list, so such a rule never reports errors.
		this(path, null);
	}

	/**
	 * This constructor will result in a invalid {@link ParsedRule} if errors are given.
	 * @param path - either the longest rule portion that can be parsed; may be null
	 * @param errors - that where generated within the analyzation process; may be null or empty
	 */
	public ParsedRule(IOperand path, List<RulePartition> errors) {
		this.path = path;
		// Null is normalised to an empty list so hasErrors() and callers need no null check. The
		// empty list cannot be added to.
		this.errors = errors != null ? errors : Collections.emptyList();
	}

	/**
	 * The rule is only valid if no errors are contained.
	 * @return - true if some error where discovered
	 */
	public boolean hasErrors() {
		return !this.errors.isEmpty();
	}
	
	/**
	 * @return - null if errors are contained
	 */
	public IOperand getCorrectPath() {
		return hasErrors() ? null : path;
	}
 
	/**
	 * @return - the type beginning the navigation
	 */
	public TypeDefinition getBaseType() {
		if(baseType != null){
			return baseType;
		}
		
		IOperand correct = getCorrectPath();
		return baseType = correct != null ? correct.getBaseType() : null;
	}

	/**
	 * @return - the type resulting the navigation
	 */
	public TypeDefinition getResultingType() {
		if(resultingType != null){
			return resultingType;
		}
		
		IOperand correct = getCorrectPath();
		return resultingType = correct != null ? correct.getResultingType() : null;
	}

	/**
	 * @return - the property resulting the navigation; may be null
	 */
	public PropertyDefinition getResultingPropDef(){
		if(resultingPd != null){
			return resultingPd;
		}
		
		IOperand correct = getCorrectPath();
		return resultingPd = correct != null ? correct.getResultingPropDef() : null;
	}
	
	/**
	 * @return - true if the rule is a single type segment without further regular segments
	 */
	public boolean isTypeRule() {
		IOperand path = getCorrectPath();
		return path != null && path.isTypeSegment() && path.getNextRegularSegment() == null; 
	}

	/**
	 * @return - true, if the outcome of the path needs to be numeric
	 */
	public boolean isNumericRule() {
		IOperand path = getCorrectPath();
		if(path == null){
			return false;
		}
		
		PropertyDefinition pd = path.getResultingPropDef();
		// A property for which hasValues() is true counts as non-numeric even when the path type
		// is numeric.
		return path.isNumericType() && (pd == null || !pd.hasValues());
	}

	/**
	 * @return - true, if the outcome of the path needs to be a date
	 */
	public boolean isDateRule(){
		IOperand path = getCorrectPath();
		return path != null && path.isDateType();
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof ParsedRule)){
			return false;
		}
		
		// Rules with errors compare by identity only. A valid rule compares by path with other
		// valid rules, and its path must then be non-null. Either way it stays consistent with
		// hashCode, which uses the path when present.
		if(hasErrors()){
			return super.equals(o);
		}else{
			return !((ParsedRule)o).hasErrors() && path.equals(((ParsedRule)o).path);
		}
	}
	
	@Override
	public int hashCode() {
		return path != null ? path.hashCode(): super.hashCode();
	}
}
