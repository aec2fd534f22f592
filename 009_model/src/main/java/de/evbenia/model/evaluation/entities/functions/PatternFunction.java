/*
 * Matches a regular expression against the start of each input text. For each match it returns
 * either the whole matched prefix or a string built from group references and literal parts. With
 * one operand, that operand is the pattern for the function's own input. Otherwise operand 1 is
 * the pattern and operand 0's values are the texts. If operand 1 is numeric or does not compile,
 * operand 0 becomes the pattern and building starts at operand 1. Patterns that do not compile
 * yield an empty list, not an error.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatternFunction extends AbstractStringFunction
{
	public PatternFunction(Functions functionName)
	{
		super(functionName);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{
		if (this.operands.isEmpty())
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
	}
	
	@Override
	public void checkOperandType(IOperand param, int counter) throws ValidationFailedException
	{
		if (param == null)
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);		
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx) throws EvaluationException
	{
		List<IElement> results = new ArrayList<IElement>();
		
		if (operands.size() < 1)
			return results;
		
		// Evaluated first because it is either the texts to search or the pattern itself; an empty
		// result leaves nothing to do.
		List<IElement> input = operands.get(0).evaluate(evaluatedInput, ctx);
		
		if (input.isEmpty())
			return results;
		
		// Index of the first operand that builds output; it stays 2 while operands 0 and 1 are
		// texts and pattern.
		int start = 2;
		Pattern pat = null;
		
		if (operands.size() == 1)
		{
			try
			{
				pat = Pattern.compile(input.get(0).getStringValue());
				// Operand 0 was the pattern, so the texts come from the function's own input.
				input = evaluatedInput;
			}
			catch (PatternSyntaxException ex)
			{
				return results;
			}
		}
		else
		{
			try
			{
				// A numeric second operand is a group index, not a pattern; throwing jumps to the
				// fallback below, where operand 0 is the pattern.
				if (operands.get(1).isNumericType())
					throw new PatternSyntaxException("", "", 0);
				
				List<IElement> patList = operands.get(1).evaluate(evaluatedInput, ctx);
				if (patList.isEmpty())
					return results;
				pat = Pattern.compile(patList.get(0).getStringValue());
			}
			catch (PatternSyntaxException ex)
			{
				try
				{
					// Fallback, also taken when operand 1's string fails to compile; only the
					// first value of operand 0 is used as the pattern.
					pat = Pattern.compile(input.get(0).getStringValue());
					start = 1;
					input = evaluatedInput;
				}
				catch (PatternSyntaxException ex2)
				{
					return results;
				}
			}
		}	
		
		for (IElement opElement : input)
		{
			String value = opElement.getStringValue();			
			Matcher m = pat.matcher(value);
			
			// match at the beginning of the text
			if (!m.lookingAt())
				continue;
			
			// no groups expected
			if (operands.size() <= start)
			{
				// Reached when no operand follows the pattern, for example a single operand or
				// just texts plus pattern.
				results.add(new StringElement(m.group()));
				continue;
			}
			
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < operands.size(); i++)
			{
				IOperand operand = operands.get(i);

				// Each builder is evaluated against the function's input, not the matched text,
				// and only its first value counts.
				List<IElement> paramList = operand.evaluate(evaluatedInput, ctx);
				if (paramList.isEmpty())
					continue;
				
				if (operand.isNumericType())
				{
					try
					{
						// Example: pattern "(\d+)-(\d+)" on text "12-34x" with builders 2, "/", 1
						// gives "34/12".
						int groupID = paramList.get(0).getNumberValue().intValue();
						sb.append(m.group(groupID));
					}
					catch (IndexOutOfBoundsException ex)
					{
						// Pattern string is okay, but group index is out of bounds 
					}
				}
				else
					sb.append(paramList.get(0).getStringValue());
			}
			
			results.add(new StringElement(sb.toString()));
		}
		
		return results;
	}
}
