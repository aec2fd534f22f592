package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * sets color for element
 */
public class ColorFunction extends AbstractListFunction {
	/**
	 * Set by operand 0 and read for operands 1 and 2, so operands must be checked in index order.
	 */
	private boolean isNumeric = true; // used as state while checking operands

	public ColorFunction(Functions token) {
		super(token);
	}

	@Override
	protected IOperand getFirstOperandIfApplicable() {
		return null;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (operands.isEmpty()) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		if (index == 0) {
			isNumeric = operand.isNumericType();
		} else {
			// Up to three integer components are allowed, and only after a numeric first operand.
			if (index > 2)
				throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
			if (!isNumeric) throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
			if (operand.getResultingType() != BaseTypeFactory.getIntegerType())
				throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
		}
		// Constant numeric operands must lie in 0..255.
		if (isNumeric && operand instanceof NumberOperand) {
			int nr = ((NumberOperand) operand).getIntValue();
			if (nr < 0 || nr > 255) throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		// 1. determine color
		List<IElement> results = new ArrayList<>();
		// Results of all operands are concatenated in order into one list of components.
		for (IOperand op: operands) {
			results.addAll(op.evaluate(elements, ctx));
		}
		Color color = null;
		if (!results.isEmpty()) {
			// A non-integer first value is read first as a web color name or hex string; alpha 1 makes the
			// color opaque.
			String colorStr = results.get(0).getValue().toString().toUpperCase();
			try {
				if (!results.get(0).isIntegerType()) color = Color.web(colorStr, 1);
			} catch (IllegalArgumentException ax) {
			}
			// Components are used for an integer first value or if the web lookup fails. Missing components are 0: a single
			// 128 gives rgb(128, 0, 0), and 10, 20 give rgb(10, 20, 0). If nothing matches, color
			// stays null and null is stored in the context.
			if (color == null) {
				// components are given as 0..255 values
				if (results.size() == 1) {
					if (results.get(0).isIntegerType())
						color = Color.rgb(results.get(0).getNumberValue().intValue(), 0, 0, 1);
				} else if (results.size() == 2) {
					if (results.get(0).isIntegerType() && results.get(1).isIntegerType())
						color = Color.rgb(results.get(0).getNumberValue().intValue(), results.get(1).getNumberValue().intValue(), 0, 1);
				} else if (results.size() == 3) {
					if (results.get(0).isIntegerType() && results.get(1).isIntegerType() && results.get(2).isIntegerType())
						color = Color.rgb(results.get(0).getNumberValue().intValue(), results.get(1).getNumberValue().intValue(), results.get(2).getNumberValue().intValue(), 1);
				}
			}
		}

		// 2. set color in context
		for (IElement el : elements) {
			EvaluationResultSegment element = (el instanceof EvaluationResultSegment) ? (EvaluationResultSegment) el : null;
			// The element's own line context takes precedence over the one passed in.
			EvaluationContext lineCtx = (element != null && element.lineContext != null) ? element.lineContext : ctx;
			setColorInContext(color, lineCtx); // set in context of element, indifferent of the one given in the parameters!
		}

		// neither elements should be removed nor elements added!
		return elements;
	}

	protected void setColorInContext(Color color, EvaluationContext ctx) {
		ctx.bgcolor = color;
	}
}
