package de.evbenia.model.metamodel.entities.basetypes;

/**
 * interface for generalizing over number types
 * implemented by {@link IntTypeDefinition} and {@link DoubleTypeDefinition} so far
 */
public interface INumericTypeDefinition extends IBaseTypeDefinition {
	// marking interface only
}
