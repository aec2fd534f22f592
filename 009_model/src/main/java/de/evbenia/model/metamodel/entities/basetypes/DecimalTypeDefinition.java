package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

/**
 * class that describes Decimals in the MetaModelOntology
 */
public class DecimalTypeDefinition extends TypeDefinition implements INumericTypeDefinition {

	/**
	 * creates a new DecimalTypeDefinition with default name Decimal
	 */
	public DecimalTypeDefinition() {
		this.setName("Decimal");
	}


	@Override
	public boolean isBaseType() {
		return true;
	}


	@Override
	public boolean isOfType(IFieldEntry entry) {
		// isRequiredType is inherited and delegates to this method, so it accepts the same values.
		if (entry == null || entry instanceof DecimalElement) return true;
		return false;
	}


	@Override
	public Type getElementType() {
		return Double.class;
	}


	public IFieldEntry getDefaultValue() {
		return DecimalElement.DEFAULT;
	}


	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof DecimalElement) {
			return (IFieldEntry) obj;
		} else {
			// Text that cannot be parsed gives 0.
			return new DecimalElement(obj);
		}
	}
}
