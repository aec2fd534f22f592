package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * class that describes Dates in the MetaModelOntology
 */
public class DateTypeDefinition extends TypeDefinition implements IBaseTypeDefinition {

	/**
	 * creates a new DateTypeDefinition with default name Date
	 */
	public DateTypeDefinition() {
		this.setName("Date");
	}


	@Override
	public boolean isBaseType() {
		return true;
	}


	@Override
	public boolean isOfType(IFieldEntry entry) {
		// isRequiredType is inherited and delegates to this method, so it accepts the same values.
		if (entry == null || entry instanceof DateElement) return true;
		return false;
	}


	@Override
	public Type getElementType() {
		return Date.class;
	}


	public IFieldEntry getDefaultValue() {
		return DateElement.DEFAULT;
	}


	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof IEntryWrapper) obj = ((IEntryWrapper) obj).getValue();
		if (obj instanceof DateElement) return (IFieldEntry) obj;
		if (obj instanceof StringElement) obj = ((IElement) obj).getStringValue();
		if (obj instanceof String) {
			// Text is read in the default date format; blank or unreadable text gives the
			// default value.
			String text = ((String) obj).trim();
			Date date = text.isEmpty() ? null : DateFormatter.getDefault().parse(text);
			return date != null ? new DateElement(date) : getDefaultValue();
		}
		// Numbers count as days since the epoch.
		return new DateElement(obj);
	}
}
