/*
 * Provides the shared behaviour of one segment in a chained rule expression. Each segment links to
 * a parent, an optional next segment, an optional filter and an optional negating token. Type
 * queries such as getResultingType, getResultingPropDef and isNumericType walk forward through
 * getNextRegularSegment and answer with the segment-level hook of the last relevant segment, which
 * subclasses override. evaluate runs the subclass's evaluateSegment, passes the result to the next
 * segment, and then negates the final list. toString renders the whole chain, and equals and
 * hashCode are built on that string.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOperand implements IOperand {


	@Override
	public OperationPriorities getPriority() {
		// Default priority for a plain operand; operators and functions return their own.
		return OperationPriorities.SINGLE_ITEM;
	}


	@Override
	public String getName() {
		return "";
	}


	public String getSegmentString() {
		return getName();
	}


	public IOperand getParent() {
		return parent;
	}


	public void setParent(final IOperand parent) {
		this.parent = parent;
	}


	@SuppressWarnings("null")
	@Override
	public boolean hasFilter() {
		// A filter object without a condition counts as no filter here, whereas applyFilter runs
		// any non-null filter.
		if (filter != null && filter.condition != null)
			return true;
		return false;
	}


	public SegmentFilter getFilter() {
		return filter;
	}


	public void setFilter(final SegmentFilter filter) {
		this.filter = filter;
	}


	public IOperand getNextSegment() {
		return nextSegment;
	}


	public IOperand getNextRegularSegment() { 
		// Skips a next segment that hands off to another one through getThisOrNextRelevantSegment;
		// the result is null at the end of the chain.
		return nextSegment != null ? nextSegment.getThisOrNextRelevantSegment() : null;
	}


	public IOperand getLastRelevantSegment() {
		if (nextSegment == null)
			return this;
		// If the next segment yields no relevant segment, this segment counts as the last one; for
		// a chain a.b.c whose segments are all relevant, the result is c.
		final IOperand next = nextSegment.getThisOrNextRelevantSegment(); // Could be optional parameter
		return next != null ? next.getLastRelevantSegment() : this;
	}


	public IOperand getThisOrNextRelevantSegment() {
		return this;
	}


	public IOperand getPreviousRelevantSegment() {
		if (parent == null)
			return null;
		// Climbs parent links until it finds a parent that is its own relevant segment. The cast
		// requires every skipped parent to extend this class.
		if (parent == parent.getThisOrNextRelevantSegment())
			return parent;
		return ((AbstractOperand)parent).getPreviousRelevantSegment();
	}


	public void setNextSegment(final IOperand next) {
		this.nextSegment = next;
	}


	public IOperand adaptOperand(final IOperand operand) {
		return operand;
	}


	@SuppressWarnings("static-method")
	public ITokens adaptToken(final ITokens token) {
		return token;
	}


	@SuppressWarnings("static-method")
	public IOperand getParameterParent(@SuppressWarnings("unused") int index) {
		// By default every parameter, whatever its index, attaches to this operand.
		return this;	// declare self as parent for parameters
	}


	@SuppressWarnings("static-method")
	public boolean isTypeSegment() {
		return false;
	}


	public TypeDefinition getBaseType() {
		return baseTd;
	}


	public TypeDefinition getBaseElementType() {
		// Recurses to the root, so only the root's baseTd decides the result unless a subclass
		// overrides this.
		return parent != null ? parent.getBaseElementType() : baseTd;
	}


	public void setBaseTd(final TypeDefinition baseTd) {
		this.baseTd = baseTd;
	}


	@SuppressWarnings("null")
	public TypeDefinition getResultingType() {
		final IOperand next = getNextRegularSegment();
		// For a chain p.q where q has no next segment, the result is q.getSegmentType().
		return next != null ? next.getResultingType() : getSegmentType();
	}


	@SuppressWarnings("static-method")
	public TypeDefinition getSegmentType() {
		return null;
	}


	@SuppressWarnings("null")
	public PropertyDefinition getResultingPropDef() {
		IOperand next = getNextRegularSegment();
		return next != null ? next.getResultingPropDef() : getSegmentPropDef();
	}


	@SuppressWarnings("static-method")
	public PropertyDefinition getSegmentPropDef() {
		return null;
	}


	@SuppressWarnings("static-method")
	public boolean isPushThroughSegment() {
		return false;
	}


	@SuppressWarnings("static-method")
	public boolean isFilterSegment() {
		return false;
	}


	@SuppressWarnings("null")
	public boolean isNumericType() {
		final IOperand next = getNextRegularSegment();
		return next != null ? next.isNumericType() : isNumericSegment();
	}


	@SuppressWarnings("static-method")
	public boolean isNumericSegment() {
		return false;
	}


	@SuppressWarnings("null") @Override
	public boolean isNegating() {
		if (negating != null)
			return true;
		return false;
	}


	@Override
	public void setNegating(final ITokens negating) {
		this.negating = negating;
	}


	@SuppressWarnings("null")
	public boolean isBooleanType() {
		final IOperand next = getNextRegularSegment();
		return next != null ? next.isBooleanType() : isBooleanSegment();
	}


	@SuppressWarnings("static-method")
	public boolean isBooleanSegment() {
		return false;
	}


	@SuppressWarnings("null")
	public boolean isDateType() {
		final IOperand next = getNextRegularSegment();
		return next != null ? next.isDateType() : isDateSegment();		
	}


	@SuppressWarnings("static-method")
	public boolean isDateSegment() {
		return false;
	}


	public boolean isToManyRelationPath() {
		// A segment's own property definition wins. A to-one property below a to-many parent
		// therefore reports false; only segments without a property inherit the parent's answer.
		PropertyDefinition pd = getSegmentPropDef();
		if (pd != null)
			return pd.isToMany();
		final IOperand parent = getParent();
		if (parent != null && parent.isToManyRelationPath())
			return true;
		return false;
	}


	public boolean equalsSegment(final IOperand o) {
		// Compares the class, the rendered segment text and the negation token, but not the filter
		// or the next segment; o must not be null.
		if (this.getClass() != o.getClass())
			return false;
		if (!this.getSegmentString().equals( ((AbstractOperand)o).getSegmentString()) )
			return false;
		if (!equalsUnary(o))
			return false;
		return true;
	}


	protected boolean equalsUnary(final Object o) {
		// Negation matches when both tokens are null or the tokens are equal; o must be an
		// AbstractOperand.
		if ((negating == null && ((AbstractOperand)o).negating == null) || 
				 (negating != null && negating.equals( ((AbstractOperand)o).negating))   ) 
			return true;
		return false;
	}


	public boolean isAbsolute() {
		// An operand with no base type set counts as absolute.
		if (this.getBaseType() == null)
			return true;
		return false;
	}


	public void initialize(@SuppressWarnings("unused") ValidationContext ctx) {		
	}
	
	
	public void checkErrors(@SuppressWarnings("unused") ValidationContext ctx) throws ValidationFailedException {
	}
	
	
	public boolean isValid() {	
		// Checks the filter condition first, then the entire rest of the chain, and only then this
		// segment.
		if (filter != null && filter.condition != null && !filter.condition.isValid())
			return false;
		if (nextSegment != null && !nextSegment.isValid())
			return false;
		return isValidSegment();
	}


	@SuppressWarnings("static-method")
	public boolean isValidSegment() {	
		return true;
	}	
	
	
	public boolean isEditable() {
		// Any following relevant segment that is not editable makes the whole path non-editable.
		final IOperand next = getNextRegularSegment();
		if (next != null && !next.isEditable())
			return false;
		// A type segment with nothing after it is never editable.
		if (isTypeSegment() && next == null)
			return false;
		// isNotNotEditableSegment defaults to false, so this base returns false unless a subclass
		// overrides it.
		return isNotNotEditableSegment();
	}


	@SuppressWarnings("static-method")
	protected boolean isNotNotEditableSegment() {	// result = false if this operand is not editable as opposed to isEditable
		return false;
	}


	public List<IElement> evaluate(final List<IElement> elements, final EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = null;
		results = evaluateSegment(elements, ctx);
		// A null or empty segment result stops here: later segments and negation are skipped, and
		// a new mutable list is returned.
		if (results == null || results.isEmpty())
			return new ArrayList<>();
		if (nextSegment != null)
			results = nextSegment.evaluate(results, ctx);
		// Negation runs after the next segments, so it applies to the chain's final values; if b
		// yields IntegerElement 5, a negated a.b yields -5. Numbers and booleans are replaced in
		// place, so the list must allow set, and any other element type raises InternalError.
		if (isNegating()){
			for (int i=0; i < results.size(); i++) {
				IElement element = results.get(i);
				if (element instanceof EvaluationResultSegment)
					((EvaluationResultSegment)element).setNegative();	// negate on execution of condition
				else if (element instanceof IntegerElement) 
					results.set(i, new IntegerElement( -((IntegerElement)element).value));
				else if (element instanceof DecimalElement) 
					results.set(i, new DecimalElement( -((DecimalElement)element).value));
				else if (element instanceof BooleanElement) 
					results.set(i, new BooleanElement( !((BooleanElement)element).value));
				else 
					throw new de.evbenia.core.utils.InternalError("The operand " + this.getClass().getSimpleName() + 
									" returns elements of type " + element.getClass().getSimpleName() + " which is not intended for unary operators");
			}
		}
		return results;
	}


	public List<IElement> applyFilter(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		// A null filter leaves the list unchanged; otherwise the filter's output replaces it.
		if (filter != null)
			elements = filter.evaluate(elements, ctx);
		return elements;
	}


	@Override
	public boolean equals(final Object obj) {
		// Two operands of the same class are equal when they render the same chain text, including
		// negation, filter, next segment and brackets; hashCode uses the same string.
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		if (obj instanceof AbstractOperand)
			return this.toString().equals( ((AbstractOperand)obj).toString());
		return false;
	}



	@Override
	public int hashCode() {
		return toString().hashCode();
	}


	@Override
	public String toString() {
		boolean bracket = false;
		StringBuilder sb = new StringBuilder();
		// A lone operand inside a single-entry OperandsList is rendered as "(x)", so the same
		// operand can render, and compare, differently under another parent.
		if (parent != null && parent instanceof OperandsList && ((OperandsList)parent).operands.size() == 1) {
			bracket = true;
			sb.append("(");
		}
		if (negating != null)
			sb.append(negating.getText());
		sb.append(getSegmentString());
		if (filter != null)
			sb.append(filter.toString());
		// The next segment follows after a dot, giving text such as a.b.c.
		if (nextSegment != null)
			sb.append('.').append(nextSegment.toString());
		if (bracket)
			sb.append(")");
		return sb.toString();
	}


	/**
	 * Filter applied to this segment's results; hasFilter also requires it to have a condition.
	 */
	public SegmentFilter filter;
	/**
	 * Enclosing operand; null for the root, which supplies baseTd through getBaseElementType.
	 */
	public IOperand parent;
	/**
	 * Following segment in the chain; evaluate feeds it this segment's results.
	 */
	protected IOperand  nextSegment;
	/**
	 * Base type of this segment; when null the operand counts as absolute.
	 */
	public TypeDefinition baseTd;
	/**
	 * Token whose presence makes the operand negating; its text is prefixed in toString.
	 */
	protected ITokens negating;
}
