package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.List;

/**
 * markSuccess() marks each element reaching it as successfully validated by a filter (see
 * {@link EvaluationResultSegment#filterSucess}) and passes the elements on unchanged.
 */
public class MarkSuccessFunction extends AbstractSequenceFunction
{
	/**
	 * @param token The triggering token
	 */
	public MarkSuccessFunction(Functions token)
	{	super(token);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{	checkEitherParametersOrParent();
	}

	@Override
	protected boolean useElementsFromInput()
	{	return true;
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
	{	for (IElement element : elements)
		{	if (element instanceof EvaluationResultSegment)
				((EvaluationResultSegment) element).filterSucess = true;
		}
		return elements;
	}
}
