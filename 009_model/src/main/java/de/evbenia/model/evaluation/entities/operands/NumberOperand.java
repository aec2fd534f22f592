/*
 * Represents a numeric literal in a rule. It is parsed once at construction, as an int when
 * possible and otherwise as a double, and evaluates to a single IntegerElement or DecimalElement.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.List;

public class NumberOperand extends AbstractOperand {

	private boolean isInt;
	private int intNumber;
	private double doubleNumber;
	
	
	/**
	 * For example, "12" becomes an int and "1.5" a decimal. A token that parses as neither leaves
	 * a decimal of 0.0.
	 */
	public NumberOperand(String name){
		try{
			intNumber = Integer.parseInt(name);
			isInt = true;
		}catch(NumberFormatException e){
			try{
				doubleNumber = Double.parseDouble(name);
			}catch(NumberFormatException e2){}
		}
	}
	
	@Override
	public String getName() {
		if(isInt)
			return intNumber+"";
		return doubleNumber+"";
	}

	/**
	 * Decimals round half up via Math.round: 2.5 gives 3 and -2.5 gives -2.
	 */
	public int getIntValue(){
		return (int) ( (isInt) ? intNumber : Math.round(doubleNumber));
	}
	
	@Override
	public TypeDefinition getBaseElementType() {
		return getSegmentType();
	}
	
	@Override
	public TypeDefinition getSegmentType() {
		return ( (isInt) ? BaseTypeFactory.getIntegerType() : BaseTypeFactory.getDecimalType());
	}
	
	@Override
	public boolean isNumericSegment() {
		return true;
	}

	@Override
	public boolean isNegating() {
		return false;
	}

	/**
	 * The sign is folded into the stored value, which is why isNegating returns false. Only MINUS
	 * changes the value, and only while it is positive, so a second call leaves it negative.
	 */
	@Override
	public void setNegating(ITokens unary) {
		if(unary == Tokens.MINUS)
			if(intNumber > 0 || doubleNumber > 0){
				intNumber = - intNumber;
				doubleNumber = - doubleNumber;
			}
	}
	
	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) {
		ArrayList<IElement> results = new ArrayList<>();
		results.add( (isInt ? new IntegerElement(intNumber) : new DecimalElement(doubleNumber) ) );
		return results;
	}


	/**
	 * Compares printed forms, so int 2 ("2") and decimal 2.0 ("2.0") are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof NumberOperand))
			return false;
		return getName().equals(((NumberOperand)o).getName());
	}
	
	@Override
	public int hashCode(){
		return getIntValue();
	}

}
