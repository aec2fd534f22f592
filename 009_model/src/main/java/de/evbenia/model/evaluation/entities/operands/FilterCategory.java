/*
 * A named category used as a parameter. It ignores parent, filter and next-segment assignments,
 * turns any token into CATEGORY, and passes elements through unchanged during evaluation.
 * Validation accepts it only when the parametric filters manager in the validation context lists a
 * category with the same name; equality and hashing use the name alone.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.List;

public class FilterCategory extends AbstractOperand implements IParameterCategory {


	public FilterCategory() {
	}


	public FilterCategory(String name) {
		// Without a name, the default empty string is kept.
		this.name = name;
	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public void setParent(@SuppressWarnings("unused") IOperand parent) {
		// a category keeps no parent
	}


	@Override
	public boolean hasParameterValues() {
		return hasParameterValues;
	}


	@SuppressWarnings("static-method") @Override
	public void setFilter(@SuppressWarnings("unused") SegmentFilter filter) {
		// filter for a category not supported
	}


	@SuppressWarnings("static-method") @Override
	public void setNextSegment(@SuppressWarnings("unused") IOperand next) {
		// next for a category not supported
	}


	@SuppressWarnings("static-method") @Override
	public ITokens adaptToken(@SuppressWarnings("unused") ITokens token) {
		// Whatever token the parser offers, this operand is treated as a category.
		return Tokens.CATEGORY;
	}


	@Override
	public void checkErrors(final ValidationContext ctx) throws ValidationFailedException {
		final ParametricFiltersManager pMgr = ctx.getPFilterMgr();
		// A missing manager means no category can match, so validation fails.
		if (pMgr != null) {
			final Object[] categories = pMgr.getCategories();
			for (int i = 0; i < categories.length; i++) {
				// Each entry returned by getCategories must be a FilterCategory; matching is by
				// name only.
				FilterCategory candidate = (FilterCategory) categories[i];
				if (candidate.equals(this))
					return;
			}
		}
		// Reached when no listed category has this name.
		throw new ValidationFailedException(ValidationError.NOT_VALID_CATEGORY_NAME);
	}


	@Override
	public List<IElement> evaluateSegment(final List<IElement> elements, @SuppressWarnings("unused") EvaluationContext ctx) {
		// a category passes the incoming elements through unchanged
		return elements;
	}


	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FilterCategory))
			return false;
		// Only the names are compared; hasParameterValues plays no part.
		return name.equals(((FilterCategory)o).name);
	}



	@Override
	public int hashCode() {
		return name.hashCode();
	}


	public String name = "";
	/**
	 * Returned by hasParameterValues.
	 */
	public boolean hasParameterValues;
}
