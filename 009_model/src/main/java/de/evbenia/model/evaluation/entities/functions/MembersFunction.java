/*
 * Looks up the members of a grouping. initialize finds the grouping type registered in the
 * validation context for this function's base type, and that type becomes both segment and base
 * element type. checkErrors requires a parent segment and a found grouping, and any parameter is
 * rejected. At run time only the first input element is used as a key into the parent evaluation
 * context's members map.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.Collections;
import java.util.List;

/**
 * A function that gets a grouping definition by type and
 * returns all Elements within the group
 */
public class MembersFunction extends Function{

	
	private TypeDefinition td = null;
	
	public MembersFunction(Functions token) {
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
		// Without groupings in the context td stays null, which checkErrors then reports as
		// NO_GROUPING_FOR_TYPE naming the base type.
		if (ctx.groupings != null) 
			td = ctx.groupings.get(getBaseType());
	}
	
	@Override
    public void checkErrors(ValidationContext ctx)
    		throws ValidationFailedException
	{
		if (parent == null) 
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
		
		if (this.getSegmentType() == null) 
			throw new ValidationFailedException(new I18NMessage(ValidationError.NO_GROUPING_FOR_TYPE, getBaseType()));
	}

	@Override
	public void checkOperandType(IOperand operand, int index) 
			throws ValidationFailedException
	{
		// Thrown for every operand, so this function never accepts parameters.
		throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
	}
	
	
	@Override
	protected List<IElement> evaluateFunction (List<IElement> elements, EvaluationContext ctx) 
		throws EvaluationException
	{

		// Empty input, a missing parent context or a missing members map all lead to the empty
		// list; elements after the first are ignored.
		if (!elements.isEmpty() && ctx.parentCtx != null && ctx.parentCtx.members != null)
		{
			// unwrap the key down to the plain element
			IElement key = elements.get(0);
			while (key instanceof IDataWrapper) key = (IElement) ((IDataWrapper)key).getElement();
			// The lookup happens only after every IDataWrapper layer is peeled off, so a wrapped
			// element and its plain form find the same entry.
			if (ctx.parentCtx.members.containsKey(key))
				return ctx.parentCtx.members.get(key);			
		}



		return Collections.emptyList();
	}
}
