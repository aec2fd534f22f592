/*
 * Maps each input segment onto the line it belongs to: a line base stands for itself, any other
 * segment is replaced by its line parent, or kept unchanged when it has none. Non-segment inputs
 * are dropped, and the type reported for the result is the cascade base found by
 * LineAboveFunction.getCascadeBase during initialize.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * A function that returns the same Element if it is a line base,
 * otherwise the line Element of this Element
 */
public class LineElementFunction extends AbstractSequenceFunction{

    private TypeDefinition td;

    public LineElementFunction(Functions token) {
        super(token);
    }

	@Override
	public TypeDefinition getSegmentType() {
		return td;
	}

	@Override
	public TypeDefinition getBaseElementType() {
		return td;
	}

	@Override
	public void initialize(ValidationContext ctx) {
		
		// Both getSegmentType and getBaseElementType return this value, so they give null until
		// initialize has run.
		td = LineAboveFunction.getCascadeBase(this);
	}

	@Override
    public void checkErrors(ValidationContext ctx)
    		throws ValidationFailedException
    {
		checkEitherParametersOrParent();
    }

	@Override
	public List<IElement> evaluateFunction (List<IElement> elements, EvaluationContext ctx) 
	{
		List<IElement> results = new ArrayList<>();
		EvaluationResultSegment element;

		for (IElement op : elements)
		{
			if (!(op instanceof EvaluationResultSegment))
				continue;

			EvaluationResultSegment orgElement = (EvaluationResultSegment)op;
			
			try 
			{				
				element = orgElement.isLineBase() ? orgElement : orgElement.getLineParent();

				// Falling back to the original element means a segment with no line parent still
				// contributes itself instead of vanishing from the result.
				if (element != null)
					results.add(element);
				else
					results.add(orgElement);
			}
			catch (NullPointerException e)
			{
				// elements that cannot be resolved are skipped
			}

		}
		return results;
	}
}
