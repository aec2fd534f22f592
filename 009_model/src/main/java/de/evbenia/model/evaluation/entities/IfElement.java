/*
 * Wraps an element together with the operand it belongs to, passing value, type, string and
 * comparison queries on to the wrapped element so it can stand wherever an IElement is expected.
 * Equality, hashing and ordering look only at the wrapped element and ignore the operand.
 */
package de.evbenia.model.evaluation.entities;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class IfElement implements IElement,IDataWrapper<IElement> {

	private IElement element;
	
	public final IOperand operand;
	
	/**
	 * Neither argument is checked, and the methods below dereference element directly, so it must
	 * be non-null.
	 */
	public IfElement(IElement element, IOperand operand) {
		super();
		this.element = element;
		this.operand = operand;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#getType()
	 */
	@Override
	public TypeDefinition getType() {
		return element.getType();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.core.facades.IDataWrapper#getElement()
	 */
	@Override
	public IElement getElement() {
		return element;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#getValue()
	 */
	@Override
	public Object getValue() {
		return element.getValue();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#getBooleanValue()
	 */
	@Override
	public boolean getBooleanValue() {
		return element.getBooleanValue();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#getNumberValue()
	 */
	@Override
	public Number getNumberValue() { 
		return element.getNumberValue();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#isIntegerType()
	 */
	@Override
	public boolean isIntegerType() {
		return element.isIntegerType();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#getStringValue()
	 */
	@Override
	public String getStringValue() {
		IElement el=element;
		// Unwraps only one level: if the inner element is itself a wrapper, its own element
		// supplies the text.
		if(el instanceof IDataWrapper) {
			el=((IDataWrapper<IElement>)element).getElement();
		}
		return el.getStringValue();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#isDefault()
	 */
	@Override
	public boolean isDefault() {
		return element.isDefault();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Only another IfElement can be equal, so a plain element never equals an IfElement
		// wrapping it, while two IfElements with equal elements but different operands are equal.
		if(!(obj instanceof IfElement))
			return false;
		return element.equals(((IfElement)obj).element);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return element.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return element.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(IElement o) {
		// An IfElement argument is unwrapped one level so the two inner elements are compared
		// directly.
		if(o instanceof IfElement)
			o=((IfElement) o).element;
		return element.compareTo(o);
	}
}
