/*
 * Removes duplicates from a list, keeping the first occurrence of each and the input order.
 * Without a parameter, elements are compared by string value. With a parameter, the parameter is
 * evaluated per element, and elements whose results form the same key count as equal. When the
 * input is empty, the parameter's own results are deduplicated by string value instead.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SingleFunction extends AbstractListFunction
{
	public SingleFunction(Functions functionName)
	{
		super(functionName);
	}

	@Override
	public TypeDefinition getSegmentType()
	{
		// A base type takes precedence; otherwise the first operand's resulting type describes
		// this segment, or null without one.
		TypeDefinition baseTd = this.getBaseType();
		if (baseTd != null)
			return baseTd;
		
		IOperand op = this.getFirstOperandIfApplicable();
		return op != null ? op.getResultingType() : null;
	}

	@Override
	public IOperand getThisOrNextRelevantSegment()
	{
		// With a parameter, this segment is relevant itself. Without one, the search moves on to
		// the next segment and ends in null.
		return !this.operands.isEmpty() ? this : (this.nextSegment != null ? ((AbstractOperand)this.nextSegment).getThisOrNextRelevantSegment() : null);
	}
	
	@Override
	public List<ParamDefinition> getOptionalParameter()
	{
		return Arrays.asList(ParamDefinition.Any);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException 
	{
		checkEitherParametersOrParent();
	}
	
	@Override
	public void checkOperandType(IOperand param, int parametersCounter) throws ValidationFailedException
	{
		// At most one parameter, of any type, is allowed.
		if (parametersCounter > 0)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx) throws EvaluationException
	{	
		// without parameters
		if (operands.isEmpty())			
			return uniqueElements(evaluatedInput, null, ctx);

		// nothing as input
		if (evaluatedInput.isEmpty())
		{
			// Here the parameter acts as a source of values rather than as a key.
			evaluatedInput = operands.get(0).evaluate(evaluatedInput, ctx);		// work with results of expression as inputs
			return uniqueElements(evaluatedInput, null, ctx);
		}
		else if (!evaluatedInput.isEmpty()) // at least one element
			return uniqueElements(evaluatedInput, operands.get(0), ctx); 

		// without input and with condition, then return input unmodified
		return evaluatedInput;
	}
	
	private List<IElement> uniqueElements(List<IElement> inputList, IOperand op, EvaluationContext ctx) throws EvaluationException
	{
		List<IElement> results = new ArrayList<IElement>();
		
		// none parameter expression
		if (op == null)
		{
			// Keys are string values, so elements of different types with the same text count as
			// duplicates.
			HashSet<Object> exists = new HashSet<Object>();
			
			for (IElement element : inputList)
			{
				if (!exists.contains(element.getStringValue()))
				{
					exists.add(element.getStringValue());
					results.add(element);
				}
			}
			
			return results;
		}
		
		// parameter expression
		HashSet<Object> exists = new HashSet<Object>();
		
		for (IElement element : inputList)
		{
			// Each element is evaluated against the parameter to get its key values.
			List<IElement> values = Evaluator.evaluateElement(element, op, ctx);
			
			// Several values become a list of strings, so ["a", "b"] and ["ab"] stay distinct. One
			// value or none becomes a string, and every element whose parameter yields nothing
			// gets the key "", so they collapse to the first.
			Object key = values.size() > 1 ? makeListKey(values) : makeStringKey(values);
			
			if (!exists.contains(key))
			{
				exists.add(key);
				results.add(element);
			}
		}
		
		return results;		
	}
	
	private static List<Object> makeListKey(List<IElement> list)
	{
		List<Object> key = new ArrayList<Object>();
		for (IElement param : list)
		{
			// Null values are skipped, so the key holds only the strings of non-null values.
			Object value = param.getValue();
			if (value != null)
				key.add(value.toString());
		}
		return key;
	}
	
	public static String makeStringKey(List<IElement> list)
	{
		// Several values are joined without a separator, so "a","bc" and "ab","c" both give "abc".
		if (list.size() > 1)
		{
			StringBuilder sb = new StringBuilder();
			for (IElement param : list)
			{
				Object value = param.getValue();
				if (value != null)
					sb.append(value.toString());
			}
			
			return sb.toString();
		}
		else if (list.size() == 1)
		{
			Object value = list.get(0).getValue();
			if (value != null)
				return value.toString();
		}
		
		// No values, or a single null value, give the empty string.
		return "";
	}
}
