package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

import java.util.List;

/**
 * A segment of a cascaded expression. Segments link forward through the next segment and backward
 * through the parent.
 */
public interface IOperand {


	/**
	 * The priority of a single operand and can be overriden by an operator or function
	 *
	 * @return the priority
	 */
	public OperationPriorities getPriority();


	/**
	 * Returns the name of this operand.
	 *
	 * @return the name
	 */
	public abstract String getName();


	/**
	 * Return the parent operand this operand belongs to.
	 * <p>
	 * Every operand - except for the root - has a parent, that
	 * is, an operand that references this one.
	 *
	 * @return the parent operand
	 */
	public IOperand getParent();


	/**
	 * Sets the parent operand this operand belongs to.
	 *
	 * @param parent the parent operand
	 */
	public void setParent(IOperand parent);


	/**
	 * Returns whether this operand has a filter with a condition
	 *
	 * @return true if filter, false else
	 */
	public boolean hasFilter();


	/**
	 * Gets the filter of this operand
	 *
	 * @return the filter or null
	 */
	public abstract SegmentFilter getFilter();


	/**
	 * Sets the filter of this operand
	 *
	 * @param filter
	 */
	public abstract void setFilter(SegmentFilter filter);


	/** Return the next segment in a cascaded expression. Can be null if this segment is the last one.
	 * <p>
	 * Note that the next segment can be of a different type than this segment.
	 *
	 * @return
	 */
	public IOperand getNextSegment();


	/** Return the next relevant non-optional  segment following this segment. 
	 * <p>
	 * Note that the next regular segment can be of a different type than this segment.
	 *
	 * @return
	 */
	public IOperand getNextRegularSegment();


	/** Gets the last relevant segment in this path/segment. If this is the last segment itself, 
	 * return this segment.
	 *
	 * @return
	 */
	public IOperand getLastRelevantSegment();


	/** Gets this or the next relevant segment of a cascaded expression, that is, the part that is important
	 * for semantics. In most cases this will be the segment itself.
	 *
	 * @return the relevant segment
	 */
	public IOperand getThisOrNextRelevantSegment();


	/** Sets the segment following this segment.
	 * 
	 * @param next
	 */
	public void setNextSegment(final IOperand next);


	/** Adapt the given operand for use as FilterCondition. 
	 * Per default returns the original operand
	 *
	 * @param operand
	 * @return
	 */
	public IOperand adaptOperand(final IOperand operand);


	/** Adapt the given token for use as FilterCondition. 
	 * Per default returns the original token
	 *
	 * @param token
	 * @return
	 */
	public ITokens adaptToken(final ITokens token);


	/** Get the parent of this segment for setting a parameter (for FunctionParser and ConditionParser)
	 *
	 * @param index Index of the parameter, starting with 0, to be created.
	 * @return
	 */
	public IOperand getParameterParent(int index);


	/** Tells that this operand is a type segment.
	 * 
	 * @return true if the operand is a Type-Operand, false else
	 */
	public boolean isTypeSegment();


	/** Gets the base type of this segment.
	 *
	 * @return
	 */
	public TypeDefinition getBaseType();


	/** Gets the element type the entire expression is started with.
	 *
	 * @return
	 */
	public TypeDefinition getBaseElementType();


	/** Sets the base type element of this expression.
	 *
	 * @param baseTd
	 */
	public void setBaseTd(final TypeDefinition baseTd);


	/** Returns the type of the last relevant segment of the cascaded operand.
	 * <p>
	 * This method is recursive and returns either the result of getSegmentType or the result of 
	 * the getResultingType method of the next operand.
	 *
	 * @return
	 */
	public TypeDefinition getResultingType();


	/** Returns the type definition of this segment.
	 * Unlike 'getResultingType', no recursive call is performed
	 *
	 * @return the type definition
	 */
	public TypeDefinition getSegmentType();


	/** Returns the property definition of the last relevant segment of this segment path.
	 *
	 * @return the property definition or null if the last segment is not a Property
	 */
	public PropertyDefinition getResultingPropDef();


	/** Returns the property definition of this segment or null if this segment is not a property
	 *
	 * @return the property definition or null if this segment is not a property
	 */
	public PropertyDefinition getSegmentPropDef();


	/** True if this segment is a push-through segment.
	 *
	 * @return
	 */
	public boolean isPushThroughSegment();


	/**
	 * True if this segment is a filter segment.
	 *
	 * @return
	 */
	public boolean isFilterSegment();


