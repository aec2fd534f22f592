/*
 * Returns the elements of the current evaluation context's child contexts whose type matches the
 * type given as the single parameter. checkOperandType accepts only one operand, and only a
 * navigation segment that is a type segment; checkErrors demands that this operand exists. The
 * static checkLowerLevelFunctions lets callers ask whether an operand path contains this function
 * anywhere, searching through multi-operands, filter conditions, variable paths and following
 * segments.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A function that needs a line type name as a parameter. All
 * child contexts of the current context are checked and the
 * elements with the given type are returned.
 */
public class LineLevelBelowFunction extends Function {

	
	public LineLevelBelowFunction(Functions token) {
        super(token);
    }
	
	@Override
	public TypeDefinition getSegmentType() {
		// Before the type parameter is attached there is no segment type, so null is returned
		// instead of reading index zero.
		return operands.isEmpty() ? null : operands.get(0).getResultingType();
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {

		return Arrays.asList(ParamDefinition.Type);
	}
	
	@Override
    public void checkErrors(ValidationContext ctx)
    		throws ValidationFailedException
	{
		if (operands.isEmpty())
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
	}

	@Override
	public void checkOperandType(IOperand operand, int index) 
			throws ValidationFailedException
	{
		if (index > 0)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		
		if (!(operand instanceof NavigationSegment))
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
		
		if (!((NavigationSegment)operand).isTypeSegment())
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
		
	}
	
	@Override
	public List<IElement> evaluateFunction (List<IElement> elements, EvaluationContext ctx) 
		throws EvaluationException
	{
		// Evaluation is refused with the Calculating message while the context reports it is
		// calculating the lines below, before any child context is read.
		if (ctx.isCalculatingLinesBelow())
		{
			throw new EvaluationException(EvaluationMessage.Calculating);
		}


		List<IElement> results = new ArrayList<>();

		if (ctx.childContexts != null)
		{
			// get the type
			TypeDefinition td = operands.get(0).getResultingType();
			
			
			for (EvaluationContext cctx : ctx.childContexts)
			{
				// Types are compared by identity and child contexts without an element are
				// skipped; with no child contexts at all the result is an empty list.
				if (cctx.element != null && cctx.element.getType() == td)
					results.add(cctx.element);
			}

			return results;
		}
		else
		{			
			return results;
		}
	}
	
	
	/**
	 * A null path holds no function, so the answer is false; otherwise the path is wrapped in a
	 * one-element list for the recursive search.
	 */
	public static boolean checkLowerLevelFunctions(IOperand path)
	{
		if (path == null)
			return false;
		
		List<IOperand> list = new ArrayList<>();
	      list.add(path);
		return checkLowerLevelFunctions(list);
	}
	
	private static boolean checkLowerLevelFunctions(List<IOperand> paths)
	{
		// Depth-first search that returns true at the first LineLevelBelowFunction met; each path
		// adds its filter condition, its variable's path when it is a navigation segment with a
		// variable, and its next segment, so the search follows the chain to its end.
		for (IOperand path : paths)
		{
		    if (path instanceof LineLevelBelowFunction)
		    	return  true;
		    	    
		    if (path instanceof MultiOperand 
		          && checkLowerLevelFunctions(((MultiOperand)path).operands))
		    {
		    	return  true;
		    }
		    
		    if (path != null)
	        {
	          List<IOperand> subPaths = new ArrayList<>();
	          
	          try
	          {
	            // When getFilter() yields null this throws NullPointerException, which is caught
	            // so only that sub-path is left out.
	            subPaths.add(path.getFilter().condition);  
	          }
	          catch ( NullPointerException e ) {}
	            
	          if (path instanceof NavigationSegment
	              && ((NavigationSegment)path).var != null)
	          {
	            subPaths.add( ((NavigationSegment)path).var.getCorrectPath());
	          }
	          
	          // The next segment may be null at the end of a chain; null entries fall through
	          // every check in the loop and are ignored.
	          subPaths.add(path.getNextSegment());
	          
	          if (checkLowerLevelFunctions(subPaths))
	            return true;
	        }	  
		}
		
		return false;
	}
}
