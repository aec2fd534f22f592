/*
 * Represents one step of a navigation path in a rule. initialize resolves the token to a rule
 * variable, a property of the preceding segment's element type, or a user type, and the type
 * queries and evaluation then depend on that choice. Type queries fall back from var to pd to td,
 * and then to the parent segment or baseTd. At evaluation, variable segments read cached values
 * from the nearest applicable EvaluationContext, type segments enumerate or filter elements of td,
 * and property segments collect related elements or field entries wrapped as
 * EvaluationResultSegment. The filter is applied last.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class NavigationSegment extends AbstractOperand {

	/**
	 * Raw path token. A null token becomes an empty string, and an empty name marks a segment that
	 * only carries a filter and passes its element type through.
	 */
	final public String name;
	/**
	 * Set when the segment names a user type. isTypeSegment looks only at this field.
	 */
	private TypeDefinition td;
	public PropertyDefinition pd;
	public VariableDefinition var;
	/**
	 * One-shot flag. When set, the next evaluateSegment gives each new result segment its own
	 * child EvaluationContext and then clears the flag.
	 */
	public boolean needToCreateLineContext;
	
	public NavigationSegment(String name){
		this.name = ((name != null) ? name: "");
	}
	public NavigationSegment(TypeDefinition td){
		this.name = td.getName();
		this.td = td;
	}
	public NavigationSegment(PropertyDefinition pd){
		this.name = pd.getName();
		this.pd = pd;
	}
	
	/**
	 * Prefers the resolved definition's name over the raw token, in the order variable, property,
	 * type.
	 */
	@Override
	public String getName() {
		return (var != null ? var.getName()
				: pd != null ? pd.getName() 
						: td != null ? td.getName() : name);
	}

	@Override
	public boolean isTypeSegment(){
		return (td != null);
	}

	/**
	 * Type the segment is read from: a variable's base type, a property's owner, the named type,
	 * or, for an unnamed segment, the parent's segment type or baseTd.
	 */
	@Override
	public TypeDefinition getBaseType(){
		return (var != null ? var.getBaseType() 
				: pd != null ? pd.getOwner() 
						: (!name.isEmpty() ? td 
								: (parent != null ? parent.getSegmentType() : baseTd)));
	}
	@Override
	public TypeDefinition getBaseElementType(){
		return (var != null ? var.getResultingType()
				: pd != null ? pd.getType() 
						: (td != null ? td 
								: (parent != null ? parent.getBaseElementType() : baseTd)));
	}
	/**
	 * An unnamed, filter-only segment reports the element type it passes through rather than null.
	 */
	@Override
	public TypeDefinition getSegmentType() {
		if(name.isEmpty())
			return getBaseElementType();
		return (var !=null ? var.getResultingType() 
				: (pd != null ? pd.getType() 
						: td));
	}

	@Override
	public PropertyDefinition getSegmentPropDef() {
		if(var != null)
			return var.getResultingPropDef();
		return pd;
	}
	
	/**
	 * Returns this when the segment resolved to something. A filter-only segment is skipped in
	 * favour of the next regular one. Otherwise, including for an invalid segment, the result is
	 * null.
	 */
	@Override
	public IOperand getThisOrNextRelevantSegment(){
		if(isValidSegment())
			if(pd != null || var != null || isTypeSegment())
				return this;
			else
				if(filter != null && nextSegment != null)
					return getNextRegularSegment();
		return null;
	}

	@Override
	public boolean isFilterSegment(){
		if(name.isEmpty() && filter != null)
			return true;
		return false;
	}
	
	/**
	 * True if the variable reports numeric or the segment type implements INumericTypeDefinition.
	 * The boolean and date checks below follow the same pattern.
	 */
	@Override
	public boolean isNumericSegment(){
			if( ( (var != null) && var.isNumericType() ) || (getSegmentType() instanceof INumericTypeDefinition) )
				return true;
			return false;
	}

	@Override
	public boolean isBooleanSegment(){
		if( ( (var != null) && var.isBooleanType() ) || (getSegmentType() instanceof BooleanTypeDefinition) )
			return true;
		return false;
	}

	@Override
	public boolean isDateSegment(){
		if( ( (var != null) && var.isDateType() ) || (getSegmentType() instanceof DateTypeDefinition) )
			return true;
		return false;
	}
	
	/**
	 * Resolves in order of precedence. A variable of the same name wins and ends resolution; an
	 * empty name skips this search. Otherwise pd is looked up on the preceding element type, and
	 * td is set to the user type only when there is no base type, or when the name is a user type
	 * but not a property of the base.
	 */
	@Override
	public void initialize(ValidationContext ctx) {
		TypeDefinition newType = null;
		if (!name.isEmpty()) {
			for (VariableDefinition varDef : ctx.getAllVariables()){
				if (varDef.getName().equals(name)){
					var = varDef;
					return;
				}
			}
		}
		newType = ctx.getMmm().getUserType(name);
		// When pd, td and var are still unset, this value comes from the parent segment or baseTd.
		TypeDefinition baseTd = getBaseElementType();
		pd = ( (baseTd != null ) ? baseTd.getPropDef(name) : null );
		// A name that is both a property of the base type and a user type stays a property: pd is
		// set and td is left unchanged.
		if ((baseTd == null || (newType != null && pd == null))){
			td = newType;
		}
	}

	/**
	 * Fails when no type resolved, or when a type segment names a type other than baseTd.
	 * Variables get their own error code.
	 */
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		TypeDefinition type = getSegmentType();
		if (type == null || (isTypeSegment() && baseTd != null && type != baseTd)){
			if (var != null) {
				throw new ValidationFailedException(ValidationError.VARIABLE_HAS_PATH_ERROR);
			}
			throw new ValidationFailedException(ValidationError.NOT_VALID_ELEMENT_NAME);
		}
	}
	
	/**
	 * Variable validity is delegated. Otherwise a segment is valid if it resolved to a type or
	 * property, or at least carries a filter.
	 */
	@Override
	public boolean isValidSegment(){
		if(var!=null)
			return var.isValid();
		if(td == null && pd == null && filter == null)
			return false;
		return true;
	}


	/**
	 * Editable when it refers to an editable variable or to a property definition, including one
	 * reached through a variable.
	 */
	@Override
	public boolean isNotNotEditableSegment(){
		if( (var != null && var.isEditable() ) || getSegmentPropDef() != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Pure filter segment: nothing resolved and only a filter present, so incoming elements go
	 * straight to the filter.
	 */
	@Override
	public boolean isPushThroughSegment() {
		if(var == null && td == null && pd == null && filter != null)
			return true;
		return false;
	}
	
	/**
	 * Collects values for the resolved kind, optionally creates line contexts, and applies the
	 * filter last so that it sees the collected values.
	 */
	@Override
	public List<IElement> evaluateSegment(List<IElement> elements,EvaluationContext ctx) throws EvaluationException{
		List<IElement> results;
		if (var != null) {
			results = collectVariableElements(elements, ctx);
		} else
			results = collectElements(elements, ctx);
		if (needToCreateLineContext){
			// When collectElements returned the input list itself, as type segments do, no line
			// contexts are created.
			if (results != elements) {
				for (IElement element: results){
					if (element instanceof EvaluationResultSegment){
						EvaluationResultSegment seg = (EvaluationResultSegment) element;
						seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
					}
				}				
			}
			// Cleared even when nothing was created, so context creation happens at most once per
			// setting of the flag.
			needToCreateLineContext = false;
		}
		return applyFilter(results,ctx);
	}
	
	/**
	 * First uses the line context of each incoming result segment that can resolve the variable
	 * and concatenates their values. If none applies, it walks up parentCtx from the given context
	 * to the nearest applicable one; if there is none, the context is null and an empty list
	 * results.
	 */
	private List<IElement> collectVariableElements(List<IElement> elements, EvaluationContext context) throws EvaluationException {
		if (elements != null && !elements.isEmpty()) {
			ArrayList<IElement> results = new ArrayList<>();
			boolean collectedFromElements = false;
			for (IElement element: elements) {
				if (element instanceof EvaluationResultSegment) {
					EvaluationContext ctx = ((EvaluationResultSegment) element).lineContext;
					if (ctx != null && ctx.applicable(var)) {
						// Every applicable line context receives the whole input list, but a
						// cached value or the context's own element takes precedence in
						// evaluateVariableValues.
						results.addAll( evaluateVariableValues(ctx, elements));
						collectedFromElements = true;
					}
				}
			}
			if (collectedFromElements)
				return results;
		}
		EvaluationContext ctx = context;
		while (ctx != null && !ctx.applicable(var)) {
			ctx = ctx.parentCtx;
		}
		return evaluateVariableValues(ctx, elements);
	}
	
	/**
	 * Returns cached values when present. Otherwise it evaluates the variable's path starting from
	 * the context's element, or from all incoming elements when that element is null, and caches
	 * the result on that context.
	 */
	private List<IElement> evaluateVariableValues(EvaluationContext ctx, List<IElement> elements) throws EvaluationException {
		if (ctx != null) {
			if (ctx.hasVariableValues(var))
				return ctx.getVariableValues(var);
			List<IElement> list = new ArrayList<>();
			if (ctx.element != null){
				list.add(ctx.element);
			} else
				list.addAll(elements);
			List<IElement> varValues = var.getCorrectPath().evaluate(list, ctx);
			ctx.setVariableValues(var, varValues);
			return varValues;
		}
		return new ArrayList<>();
	}

	/**
	 * Prunes the caller's list in place, then handles either a type segment or property
	 * collection. Each pass over the list restarts from scratch when
	 * ConcurrentModificationException is raised.
	 */
	private List<IElement> collectElements(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<>();
		while (true) {
			try {
				for (final Iterator<IElement> it = elements.iterator(); it.hasNext();) {
					IElement el = it.next();
					// Only EvaluationResultSegment and TypedElement entries survive; everything
					// else is removed from the caller's list.
					if (el == null || !(el instanceof EvaluationResultSegment || el instanceof TypedElement)) {
						it.remove();
					}
				}
			} catch (final ConcurrentModificationException ignore) {// in case of ConcurrentModification simply retry
				continue;
			}
			if (isTypeSegment()) {
				// With no input, a type segment enumerates all elements of td from its
				// TypeManager. If there is no manager, the rule problem is reported.
				if (elements.isEmpty()) {
					TypeManager tm = ctx.getTypeManager(td);
					if (tm != null) {
						for (TypedElement element:tm.getElements()) {
							addAndCreateResultSegment(results, null, element);
						}
						return results;
					}
					throw new EvaluationException(EvaluationMessage.RuleProblem);
				}
				while (true) {
					try {
						for (final Iterator<IElement> it = elements.iterator(); it.hasNext();) {
							IElement el = it.next();
							TypedElement element = null;
							if (el instanceof EvaluationResultSegment) {
								element = ((EvaluationResultSegment) el).getTypedElement();
							} else {
								element = (TypedElement) el;
							}
							// Keeps only elements whose type is td by reference; segments without
							// a typed element are dropped.
							if (element == null || element.getType() != td) {
								it.remove();
							}
						}
						break;
					} catch (final ConcurrentModificationException ignore) {
						// nothing to do here retry
					}
				}
				// Returns the pruned input list itself, which evaluateSegment detects by identity.
				return elements;
			}
			// Property pass. On a retry, partial results are cleared so that no value is collected
			// twice.
			while (true) {
				try {
					for (final Iterator<IElement> it = elements.iterator(); it.hasNext();) {
						final IElement element = it.next();
						collectPropertyValues(results, element);
					}
					break;
				} catch (final ConcurrentModificationException ignore) {
					// retry ...
					results.clear();
				}
			}
			return results;
		}
	}

	
	/**
	 * Normalises the element to an EvaluationResultSegment. Without pd the element passes through;
	 * a to-many property adds one result per related element; a single property adds its field
	 * entry. InvalidArgumentException from PropertyHandler becomes an EvaluationException.
	 */
	private void collectPropertyValues(List<IElement> results, IElement element) throws EvaluationException {
		TypedElement typedElement = null;
		if (element instanceof EvaluationResultSegment) {
			typedElement = ((EvaluationResultSegment) element).getTypedElement();
		} else if (element instanceof TypedElement) {
			typedElement = (TypedElement) element;
			// A bare TypedElement is wrapped so it can act as the parent of the new results.
			element = new EvaluationResultSegment(typedElement);
		} 
		if (element instanceof EvaluationResultSegment) {
			try {
				if (pd == null) {
					addAndCreateResultSegment(results, null, element);
				} else if (pd.isToMany()) {
					for (final TypedElement member : PropertyHandler.getRelatedAsList(typedElement, pd)) {
						addAndCreateResultSegment(results, (EvaluationResultSegment) element, member);
					}
				} else {
					final IFieldEntry entry = PropertyHandler.getFieldEntry(typedElement, pd);
					addAndCreateResultSegment(results, (EvaluationResultSegment) element, entry);
				}
			} catch (InvalidArgumentException e) {
				throw new EvaluationException(this, EvaluationMessage.RuleProblem, e);
			}
		} else {
			throw new EvaluationException(EvaluationMessage.RuleProblem);
		}
	}

	/**
	 * Existing result segments are added as they are. Other IElement values are wrapped in a new
	 * segment built from parent and this segment. Any other non-null entry is logged and skipped,
	 * and null is dropped silently.
	 */
	private void addAndCreateResultSegment(List<IElement> results, EvaluationResultSegment parent, Object entry) {

		if (entry instanceof EvaluationResultSegment) {
			results.add((EvaluationResultSegment) entry);

		} else if (entry instanceof IElement){
			results.add(new EvaluationResultSegment(parent, this, (IElement) entry));
		} else if (entry != null) {
			Logger.logInternalError(this,
					"Cannot create EvaluationResultSegment for "+entry, null);
		}
	}
	
	
	/**
	 * Deep comparison covering kind of resolution (type by identity, variable by name and path,
	 * property by identity), matching filters, equal following segments and equal unary state. An
	 * unresolved segment equals no other instance.
	 */
	@Override
	public boolean equalsThis(IOperand o) {
		if(o == this)
			return true;
		if(!(o instanceof NavigationSegment))
			return false;
		boolean same = false;
		if(isTypeSegment())
			same = ((NavigationSegment) o).isTypeSegment() && td == ((NavigationSegment) o).td;
		else if(var!=null)
			same = ( ((NavigationSegment) o).var != null && var.getName().equals(((NavigationSegment) o).var.getName()) && var.getPath().equals(((NavigationSegment) o).var.getPath()) );
		
		else if(pd!=null)
			same = ((NavigationSegment) o).pd != null  && pd == ((NavigationSegment) o).pd;
		
		if(filter != null || ( ((NavigationSegment) o).filter != null )){
			SegmentFilter f1 = filter, f2 = ((NavigationSegment) o).filter;
			if( (f1==null && f2!=null) || (f1!=null && f2==null))
				same = false;
			else if(f1!=null)
				same&=f1.equals(f2);
		}
		return ( ((nextSegment != null) ? same && nextSegment.equals(((NavigationSegment) o).nextSegment) : same) && equalsUnary(o) );
	}

	/**
	 * Compares only this segment's own resolution, ignoring filters, following segments and
	 * variable paths.
	 */
	@Override
	public boolean equalsSegment(IOperand o) {
		if(!(o instanceof NavigationSegment))
			return false;
		if(isTypeSegment())
			return ( ( ((NavigationSegment) o).isTypeSegment() && td == ((NavigationSegment) o).td)  );
		else if(var!=null)
			return ( ((NavigationSegment) o).var != null && var.getName().equals(((NavigationSegment) o).var.getName())  );
		else if(pd!=null)
			return ( (((NavigationSegment) o).pd != null) && pd == ((NavigationSegment) o).pd  );
		return false;
	}
	
	public boolean equalsSegmentType(IOperand o){
		if( (o instanceof NavigationSegment) && (getSegmentType() == o.getSegmentType()) )
			return true;
		return false;
	}


	/**
	 * Equal resolutions share a name, so hashCode based on getName stays consistent with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof NavigationSegment))
			return false;
		return ( super.equals(obj) && equalsSegment( ((NavigationSegment)obj)));
	}

	@Override
	public int hashCode(){
		return getName().hashCode();
	}

}
