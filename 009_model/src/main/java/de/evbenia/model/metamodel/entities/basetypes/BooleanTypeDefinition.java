/*
 * Describes the boolean base type: it checks entries against the type and turns incoming values
 * into BooleanElement entries. adaptValue sends numbers, booleans and text through
 * createEntryElement, which keeps an existing BooleanElement and wraps anything else in a new one.
 * isOfType is looser than isRequiredType because it also accepts string entries that spell true or
 * false.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;
import java.text.ParseException;

/**
 * class that describes Booleans in the MetaModelOntology
 */
public class BooleanTypeDefinition extends TypeDefinition implements IBaseTypeDefinition {

	/**
	 * creates a new BooleanTypeDefinition with default name Boolean
	 */
	public BooleanTypeDefinition() {
		this.setName("Boolean");
	}

	
	
	@Override
	public boolean isBaseType() {
		return true;
	}
	

	@Override
	public boolean isOfType(IFieldEntry entry) {
		// A null entry counts as a valid boolean here and in isRequiredType.
		if (entry == null || entry instanceof BooleanElement) return true;
		if (!(entry instanceof StringElement)) return false;
		// Lower-casing lets "TRUE" or "False" match as well.
		if ("true".equals(entry.getValue().toString().toLowerCase())
			|| "false".equals(entry.getValue().toString().toLowerCase())) return true;
		return false; 
	}
	

	@Override
	public boolean isRequiredType(IFieldEntry element) {
		if (element == null || element instanceof BooleanElement) return true;
		return false;
	}

	
	@Override
	public Type getElementType() {
		return Boolean.class;
	}
	

	/**
	 * This overrides the inherited getDefaultValue, so adaptValue(null) yields
	 * BooleanElement.DEFAULT.
	 */
	public IFieldEntry getDefaultValue() {
		return BooleanElement.DEFAULT;
	}

	
	@Override
	protected IFieldEntry createEntryElement(Object obj){
		if(obj instanceof BooleanElement){
			return (IFieldEntry) obj;
		} else{
			return new BooleanElement(obj);
		}
	}
	

	@Override
	public IFieldEntry adaptValue(Object value) {
		if(value == null) return getDefaultValue();
		// For example, Integer 2 becomes 2.0, which is not 0, so it becomes
		// createEntryElement(true); 0 gives false.
		if (value instanceof Number) {
			// doubleValue() keeps the fraction, so 0.5 yields true, as it does for text.
			double check = ((Number) value).doubleValue();
			return this.createEntryElement(check != 0);
		}
		if (value instanceof Boolean) return this.createEntryElement(value);
		try {
			// Numeric text such as "0" parses to 0 and gives false; text the formatter rejects
			// goes unchanged to createEntryElement.
			NumberFormatter formatter = new NumberFormatter(null, false);
			double check = formatter.parseNumber(value).doubleValue();
			return this.createEntryElement(check != 0);
		} catch (NumberFormatException | ParseException e) {
			return this.createEntryElement(value);
		}
	}
}
