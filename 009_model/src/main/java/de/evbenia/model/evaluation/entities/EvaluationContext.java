package de.evbenia.model.evaluation.entities;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Objects of this class represent so-called defining contexts of the model. They are used to accumulate current variable states
 * ({@link EvaluationContext#getVariableValues(VariableDefinition var)}, temporary context data and the root level context of the element net.<br>
 * Context objects follow the structure of the rule chain hierarchy structure for {@link IRule}s.
 */
public class EvaluationContext {

	public final ValidationContext validationCtx;

	/**
	 * parent context if the context was derived from another rule. <br>
	 * Is null for the root context
	 */
	public final EvaluationContext parentCtx;

	/**
	 * SchemaElement or Line is the base element of the parameter assignments
	 * or variable setting in this context.
	 */
	public EvaluationResultSegment element;
	
	/**
	 * Working data: known members of a complex element (set, sequence or bag)
	 */
	public MapOfLists<IElement, IElement> members;
	
	/**
	 * Background color determined by rules having this context as parent
	 */
	public Color bgcolor;
	
	/**
	 * Line Background color determined by rules having this context as parent
	 */
	public Color lineBgColor;

	/**
	 * Font color determined by rules having this context as parent
	 */
	public Color fgcolor;
	
	/**
	 * Line foreground color determined by rules having this context as parent
	 */
	public Color lineFgColor;
	
	/**
	 * True when calculating in lines below this context 
	 */
	public boolean calculatingLinesBelow;
	
	/**
	 * Flag used for a created pseudo line to return hasChild()
	 */
	public boolean handleHasChildren;
	
	/**
	 * Helper map to absorb children info for euciss phase
	 */
	public Map<TypedElement, Boolean> hasChildrenMap;
	
	/**
	 * This map contains all known concrete values that already have satisfied scoping rules due to previous evaluations.
	 * All got values must have a scope in the actual context as defined by the variable definition contained in DefinedRules by
	 * TestCase and FixedRules only by global scope element.
	 */
	private final MapOfLists<VariableDefinition, IElement> variableValues = new MapOfLists<>();
	
	/**
	 * Parameter of lines and sheet have to be taken from the outer context, so always descend to get a not null value 
	 */
	public ListSortedMap<IParameterCategory,IParameterValue> selectedParameterValues;

	/**
	 * Root context: it has no parent and builds its own validation context from the environment.
	 */
	public EvaluationContext(Environment env) {
		parentCtx=null;
		validationCtx=new ValidationContext(env);
	}

	/**
	 * Derived context sharing the given validation context. Its element stays null, so
	 * setVariableValues does not restrict variables by type here.
	 */
	public EvaluationContext(EvaluationContext parentCtx,ValidationContext validationCtx) {
		this.parentCtx=parentCtx;
		this.validationCtx=validationCtx;
	}

	public EvaluationContext(EvaluationContext parentCtx, ValidationContext ctx, EvaluationResultSegment seg) {
		this.parentCtx=parentCtx;
		this.validationCtx=ctx;
		this.element=seg;
	}

	public MetaModelManager getMmm() {
		return validationCtx.getMmm();
	}
	
	public TypeManager getTypeManager(TypeDefinition td) {
		return validationCtx.getTypeManager(td);
	}

	public ParametricFiltersManager getFiltersManager() {
		return validationCtx.getPFilterMgr();
	}
	
	public ElementEditingManager getEditor() {
		return (ElementEditingManager)validationCtx.env.getComponent("ElementEditor");
	}

	public Environment getEnv() {
		return validationCtx.env;
	}

	public List<VariableDefinition> getAllVariables() {
		return validationCtx.getAllVariables();
	}
	
	/**
	 * Clears the shared validation context as well as this context's variable values. Child
	 * contexts, colors and other working data are kept.
	 */
	public void clear() {
		validationCtx.clear();
		variableValues.clear();
	}
	
	public void clearVariableValues() {
		variableValues.clear();
	}
	
	/**
	 * Each entry is used as a key to remove stored values. Other variables keep their values.
	 */
	public void clearVariableValues(Set<?> vars) {
		for(Object var:vars)
			variableValues.remove(var);
	}

	public boolean hasVariableValues(VariableDefinition var) {
		return variableValues.containsKey(var);
	}

	/**
	 * Test, if the variable is applicable in this context for the given element
	 */
	public boolean applicable(VariableDefinition var) {
		// A variable outside this context's validation variables is never applicable. Otherwise it
		// applies when there is no base element, when its base type is the element's type, or in
		// the root context.
		if(validationCtx.variables.contains(var))
			return (element==null || (var.getBaseType()==element.getType() || parentCtx==null));
		return false;
	}

	/**
	 * Get values of the variable stored in this context
	 */
	public List<IElement> getVariableValues(VariableDefinition var) {
		// Without stored values an immutable empty list is returned, so callers must not add to
		// the result.
		if(variableValues.containsKey(var))
			return variableValues.getElements(var);
		return Collections.emptyList();
	}

	/**
	 * Set values of the variable in this context. The variable must be in the scope of the rules of this context.
	 * Global variables are stored in the lowest context.
	 * @param def
	 */
	public void setVariableValues(VariableDefinition def,List<? extends IElement> elements) {
		// Values are stored only when there is no base element, or when the variable's base type
		// is the element's type and the variable belongs to this validation context. Otherwise the
		// call does nothing.
		if(element==null || ((def.getBaseType()==element.getType()) && validationCtx.variables.contains(def))) {
			if(elements!=null) {
				// Existing values are replaced, not appended. A null list removes the entry, while
				// an empty list keeps it, so hasVariableValues then still returns true.
				List<IElement> list=variableValues.getList(def);
				list.clear();
				list.addAll(elements);
			} else {
				variableValues.remove(def);
			}
		}
	}

	/**
	 * The nearest context that has a parameter map decides, even when that map has no entry for
	 * the category. Parents are asked only when this context has no map at all.
	 */
	public IParameterValue getSelectedValue(IParameterCategory category) {
		if(selectedParameterValues!=null) {
			return selectedParameterValues.get(category);
		} else {
			if(parentCtx!=null)
				return parentCtx.getSelectedValue(category);
		}
		return null;
	}

	public void addChildLineContext(EvaluationContext ctx) {
		// Created lazily, so childContexts stays null until the first child is added.
		if(childContexts==null)
			childContexts=new ArrayList<>();
		childContexts.add(ctx);
	}

	/**
	 * Clear child contexts 
	 */
	public void clearChildContexts() {
		if(childContexts!=null)
			childContexts.clear();
	}

	public boolean isCalculatingLinesBelow() {
		// The flag is inherited: any ancestor that calculates lines below makes this context
		// report true as well.
		if(calculatingLinesBelow || (parentCtx!=null && parentCtx.isCalculatingLinesBelow())) {
			return true;
		}
		return false;
	}

	/**
	 * Child contexts of this context. This field has been added to allow creating corresponding contexts in the lines created by editing or copying operations
	 */
	public List<EvaluationContext> childContexts;
}
