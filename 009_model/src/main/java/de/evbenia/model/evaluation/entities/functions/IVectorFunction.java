package de.evbenia.model.evaluation.entities.functions;

/**
 * Marks a function that is evaluated once per input element, on the results of its operands for
 * that element (see {@link Function#evaluateVectorFunction}).
 */
public interface IVectorFunction {
	// marking interface only
}
