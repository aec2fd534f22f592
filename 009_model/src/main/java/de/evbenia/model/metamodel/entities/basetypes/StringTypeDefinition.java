/*
 * Describes the string base type. createEntryElement keeps a StringElement and wraps any other
 * object in a new StringElement, and the inherited adaptValue maps null to StringElement.DEFAULT.
 * isRequiredType is not overridden, so it delegates to this isOfType, which accepts null and any
 * StringElement.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

/**
 * class that describes Strings in the MetaModelOntology
 */
public class StringTypeDefinition extends TypeDefinition implements IBaseTypeDefinition {

	/**
	 * creates a new StringTypeDefinition with default name String
	 */
	public StringTypeDefinition() { this.setName("String"); }
	
	
	@Override
	public boolean isBaseType() { return true; }
	
	
	@Override
	public boolean isOfType(IFieldEntry entry) {
		if (entry == null || entry instanceof StringElement) { return true; }
		return false;
	}
	

	@Override
	public Type getElementType() {	return String.class; }
	

	public IFieldEntry getDefaultValue() { return StringElement.DEFAULT; }
	
	@Override
	protected IFieldEntry createEntryElement(Object obj){
		if (obj instanceof StringElement) {
			return (IFieldEntry) obj;
		} else {
			return new StringElement(obj);
		}
	}
	
}
