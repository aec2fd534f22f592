/*
 * Implements the CUBE numeric function: evaluateFunction cubes each element's value in double
 * arithmetic and returns one integer or decimal element per non-null input.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CUBE(<number>)
 * calculates the cube
 * might also be applied on series
 */

public class CubeFunction extends AbstractNumericFunction {

    public CubeFunction(Functions token) {
        super(token, true);
    }

    @Override
    public List<ParamDefinition> getMandatoryParameters() {
        return Arrays.asList(ParamDefinition.NumOrParent);
    }

    @Override
    public List<ParamDefinition> getOptionalParameter() {
        return Arrays.asList(ParamDefinition.Numeric);
    }

    @Override
    public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
        checkEitherParametersOrParentIsNumeric();
    }

    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        // Every operand, whatever its index, must be numeric, and null is rejected first.
        if (operand == null)
            throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
        if (!operand.isNumericType())
            throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
    }

    @Override
    protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<>();
        // for all numeric elements
        for (IElement element : elements) {
            // Null elements are skipped, so the result list can be shorter than the input.
            if (element == null) continue;
            double base = element.getNumberValue().doubleValue();
            double result = (base * base) * base;
            // Whole results become integer elements and others become decimals. For example, 2
            // gives 8 as an integer and 1.5 gives 3.375 as a decimal. -2 gives -8, because -8 %
            // 1.0 is -0.0, which equals 0. NaN fails the test and stays a decimal.
            if (result % 1.0 == 0) results.add(new IntegerElement(result));
            else results.add(new DecimalElement(result));
        }
        return results;
    }
}
