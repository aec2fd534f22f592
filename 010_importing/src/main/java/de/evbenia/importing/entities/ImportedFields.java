package de.evbenia.importing.entities;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** 
 * A fields array consists of columns of strings from the readFile.
 * This data structure is used to store the readFile as it was read.
 * 
 * Elements can be added or are created on demand from the fields.
 * The get operation never fails: it returns an empty element for missing columns
 * and favors an already stored element over the imported text.
 */ 
public class ImportedFields implements IElement {
	private List<String> fields;
	private List<IElement> elements = new ArrayList<>();
	
	public ImportedFields(List<String> fields) {
		this.fields = fields;
	}
	
	public ImportedFields() {}

	public int size() {
		// Size follows the imported fields when present, otherwise the added elements. Elements
		// created by get() beyond the field count do not change it.
		return fields != null ? fields.size() : elements.size();
	}
	public IElement get(int index) {
		IElement element = null;
		if (index < elements.size()) {
			element = elements.get(index);
			// A null slot is treated as not yet created, so the imported text is used.
			if (element != null) return element;
		}
		if (fields != null && index < fields.size()) {
			String text = fields.get(index);
			// The text is trimmed. A null field or an index past the fields falls through to an
			// empty element.
			if (text != null) element = new StringElement(text.trim());
		}
		if (element == null) element = new StringElement("");
		// Pads with nulls up to index so set() is in range. With 2 stored elements and index 4,
		// this adds slots 2, 3 and 4, then fills 4.
		for (int i = elements.size(); i <= index; i++) {
			elements.add(null);
		}
		elements.set(index, element);
		return element;
	}
	
	public void add(IElement element) {
		elements.add(element);
	}
	
	
	// Dummy implementations to fulfill IElement, only toString and size are relevant
	@Override
	public Object getValue() {
		return null;
	}
	@Override
	public int compareTo(IElement o) {
		return 0;
	}
	@Override
	public TypeDefinition getType() {
		return null;
	}
	@Override
	public boolean getBooleanValue() {
		return false;
	}
	public Number getNumberValue() {
		return null;
	}
	@Override
	public String getStringValue() {
		return toString();
	}
	
	// Dummy
	public boolean isIntegerType() {
		return false;
	}
	
	@Override
	public boolean isDefault() {
		return false;
	}
	
	@Override
	public String toString() {
		if (fields != null) {
			return StringUtil.join(fields, ", ");
		} else {
			return StringUtil.join(elements.stream().map(e -> e == null ? "" : e.getStringValue()).collect(Collectors.toList()), ", ");
		}
	}

}
