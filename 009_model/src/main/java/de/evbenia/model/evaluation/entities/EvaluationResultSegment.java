package de.evbenia.model.evaluation.entities;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IPrimitiveElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of an evaluation result path. It holds the result element, the operand that produced it
 * and the segment it was reached from. Segments with a lineContext mark the base of a line.
 */
public class EvaluationResultSegment implements IElement,IDataWrapper<IElement> {

	private EvaluationResultSegment parent;
	
	/**
	 * Needed to choose between different rules which equally hit this same segment. These were created during the parsing and evaluation phase.
	 */
	public final Map<IOperand,EvaluationResultSegment> candidates=new HashMap<>();
	
	private IElement element;
	
	/**
	 * Unit operand used to localize the rule used by this hit.
	 * When this segment holds a filter, this field is used to store it.
	 */
	public IOperand operand;
	
	/**
	 * Needed to signal successful line validation when first created for the instance.<br>
	 * The origin of the creation of this result is a filter.
	 */
	public boolean filterSucess;
	
	/**
	 * Needed to signal a new value when a line is getting a changed element assuming different to on the number of lines.
	 */
	public boolean hasNewValue;
	
	/**
	 * Needed to signal toList functions.
	 */
	public boolean asList;
	
	/**
	 * Flag for creating possible candidate as tree items.
	 */
	public boolean multipleCandidates;

	public EvaluationContext lineContext;
	
	public EvaluationResultSegment(EvaluationResultSegment parent, IOperand operand, IElement entry) {
		super();
		this.element=entry;
		this.parent = parent;
		this.operand=operand;
	}
	
	/**
	 * Type-only segment without an element. Its type comes from the navigation segment built from
	 * td.
	 */
	public EvaluationResultSegment(EvaluationResultSegment parent,TypeDefinition td) {
		assert(td!=null): "Creating an EvaluationResultSegment: the Type must not be null.";
		this.operand=new NavigationSegment(td);
		this.parent=parent;
	}

	public EvaluationResultSegment(TypedElement te) {
		element=te;
		parent=null;
		operand=new NavigationSegment(te.getType()); // may be a filter function or another NavigationFunction
	}


	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#getValue()
	 */
	@Override
	public Object getValue() {
		// When negated, boolean and numeric operands yield the negated value. Other types return
		// the element value unchanged.
		if(negative) {
			IOperand op=operand.getThisOrNextRelevantSegment();
			if(op.isBooleanType())
				return getBooleanValue();
			if(op.isNumericType()) 
				return getNumberValue();
		}
		return(element!=null?element.getValue():null);
	}

	@Override
	public boolean getBooleanValue() {
		boolean result=element!=null && element.getBooleanValue();
		return (negative?!result:result);
	}
	
	@Override
	public Number getNumberValue() {
		// A missing element counts as 0. Negation always yields a Double, for example 5 becomes
		// -5.0 and a missing element becomes -0.0.
		Number result=0;
		if(element!=null)
			result=element.getNumberValue();
		if(negative)
			result=-(result.doubleValue());
		return result;
	}
	
	@Override
	public String getStringValue() {
		// A property definition formats the element, even a null one. Without one, a null element
		// gives an empty string.
		PropertyDefinition pd=getPd();
		if(pd!=null)
			return pd.getAdaptedValue(element);
		else 
			return(element!=null?element.getStringValue():"");
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#isIntegerType()
	 */
	@Override
	public boolean isIntegerType() {
		if(element!=null)
			return element.isIntegerType();
		return false;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.elements.entities.IElement#isDefault()
	 */
	@Override
	public boolean isDefault() {
		if(element!=null && element.isDefault())
			return true;
		return false;
	}

	@Override
	public IElement getElement() {
		// Unwraps one wrapper level, so callers get the inner element rather than, for example, an
		// IfElement.
		if(element instanceof IDataWrapper)
			return ((IDataWrapper<IElement>)element).getElement();
		return element;
	}

	private boolean negative;
	public void setNegative() {
		this.negative=true;
	}

	public EvaluationResultSegment getParent() {
		return parent;
	}

	/**
	 * Sets the parent (The same as Could be taken from the relation- test when available)
	 * @param parent
	 */
	public void setParent(EvaluationResultSegment parent) {
		this.parent = parent;
	}

	public boolean isLineBase() {
		if(lineContext!=null)
			return true;
		return false;
	}

	public EvaluationResultSegment getLineParent() {
		// The search starts at the parent, so this segment itself is never returned even when it
		// is a line base. Null when no ancestor is a line base.
		EvaluationResultSegment seg=this;
		for(;;) {
			if(seg.getParent()==null)
				return null;
			seg=seg.getParent();
			if(seg.isLineBase())
				return seg;
		}
	}
	
	public EvaluationContext getClosestLineContext() {
		// Unlike getLineParent, this segment itself is checked first.
		for(EvaluationResultSegment se=this;;se=se.getParent()) {
			if(se.isLineBase())
				return se.lineContext;
			else
				if(se.getParent()==null)
					break;
		}
		return null;
	}

	public TypedElement getTypedElement() {
		if(element!=null && element.getValue() instanceof TypedElement)
			return (TypedElement)element.getValue();
		return null;
	}

	/**
	 *  Set the internal element to the given element. A null element requires a property definition or a type segment
	 * @param element
	 * @return true, if the element has changed
	 * @throws EvaluationException
	 */
	public boolean setElement(IElement element) throws EvaluationException {
		// A null element is accepted only for a type segment or when a property definition exists.
		// An element of another type is adapted through the property definition, or else through
		// the type, and the result must have exactly this segment's type.
		boolean failed=false;
		if(element==null) {
			PropertyDefinition pd=getPd();
			if(!operand.getThisOrNextRelevantSegment().isTypeSegment() && pd==null)
				failed=true;
		} else {
			if(getType()!=element.getType()) {
				IElement newEl=null;
				PropertyDefinition pd=getPd();
				if(pd!=null) {
					newEl=(IElement)pd.adaptValue(element);
				} else {
					TypeDefinition td=getType();
					if(td!=null) {
						newEl=(IElement)td.adaptValue(element);
					}
				}
				if(newEl==null || getType()!=newEl.getType())
					failed=true;
				else
					element=newEl;
			}
		}
		if(failed)
			throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate,element,operand));
		// Unwraps until the stored element is no longer a segment, so segments never hold
		// segments.
		while(element instanceof EvaluationResultSegment)
			element=((EvaluationResultSegment)element).getElement();
		// Returns true only on a real change by equals. An equal element keeps the old instance,
		// and a null current element always counts as a change.
		if(this.element==null || !this.element.equals(element)) {
			this.element=element;
			return true;
		}
		return false;
	}
	