	/** Returns whether the resulting type of this expression is numerical. 
	 * <p>
	 * This method is recursive and returns either the result of isNumericSegment or the result of 
	 * the isNumericType method of the next operand.
	 *
	 * @return whether the resulting type is numeric
	 */
	public boolean isNumericType();


	/** Tells whether this segment uses a Type that is numerical.
	 *
	 * @return
	 */
	public boolean isNumericSegment();


	/** Returns whether this operand is negating which has an effect on the numeric value
	 * 
	 * @return
	 */
	public boolean isNegating();


	/** Sets the token negating this operand, or null if it is not negated.
	 *
	 * @param token
	 */
	public void setNegating(final ITokens token);


	/**
	 * Tells whether the resulting segment of this method is a boolean type
	 * <p>
	 * This method is recursive and calls isBooleanType of the next segment.
	 *
	 * @return true if boolean type, false else
	 */
	public boolean isBooleanType();


	/** Tells whether this segment uses a boolean type.
	 *
	 * @return
	 */
	public boolean isBooleanSegment();


	/**
	 * Tells whether the resulting segment of this method is a date type
	 * <p>
	 * This method is recursive and calls isDateType of the next segment.
	 *
	 * @return true if date type, false else
	 */
	public boolean isDateType();


	/** Tells whether this segment uses a date type.
	 *
	 * @return
	 */
	public boolean isDateSegment();


	/**
	 * Tells whether the type of this segment is the string type
	 *
	 * @return true if string type, false else
	 */
	public default boolean isStringType() {
		// Compares by identity with the factory's string type, and only for this segment, not the
		// resulting type of the path.
		if (getSegmentType() == BaseTypeFactory.getStringType())
			return true;
		return false;
	}


	/** Returns whether the operand is or is a successor of a Property that is a to-many-relation.
	 *
	 * @return
	 */
	public boolean isToManyRelationPath();


	/** Tells whether this segment is equal to the given operand.
	 * This method does not test the filter nor the next segment of this segment.
	 *
	 * @param operand
	 */
	public boolean equalsSegment(final IOperand operand);


	/** Init this operand and its sub operands.
	 */
	public void initialize(ValidationContext ctx);


	/** Check errors before evaluation.
	 */
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException;


	/** Tells whether this operand, its filter condition and its next segment are valid.
	 *
	 * @return if the operand is valid
	 */
	public boolean isValid();


	/** Tells whether this segment is valid
	 *
	 * @return
	 */
	public boolean isValidSegment();


	/** Returns whether this operand is editable. An operand is not editable if 
	 * any following relevant segment is not editable.
	 *
	 * @return true if the operand is editable, false else
	 */
	public boolean isEditable();


	/** Evaluates this segment and the following segments on the incoming elements.
	 *
	 * @param results: incoming result set
	 * @param ctx: the context
	 * @return
	 */
	public List<IElement> evaluate(final List<IElement> results, final EvaluationContext ctx)  throws EvaluationException;


	/** Evaluates this segment alone on the incoming elements.
	 *
	 * @param results: incoming result set
	 * @param ctx: the context
	 * @return
	 */
	public abstract List<IElement> evaluateSegment(final List<IElement> results, final EvaluationContext ctx)  throws EvaluationException;


	/** Applies this segments filter to the incoming list.
	 *
	 * @param results
	 * @param ctx
	 * @return
	 */
	public List<IElement> applyFilter(List<IElement> results, EvaluationContext ctx) throws EvaluationException;


	/** Returns whether this operand is equal to the given operand.
	 * <p>
	 * Default implementation delegates to equals.
	 * 
	 * @param other
	 */
	public default boolean equalsThis(final IOperand other) {
		// Structural equality for subclasses that need more than equals, such as operand lists.
		return equals(other);
	}


	/**
	 * True when at least two regular segments follow and the first of them has a non-base type.
	 * For example, for a.b.c it checks b's type and finds c after it. The first following segment
	 * must have a non-null segment type.
	 */
	public default boolean isMultiCascaded() {
		IOperand stepper = getNextRegularSegment();
		if (stepper == null)
			return false;
		if (stepper.getSegmentType().isBaseType())
			return false;
		if (stepper.getNextRegularSegment() != null)	// more than one single cascaded operand
			return true;
		return false;
	}


	/** If this operand is a Type-Operand, then the next regular segment is used as
	 * relative path, else this operand.
	 *
	 * @return
	 */
	public default IOperand getRelativePath() {
		// For a type segment with nothing after it, this returns null.
		return isTypeSegment() ? getNextRegularSegment() : this;
	}
}
