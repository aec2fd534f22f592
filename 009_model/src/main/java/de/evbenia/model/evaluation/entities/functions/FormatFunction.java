/*
 * Converts each input element to text. Date elements use a DateFormatter, numeric elements use a
 * NumberFormatter, and all other elements use their plain string value. The first operand supplies
 * the pattern, and an optional second operand supplies the values to format in place of the input
 * elements. Each formatter is built lazily, from the pattern evaluated for the first date or
 * numeric element, and kept in a field. Later elements and later evaluations on the same instance
 * reuse that formatter without evaluating the pattern again.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of the format(.) function for formatting date and numeric values.
 */
public class FormatFunction extends AbstractStringFunction implements IVectorFunction {

	/**
	 * Stays null until the first date element is formatted, then is reused for every later date
	 * element.
	 */
	DateFormatter dateFormatter;
	
	/**
	 * Built from the first numeric element; its integer flag comes from that element's type.
	 */
	NumberFormatter numberFormatter;
	
	public FormatFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Text);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if(this.operands.isEmpty()) throw new ValidationFailedException(ValidationError.DOUBLEQUOTE_EXPECTED);
		// A single pattern operand is accepted only when the inherited baseTd is the string base
		// type; otherwise a second operand is required.
		if(this.operands.size() == 1 && baseTd != BaseTypeFactory.getStringType()) 
			throw new ValidationFailedException(ValidationError.MORE_PARAMETERS_EXPECTED);
		if(this.operands.size() > 2) 
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	@Override
	protected boolean useElementsFromInput() {
		// With one operand, the input elements are formatted; with two,
		// evaluateOperandsToInputList builds them from the second operand.
		if(operands.size() <= 1) return true;
		return false;
	}
	
	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx) throws EvaluationException {
		ArrayList<IElement> results = new ArrayList<IElement>();			
		// Starts at index 1 because operand 0 is the pattern.
		for(int i=1; i < operands.size(); i++) { 
			results.addAll(Evaluator.evaluateElement(element, operands.get(i), ctx));
		}	
		return results;
	}	

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		for(IElement element: elements) {						
			TypeDefinition td = element.getType();
			String text = "";
			// Dates are detected by identity with the shared date base type instance.
			if(td == BaseTypeFactory.getDateType()) {
				if(dateFormatter == null) {
					List<IElement> list = Evaluator.evaluateElement(element, operands.get(0), ctx);
					// If the pattern operand yields nothing, an empty pattern is passed to the
					// formatter.
					String pattern = !list.isEmpty() ? list.get(0).getStringValue() : ""; 
					dateFormatter = new DateFormatter(pattern, true);					
				}
				text = dateFormatter.format(element);
			} else if(td instanceof INumericTypeDefinition) {
				if(numberFormatter == null) {
					List<IElement> list = Evaluator.evaluateElement(element, operands.get(0), ctx);
					String pattern = !list.isEmpty() ? list.get(0).getStringValue() : ""; 
					// The integer flag comes from the element that triggers creation and is kept
					// for every later numeric element.
					numberFormatter = new NumberFormatter(pattern, td == BaseTypeFactory.getIntegerType());
				}
				text = numberFormatter.format(element);				
			} else text = element.getStringValue();
			
			// Adds one string per input element, in input order.
			results.add(new StringElement(text));
		}
		return results;
	}

}
