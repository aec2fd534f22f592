/*
 * Wraps one evaluation result segment in the tree of elements an import line is matched to, with a
 * link to the wrapper of the enclosing element. A child's element binding is bound to its
 * parent's, and setElement and unsetElement invalidate the binding after changing the segment.
 * Flags control whether new relations may be created and whether the wrapper is a candidate for,
 * or assigned to, a new element. isDifferent and getExisting compare the held element with the
 * elements the operand yields from the parent's segment.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ImportElementWrapper {
  
  /**
   * States of assignToNew: not a candidate, candidate, assigned to new; switchAssignedToNewState
   * only toggles between the last two.
   */
  private static final int NO_ASSIGN_TO_NEW = 0;
  private static final int ASSIGN_CANDIDATE = 1;
  private static final int DO_ASSIGN_TO_NEW = 2;
  
  /**
   * Merge key markers: EMPTY_RELATION makes isDifferent true even when the element is among the
   * existing ones, and both markers keep canUnassign false unless assigned to new.
   */
  public static final String EMPTY_RELATION = "EMPTY_RELATION";
  public static final String WAS_EMPTY_RELATION = "WAS_EMPTY_RELATION";
  
  public boolean existingChecked;

  public final ImportElementWrapper parent;
  public final EvaluationResultSegment segment;
  public String mergeKey;
  
  private boolean doAllowNewRelation = true;
  private int assignToNew;
  private boolean autoAssigned;
  
  public boolean keepMissing;
  public MergeCriterion mergeCriterion;
  
  public final BooleanProperty dontRelateProperty = new SimpleBooleanProperty();
  
  
  public ImportElementWrapper(ImportElementWrapper parent, EvaluationResultSegment segment) {
    this.parent = parent;
    this.segment = segment;
    // Field initializers run before the constructor body, so elementBinding already exists here.
    elementBinding.bind(parent.elementBinding);
  }
  
  public ImportElementWrapper(TypeDefinition td) {
    parent = null;
    // Root wrapper: a segment without element for the given type.
    segment = new EvaluationResultSegment(null, td);
  }

  public IOperand getOperand() {
    return segment.operand;
  }
  
  public boolean isBaseType() {
    return segment.getType().isBaseType();
  }
  
  public boolean hasFilter() {
    // A filter is either on the operand itself or given by a filter function as next segment.
    if (!getOperand().hasFilter() && !(getOperand().getNextSegment() instanceof IFilterFunction))
      return false;
    return true;
  }
  
  public boolean hasElement() {
    if (getElement() != null) return true;
    return false;
  }
  
  public final ObjectBinding<IElement> elementBinding = new ObjectBinding<>(() -> getElement());
  
  public IElement getElement() {
    return segment.getElement();
  }
  
  public boolean setElement(IElement te) throws EvaluationException {
    boolean changed = segment.setElement(te);
    // The binding is invalidated only when the segment reports a change.
    if (changed) elementBinding.invalidate();
    return changed;
  }
  
  /**
   * Special set method for an element that is assumed to be new. The segment is marked as
   * having a new value and multiple candidates are suppressed.
   * @param te
   * @throws EvaluationException
   */
  public boolean setNewElement(IElement te) throws EvaluationException {
    boolean changed = segment.setElement(te);
    if (changed) {
      segment.hasNewValue = true;
      // Clears the multiple-candidates flag along with marking the value as new.
      segment.multipleCandidates = false;
      elementBinding.invalidate();
    }
    return changed;
  }
  
  public void unsetElement() {
    try {
      segment.setElement(null);
      elementBinding.invalidate();
    } catch (EvaluationException e) {
      ;
    }
  }
  
  public boolean isNotConnected() {
    EvaluationResultSegment walker = segment;
    while (walker != null) {
      // Walks from this segment up through its parents; any ancestor without element makes the
      // wrapper unconnected.
      if (walker.getElement() == null) return true;
      walker = walker.getParent();
    }
    return false;
  }
  
  /**
   * For a base type, set the first value evaluated from the element of the parent.
   * @param ctx
   * @return true if the element was changed
   */
  public boolean fillValue(EvaluationContext ctx) {
    // Only base-type wrappers whose parent holds an element are filled; an empty result or an
    // evaluation error returns false.
    if (isBaseType() && parent != null && parent.hasElement()) {
      try {
        List<IElement> result = Evaluator.evaluateElement(parent.segment, getOperand(), ctx);
        if (result.isEmpty()) return false;
        return setElement(result.get(0));
      } catch (EvaluationException e) { ; }
    }
    return false;
  }
  
  public List<TypedElement> getExisting(EvaluationContext ctx) {
    List<TypedElement> result = new ArrayList<>();
    try {
      List<IElement> list = new ArrayList<>();
      // A root wrapper evaluates its operand on an empty list.
      if (parent != null) list.add(parent.segment);
      List<IElement> existing = getOperand().evaluateSegment(list, ctx);
      for (IElement tew : existing) {
        // Only results that are segments with a typed element are kept.
        if (tew instanceof EvaluationResultSegment) {
          TypedElement te = ((EvaluationResultSegment) tew).getTypedElement();
          if (te != null) result.add(te);          
        }
      }
    } catch (EvaluationException e) {
      ;
    }
    return result;
  }
  
  public boolean canCreateNewElements() {
    if (!doAllowNewRelation) return false;
    // Any show-only property mapping in a non-deleted merge criterion blocks new elements.
    if (mergeCriterion != null && !mergeCriterion.isDeleted()) {
      for (PropertyMapping pm : mergeCriterion.propertyMappings) {
        if (pm.onlyShow) return false;
      }
    }
    return true;
  }
  
  public void allowNewRelation() {
    doAllowNewRelation = true;
  }

  public boolean switchNoNewRelationState() {
    doAllowNewRelation = !doAllowNewRelation;
    // Returns true only when new relations are switched off while an element is set.
    if (!doAllowNewRelation && hasElement())
      return true; // relation was removed -> update status
    return false;
  }

  public boolean isAssignToNewCandidate() {
    if (assignToNew == ASSIGN_CANDIDATE) return true;
    return false;
  }
  
  public boolean isAssignToNew() {
    if (assignToNew == DO_ASSIGN_TO_NEW) return true;
    return false;
  }
  
  public boolean isAutoAssigned() {
    return autoAssigned;
  }
  
  public boolean isAutoAssignCandidate() {
    if (assignToNew == ASSIGN_CANDIDATE) return true;
    return false;
  }

  public void setAssignedToNew(boolean doit) {
    // Passing false makes the wrapper a candidate instead of clearing the state.
    assignToNew = doit ? DO_ASSIGN_TO_NEW : ASSIGN_CANDIDATE;
  }

  public void unsetAssignedToNew() {
    assignToNew = NO_ASSIGN_TO_NEW;
  }
  
  public void setAutoAssigned(boolean value) {
    autoAssigned = value;
  }
  
  public boolean canUnassign() {
    if (mergeCriterion == null || mergeCriterion.isDeleted()) return false;
    // Requires that new elements can be created, plus either a real element whose merge key isn't
    // an empty-relation marker, or assignment to new.
    if (canCreateNewElements() && ((hasElement() && !EMPTY_RELATION.equals(mergeKey) && !WAS_EMPTY_RELATION.equals(mergeKey))
        || isAssignToNew())) return true;
    return false;
  }
  
  public boolean switchAssignedToNewState() {
    if (assignToNew != NO_ASSIGN_TO_NEW) {
      assignToNew = assignToNew==ASSIGN_CANDIDATE ? DO_ASSIGN_TO_NEW : ASSIGN_CANDIDATE;
      return true;
    } else return false;
  }

  public boolean dontRelate() {
    return dontRelateProperty.get();
  }

  public Object getTypeName() {
    return segment.getType().getName();
  }
  
  @Override
  public String toString() {
    return segment.toString();
  }

  /**
   * Check if the current element is different to the existing elements.
   * @param ctx
   */
  public boolean isDifferent(EvaluationContext ctx) {
    IElement element = getElement();
    List<TypedElement> existing = getExisting(ctx);
    // E.g. no element but existing ones present gives true; an element found among the existing
    // ones with an ordinary merge key gives false.
    if ((element != null && (!existing.contains(element) || EMPTY_RELATION.equals(mergeKey))) || 
        (element == null && !existing.isEmpty())) return true;
    return false;
  }
}