	public PropertyDefinition getPd() {
		return operand.getThisOrNextRelevantSegment().getSegmentPropDef();
	}
	
	@Override
	public TypeDefinition getType() {
		return operand.getThisOrNextRelevantSegment().getSegmentType();
	}

	public EvaluationResultSegment getChildSegment(EvaluationResultSegment test) {
		// Returns the segment on this path whose parent is test, i.e. the one directly below test.
		// Null when test is not an ancestor.
		if(test==null)
			return null;
		if(parent==test)
			return this;
		return(parent!=null?parent.getChildSegment(test):null);
	}

	public boolean isContained(IElement test,EvaluationResultSegment base) {
		// Checks this segment and its ancestors up to, but not including, base. Only line-base
		// segments are compared with test.
		if(test!=null && test!=this) {
			if(isLineBase()) {
				if(test.equals(getElement())) {
					return true;
				}
			}
		}
		if(parent!=null) {
			if(!parent.equals(base))
				return parent.isContained(test,base);
		}
		return false;
	}

	public List<TypedElement> getParentCascade() {
		// The list starts with this segment and ends with the root. Entries are null for segments
		// that do not hold a typed element.
		List<TypedElement> segments=new ArrayList<>();
		EvaluationResultSegment pEl=this;
		for(;pEl!=null;pEl=pEl.getParent()) {
			segments.add(pEl.getTypedElement());
		}
		return segments;
	}
	
	@Override
	public String toString() {
		return(element!=null?element.toString():"empty")+": "+getStringRepresentation();
	}

	public String getStringRepresentation() {
		return(parent!=null?parent.getStringRepresentation()+" <- ":"")+
				"{"+operand.toString()+
					(additionalOperand!=null?((additionalOperand instanceof FilterFunction || additionalOperand instanceof AbstractPushThroughFunction)?".":"")+additionalOperand.toString():"")+
					":"+(negative?(operand.isBooleanType()?"!":"-"):"")+
				(element!=null?element.toString():"empty")+"}";
	}
	
	public IOperand additionalOperand;

	@Override
	public boolean equals(Object o) {
		if(o instanceof EvaluationResultSegment) {
			EvaluationResultSegment ow=(EvaluationResultSegment)o;
			// With an element, equality needs equal elements and equal parent chains. Without one,
			// only the operands are compared.
			if(element!=null) {
				if(element.equals(ow.element)) {
					if((ow.parent!=null?ow.parent.equals(parent):parent==null)) {
						return true;
					}
				}
			} else {
				return operand.equals(ow.operand);
			}
		} else {
			// A segment also equals a primitive with the same value, or its own typed element. The
			// reverse comparison is decided by the other class.
			if(o instanceof IPrimitiveElement) {
				return element!=null && ((IPrimitiveElement)o).getValue().equals(element.getValue());
			}
			if(o instanceof TypedElement)
				return o.equals(getTypedElement());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return element==null?0:element.hashCode();
	}

	@Override
	public int compareTo(IElement o) {
		// Segments are compared by their unwrapped element.
		if(o instanceof EvaluationResultSegment)
			o=((EvaluationResultSegment)o).getElement();
		return element.compareTo(o);
	}
}
