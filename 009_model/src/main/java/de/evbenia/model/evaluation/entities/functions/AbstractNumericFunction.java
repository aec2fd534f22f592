/*
 * Base for numeric functions that decide in initialize whether their result is an integer or a
 * decimal, and getSegmentType reports that choice, so initialize must run before the type is read.
 * Without operands, a numeric base type decides. Otherwise the preset isInteger flag decides, or,
 * when checkIntegerParameters is set, the types of the operands decide.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Functions that need a boolean check of the input parameters to activate integer.
 */
public abstract class AbstractNumericFunction extends Function implements IVectorFunction
{
	private final boolean checkIntegerParameters;
	
	/**
	 * Null means no preset and counts as false.
	 */
	protected Boolean isInteger;
	
	protected boolean useInteger;
	
	
	public AbstractNumericFunction(Functions token, boolean checkIntegerParameters)
	{
		super(token);
		this.checkIntegerParameters = checkIntegerParameters;
	}
	
	@Override
	public TypeDefinition getSegmentType()
	{
		return useInteger?BaseTypeFactory.getIntegerType():BaseTypeFactory.getDecimalType();
	}
	
	@Override
	public boolean isNumericSegment()
	{
		return true;
	}
	
	@Override
	public void initialize(ValidationContext ctx)
	{
		this.initialized = true;
		
		if (operands.isEmpty())
		{
			// With no operands, an integer base gives an integer result and any other numeric base
			// gives a decimal one; a non-numeric base falls through to the rules below.
			TypeDefinition baseTd = getBaseType();
			if (baseTd instanceof INumericTypeDefinition)
			{
				useInteger = baseTd == BaseTypeFactory.getIntegerType();
				return;
			}
		}
		
		useInteger = isInteger != null && isInteger;
		if (checkIntegerParameters)
		{
			// Every non-null operand must have integer type: operands of integer and decimal type
			// give a decimal result. This replaces any value taken from isInteger.
			useInteger = true;
			for (IOperand op : operands)
			{
				if (op == null) continue;
				useInteger &= (op.getResultingType() instanceof IntegerTypeDefinition);
			}
		}
	}
	
}
