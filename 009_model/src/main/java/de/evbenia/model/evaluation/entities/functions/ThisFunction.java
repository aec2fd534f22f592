package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * The this() function gives back those input elements that are result
 * segments or typed elements.
 */
public class ThisFunction extends AbstractSequenceFunction {
	
	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public ThisFunction(Functions token) {
		super(token);
	}

	@Override
	public TypeDefinition getSegmentType() {
		// The segments returned are the input elements themselves, so their type is the base type.
		return getBaseType();
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParent();
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();
		for (IElement op : elements) {
			// Plain values such as numbers or strings are dropped. The kept elements stay in input
			// order and are the same objects, not copies.
			if (op instanceof EvaluationResultSegment || op instanceof TypedElement) {
				results.add(op);
			}
		}

		return results;
	}
}
