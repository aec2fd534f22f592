package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import javafx.scene.paint.Color;

/**
 * The textcolor() function sets the foreground color in the evaluation
 * context.
 */
public class TextColorFunction extends ColorFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public TextColorFunction(Functions token) {
		super(token);
	}

	@Override
	protected void setColorInContext(Color color, EvaluationContext ctx) {
		// Only the foreground color is set here. The background is left to the other color
		// functions.
		ctx.fgcolor = color;
	}
}
