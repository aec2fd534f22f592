package de.evbenia.model.metamodel.entities.basetypes;

/**
 * interface unifying type definitions of BaseTypes in the MetaModelOntology 
 * The used fitting java types are:
 * <ul>
 * <li> {@link IntTypeDefinition} {@link Number}
 * <li> {@link BooleanTypeDefinition} {@link Boolean}
 * <li> {@link StringTypeDefinition} {@link String}
 * <li> {@link DateTypeDefinition} {@link Date java.util.Date}
 * <li> {@link TimeTypeDefinition} {@link Date java.util.Date}
 * <li> {@link DoubleTypeDefinition} {@link Number}
 * </ul>
 */
public interface IBaseTypeDefinition {

}
