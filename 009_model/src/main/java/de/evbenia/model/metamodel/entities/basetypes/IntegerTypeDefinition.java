package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

/**
 * class that describes Integers in the MetaModelOntology
 */
public class IntegerTypeDefinition extends TypeDefinition implements INumericTypeDefinition {

	/**
	 * creates a new IntegerTypeDefinition with default name Integer
	 */
	public IntegerTypeDefinition() {
		this.setName("Integer");
	}


	@Override
	public boolean isBaseType() {
		return true;
	}


	@Override
	public boolean isOfType(IFieldEntry entry) {
		// isRequiredType is inherited and delegates to this method, so it accepts the same values.
		if (entry == null || entry instanceof IntegerElement) return true;
		return false;
	}


	@Override
	public Type getElementType() {
		return Integer.class;
	}


	public IFieldEntry getDefaultValue() {
		return IntegerElement.DEFAULT;
	}


	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof IntegerElement) {
			return (IFieldEntry) obj;
		} else {
			// Numbers are rounded, text is parsed; unparsable text gives 0.
			return new IntegerElement(obj);
		}
	}
}
