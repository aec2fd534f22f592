/*
 * Resolves each input element to a typed element, wrapping a bare TypedElement in a new segment,
 * then emits one segment per child taken from its type's children property, linked to the parent
 * segment and this function. Validation rejects a known base type without that property. At
 * runtime, elements lacking either are skipped rather than failing.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * showChildren() gives the children of each element of a tree type, i.e. the elements of its
 * children relation, in their order.
 */
public class ShowChildrenFunction extends AbstractSequenceFunction
{
	/**
	 * @param token The triggering token
	 */
	public ShowChildrenFunction(Functions token)
	{	super(token);
	}

	/**
	 * The input must be of a type with a children relation.
	 */
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{	checkEitherParametersOrParentIsRelation();
		// A null base type skips the property check, so validation passes when the type is not
		// known here.
		TypeDefinition td = getBaseType();
		if (td != null && td.getPropDef(TypeDefinition.CHILDREN_PROPNAME) == null)
			throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
	}

	@Override
	protected boolean useElementsFromInput()
	{	return true;
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException
	{	List<IElement> results = new ArrayList<IElement>();
		// Input order is kept: inputs A (children a1, a2) and B (child b1) give a1, a2, b1.
		for (IElement element : elements)
		{	EvaluationResultSegment segment = element instanceof EvaluationResultSegment ? (EvaluationResultSegment) element
					: element instanceof TypedElement ? new EvaluationResultSegment((TypedElement) element) : null;
			// Elements that are neither segments nor typed elements, and segments without a typed
			// element, add no children.
			TypedElement te = segment != null ? segment.getTypedElement() : null;
			if (te == null)
				continue;
			// Looked up on each element's own type, so a subtype without the property is skipped
			// here.
			PropertyDefinition children = te.getType().getPropDef(TypeDefinition.CHILDREN_PROPNAME);
			if (children == null)
				continue;
			// A property that is no relation makes getRelatedAsList throw; that and any other
			// failure is rethrown with this function as source.
			try
			{	for (TypedElement child : PropertyHandler.getRelatedAsList(te, children))
					results.add(new EvaluationResultSegment(segment, this, child));
			}
			catch (Exception e)
			{	throw new EvaluationException(this, EvaluationMessage.RuleProblem, e);
			}
		}
		// A new list, empty when no element has children.
		return results;
	}
}
