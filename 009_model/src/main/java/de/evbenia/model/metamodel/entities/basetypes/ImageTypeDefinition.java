/*
 * Describes the image type, which accepts only ImageElement entries or null and has no default
 * value. getDefaultValue returns null, and isDefaultValue holds only for null. adaptValue passes
 * non-null input to createEntryElement, which unwraps an IEntryWrapper once and keeps the result
 * only if it is an ImageElement, so any other input becomes null.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.ImageElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

import javafx.scene.image.Image;

/**
 * class that describes Images in the MetaModelOntology
 *
 */
public class ImageTypeDefinition extends TypeDefinition {

	public ImageTypeDefinition() {
		this.setName("Image");
	}

	
	
	/**
	 * Returning true keeps image properties out of getRelations; because this class does not
	 * implement IBaseTypeDefinition, getSimpleProperties leaves them out too.
	 */
	@Override
	public boolean isBaseType() {
		return true;
	}

	
	
	@Override
	public boolean isOfType(IFieldEntry entry) {
		if (entry == null || entry instanceof ImageElement) {
			return true;
		}
		return false;
	}

	
	
	@Override
	public boolean isRequiredType(IFieldEntry element) {
		if (element == null || element instanceof ImageElement) {
			return true;
		}
		return false;
	}

	
	@Override
	public Type getElementType() {
		return Image.class;
	}

	
	@Override
	public IFieldEntry getDefaultValue() {
		return null;
	}
	
	
	@Override
	public boolean isDefaultValue(IFieldEntry value) {
		if(value == null) return true;
		return false;
	}
	
	
	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if(obj instanceof IEntryWrapper) obj = ((IEntryWrapper)obj).getValue();
		if (obj instanceof ImageElement)
			return (IFieldEntry) obj;
		return null;
	}

	
	
	@Override
	public IFieldEntry adaptValue(Object obj) {
		if (obj == null) return getDefaultValue();
		return createEntryElement(obj);
	}
}
