/*
 * Represents a literal true or false. evaluateSegment ignores the incoming elements and always
 * yields one BooleanElement, the type is always the base boolean type, and the name renders as
 * "true" or "false".
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

public class BooleanOperand extends AbstractOperand {


	public BooleanOperand(boolean value) {
		this.value = value;
	}


	@Override
	public String getName() {
		return "" + value;
	}


	@Override
	public TypeDefinition getBaseElementType() {
		// A literal's element type does not depend on any root, so it reports its own type instead
		// of climbing parents.
		return getSegmentType();
	}


	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getBooleanType();
	}


	@Override
	public boolean isBooleanSegment() {
		return true;
	}


	@Override
	public List<IElement> evaluateSegment(final List<IElement> elements, @SuppressWarnings("unused") final EvaluationContext ctx) {
		List<IElement> results = new ArrayList<>();
		// A new list is built on each call, so the negation in evaluate can replace its entry.
		results.add(new BooleanElement(value));
		return results;
	}


	@Override
	public boolean equals(final Object o) {
		// Only the literal value is compared, so negation, filter and next segment do not affect
		// equality, unlike the inherited string comparison.
		if (!(o instanceof BooleanOperand))
			return false;
		if (value == ((BooleanOperand)o).value)
			return true;
		return false;
	}



	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}


	private boolean value;
}
