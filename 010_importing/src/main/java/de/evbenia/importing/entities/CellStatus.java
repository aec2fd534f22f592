package de.evbenia.importing.entities;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.importing.I18NKeys;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * <p>
 * This class extracts the status information for a CellWrapper and builds the status string with all available information.
 * The status is updated at changes in: import state of an element, type change, merge key (spreadsheet cell) change (only for first wrapper in segment), change of the target element, change of the value of the dontRelate option.
 * </p>
 * <p>
 * The CellWrapper invalidates at changes of:
 * <ul>
 * <li>linewrapper: suspect, ignored, candidates, deleted, wasDeleted</li>
 * <li>cellwrapper: element on its own cell</li>
 * <li>candidate and newly created elements of wrappers further on to this list: elements possibly related by this element to te base</li>
 * </ul> 
 * </p>
 * <p>
 * user interaction causing an invalidation of a cell:
 * 		<ul>
 * 			<li>linewrap: set/unset ignore: state change causes status change</li>
 *          <li>cellwrap: create (relations)/unmerge (relations: new assignment)/unassign new element</li>
 * 			<li>cellwrap: set/unset dontRelate: state change causes status change</li>
 * 			<li>cellwrap: select/deselect creation option (new and candidates, to many only): state change causes status change</li>
 * 			<li>cellwrap: set/unset dontcut: linewrap.update() may change type filter/ type filter state changes status</li>
 *          <li>cellwrap: resetToImported, cut: invalidates on cell and upwards till still no element is assigned</li>
 *      </ul>
 * </p>
 * 
 *
 */
public class CellStatus {
	
	/**
	 * Returned by getDeletionState; a line flagged both deleted and wasDeleted reports IS_DELETED.
	 */
	public static final int NOT_IS_OR_WAS_DELETED = 0;
	public static final int IS_DELETED = 1;
	public static final int WAS_DELETED = 2;
	
	/**
	 * Returned by getAssignmentState.
	 */
	public static final int NO_CANDIDATE = 0;
	public static final int HAS_ONE_CANDIDATE = 1;
	public static final int HAS_MULTIPLE_CANDIDATES = 2;

	/*
	 * The style sheet class names of the status states
	 */
	private static final String IGNORE = "status-ignore";
	private static final String NOT_FOUND = "status-not-found";
	private static final String DONT_CUT = "status-dont-cut";
	private static final String SUSPECT = "status-suspect";

	private static final String AUTO_JOINED = "status-auto-joined";
	private static final String NO_CHANGE = "status-no-change";

	private static final String HAS_CANDIDATE = "status-has-candidate";
	private static final String DO_NOT_RELATE = "status-do-not-relate";
	
	private static final String NEW_ELEMENT = "status-new-element";
	private static final String NEW_RELATED_ELEMENT = "status-new-relation";

	private static final String TEXT_CHANGE = "status-changed-text";
		
	private static final String ONLY_SHOW = "status-only-show";
	
	/**
	 * Needed to compare an element's existing relations and text with the imported ones.
	 */
	public final EvaluationContext ctx;
	
	public CellWrapper cell;
	
	/**
	 * Refreshed by updateStatus only after the line-level checks pass, so on suspect, ignored or
	 * deleted lines it keeps its previous value. Null means the cell has no rule.
	 */
	public ImportElementWrapper wrapper;
	/**
	 * Null until updateStatus produces a message; reset at the start of every update.
	 */
	public String title;
	
	/**
	 * Fires only when the state id actually changes, so setting the same id again does not
	 * invalidate the cell.
	 */
	public CellStatus(CellWrapper cell, EvaluationContext ctx) {
		this.cell = cell;
		this.ctx = ctx;
		
		stateProp.addListener(o -> {
			cell.invalidate(); // update the style sheet
		});
	}
	/**
	 * Field initializers run before the constructor body, so this is non-null when the listener is
	 * attached. After an update it holds one of the style class names above, or null.
	 */
	public StringProperty stateProp = new SimpleStringProperty(""); // state id
	
	public String getStateId() { return stateProp.get(); }	
	
	public TypedElement getElement () { return wrapper!=null ? (TypedElement)wrapper.getElement() : null; }
	public TypeDefinition getType () { return wrapper != null ? wrapper.segment.getType() : null; }
	
	/**
	 * Also true for an empty rule, where a title exists but the state is null.
	 */
	public boolean isReadyForAction() { 
		if (title != null) {
			return true;
		}
		return false; 
	}
	
	public MergeCriterion getMergeCriterion () { return wrapper!=null ? wrapper.mergeCriterion : null; }
	
	public void resetToImportedValue (LineWrapper line) { line.resetToImportedValue(cell.cm); }
	
	/**
	 * False for suspect, ignored, deleted and wasDeleted lines.
	 */
	public boolean isNotOriginalValue () {
		if (isLineNotSuspectOrToBeIgnored() && !cell.line.deleted && !cell.line.wasDeleted && cell.isNotOriginalValue()) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Unlike isNotOriginalValue, the deletion flags are not checked here.
	 */
	public boolean isNotImportedValue () {
		if (isLineNotSuspectOrToBeIgnored() && cell.isNotImportedValue()) {
			return true;
		}
		return false;
	}	
	
	public boolean isLineNotSuspectOrToBeIgnored() {
		if (!cell.line.suspect && !cell.line.ignored) {
			return true;
		}
		return false;
	}
	
	public int getDeletionState () { 
		int state = NOT_IS_OR_WAS_DELETED;
		if (cell.line.deleted) {
			state = IS_DELETED;
		} else if (cell.line.wasDeleted) {
			state = WAS_DELETED;
		}
		return state;
	}
	
	/**
	 * A single candidate counts only while no element is assigned; two or more always count.
	 * Example: an assigned element with 1 candidate gives NO_CANDIDATE, with 2 it gives
	 * HAS_MULTIPLE_CANDIDATES.
	 */
	public int getAssignmentState () { 
		int state = NO_CANDIDATE;
		List<IElement> candidates = getValidCandidates();
		if (!hasElement() && candidates.size()==1) { // candidates may exist anyway
			state = HAS_ONE_CANDIDATE;
		} else if (candidates.size()>1) {
			state = HAS_MULTIPLE_CANDIDATES;
		}
		return state;
	}
	public boolean isAssignToNewCandidate() {
		if (wrapper!=null && wrapper.isAssignToNewCandidate()) {
			return true;
		}
		return false;
	}
	/**
	 * All conditions must hold: a merged to-be-related cell without an element, not show-only, and
	 * with a non-default import.
	 */
	public boolean canSwitchCreationNewElements() { 
		if (cell.hasMergeCriteria()
				&& !cell.line.typeFilterDoesNotMatch
				&& cell.isRelation()
				&& wrapper != null
				&& !wrapper.hasElement() 
				&& !cell.isShowOnly()
				&& !cell.getImported().isDefault()) {
			return true;	
		}
		return false;
	}	
	public boolean canCreateNewElements() { 
		if (wrapper != null && wrapper.canCreateNewElements()) {
			return true;	
		}
		return false;
	}	
	public boolean hasElement() { 
		if (getElement() != null) {
			return true;
		}
		return false;
	}	
	
	/**
	 * For the base wrapper, raw candidates win when present. Otherwise valids are used unless the
	 * type filter fails. Never returns null.
	 */
	public List<IElement> getValidCandidates() { 
		List<IElement> candidates = null;
		if (wrapper == cell.line.base) {
			candidates = cell.line.getRawCandidates();
			if (!candidates.isEmpty()) {
				return candidates;
			}
		}
		if (!cell.line.typeFilterDoesNotMatch) {
			candidates = cell.line.getValids(wrapper);
			if (candidates != null) {
				return candidates;
			}
		}
		return Collections.emptyList();
	}
	
	public String getOriginal () { return cell.getFormattedOriginal(); }	
	
	public String getImported () { return cell.getImportedString(); }	
	
	public boolean canUnassign () { 
		if (wrapper!=null && wrapper.canUnassign()) {
			return true;
		}
		return false;
	}
	/**
	 * Only while the line's base element is still unassigned.
	 */
	public boolean canUnrelate () { 
		if (cell.isRelation() && wrapper!=null && wrapper.hasElement()) {
			if (!cell.line.base.hasElement()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Requires a non-null wrapper.
	 */
	public void switchRelationState() {
		wrapper.dontRelateProperty.set(!wrapper.dontRelate());
	}

	/*
	 * Update the status string according to current state information. Some testing order must be regarded. E.g.: the first part of line related 
	 * tests must be in front of cells with candidates.
	 */
	public void updateStatus () {
		title = null;
		String state = null;
		// The finally block publishes the state on every return path, including the early ones.
		try {
            // Line-level flags are checked in this precedence: suspect, ignored, deleted,
            // wasDeleted.
            if (cell.line.suspect) {
                title = I18NMessages.getMessage(I18NKeys.lineIsSuspect);
                state = SUSPECT;
                
            }
            else if (cell.line.ignored) {
                title = I18NMessages.getMessage(I18NKeys.lineIsIgnored);
                state = IGNORE;

            } else if (cell.line.deleted) { // this is because it deleted now
                title = I18NMessages.getMessage(I18NKeys.cutFromParent, cell.line.base.getElement());
                state = NOT_FOUND;
            }
            else if ( cell.line.wasDeleted) {   // this is because it was deleted originally and imported (not cut)
                title = I18NMessages.getMessage(I18NKeys.keepExisting, cell.line.base.getElement());
                state = DONT_CUT;
            }
            // Stop before the wrapper is refreshed; line-level states don't depend on it.
            if (state != null) return;
            
            wrapper = cell.getElementWrapper(); // refresh the wrapper of the cell
            
		    // this is because its a suspect candidate: highlighted because there are alternatives
            if ( !cell.line.getRawCandidates().isEmpty()) {
		        title = I18NMessages.getMessage(I18NKeys.suspectCandidate);
		        state = SUSPECT;
                return;
            }
            
            if (wrapper == null) { // no wrapper for this cell: empty rule
                title = I18NMessages.getMessage(I18NKeys.emptyRule);
                // A title with no state: no style class, but isReadyForAction is true.
                state = null;
                return;
            }
            
            // Checked before the operand, so show-only wins even over a broken path.
            if (cell.isShowOnly()) {
                title = I18NMessages.getMessage(I18NKeys.showOnlyIsSet, getOriginal());
                state = ONLY_SHOW;
                return;
            }
            
            IOperand op = cell.getCascade().getOperand();
            if (op != null) {
                // this is because it's a broken path -> sets title and state
                TypeDefinition td = op.getResultingType();
                // A path without a resulting type, or one that ends in a non-base type, is shown
                // as an empty rule.
                if (td == null || !td.isBaseType()) {
                    title = I18NMessages.getMessage(I18NKeys.emptyRule);
                    state=null;
                    return;
                }
            }
            
            // Every branch inside sets a non-null state. So the code after this block only runs
            // for a cell that has an element and is not a merge-criteria cell.
            if (!wrapper.hasElement() || cell.hasMergeCriteria()) {   // this is because there is no element or only the merge criteria is imported (visual hint for user)
                // With no element there is nothing to empty; with an element, its relation will be
                // cleared.
                if ("EMPTY_RELATION".equals (wrapper.mergeKey)) { // special indicator for empty import
                    if (wrapper.getElement() == null) {  // not started with replace
                        title = I18NMessages.getMessage(I18NKeys.emptyText);
                        state = NO_CHANGE;
                    } else {  // start with cut
                        title = I18NMessages.getMessage(I18NKeys.emptyMergeCriteria, (wrapper.getElement()));
                        state = TEXT_CHANGE;
                    } 
                } else if (cell.isRelation() && wrapper.segment.operand.isToManyRelationPath()) { // this is because it's a relation with its own criteria
                    // Diff of candidates against existing relations. Example: candidates {A, B,
                    // N}, where N is not yet a TypedElement, and existing {B, C} give add A, cut C
                    // and create N. B is unchanged.
                    List<IElement> candidates = cell.line.getValids(wrapper);
                    if (candidates == null) {
                        candidates = Collections.emptyList();
                    }
                    
                    List<IElement> toBeCut = new ArrayList<>();
                    List<IElement> toBeAdded = new ArrayList<>();
                    List <IElement> toBeCreated = new ArrayList<>();
                    List<TypedElement> existing = wrapper.getExisting(ctx);
                    if (!candidates.isEmpty()) {
                        for (IElement te : candidates) {
                            if (!existing.contains(te)) {
                                // Candidates that are not TypedElements do not exist yet and would
                                // have to be created.
                                if (!(te instanceof TypedElement)) {
                                    toBeCreated.add(te);
                                } else {
                                    toBeAdded.add(te);
                                }
                            }  // else no changes this element is in use
                        }
                        for (IElement te : existing) {
                            if (!candidates.contains(te)) { // toBeCut
                                toBeCut.add(te);
                            }
                        }
                       
                        // Every candidate is already related and nothing is cut.
                        if (toBeAdded.isEmpty() && toBeCut.isEmpty() && toBeCreated.isEmpty()) { 
                            title = I18NMessages.getMessage(I18NKeys.allElementsAlreadyRelated);
                            state = NO_CHANGE;
                            
                        } else {
                            // Parts are joined with ", " in the order added, cut, created.
                            StringBuilder sb = new StringBuilder();
                            if( !toBeAdded.isEmpty()) {
                               
                                sb.append (I18NMessages.getMessage(I18NKeys.elementWillBeAdded, CellWrapper.getJoinedElement(toBeAdded, cell.getFormatter()) ));
                            }
                            if( !toBeCut.isEmpty()) {
                                if ( sb.length() > 0 ) sb.append (", ");
                                sb.append (I18NMessages.getMessage(I18NKeys.elementWillBeCut, CellWrapper.getJoinedElement(toBeCut, cell.getFormatter())));
                            }
                            if( !toBeCreated.isEmpty()) {
                                if ( sb.length() > 0 ) sb.append (", ");
                                
                                IElement txt = CellWrapper.getJoinedElement(toBeCreated, cell.getFormatter());
                                if (!wrapper.canCreateNewElements()) {
                                    sb.append (I18NMessages.getMessage(I18NKeys.newElementsWillBeIgnored, txt));
                                } else {
                                    sb.append (I18NMessages.getMessage(I18NKeys.newElementsWillBeCreated, txt));    
                                }
                            }   
                            
                            title = sb.toString();
                            // Creatable new elements: NEW_ELEMENT if they are the only change,
                            // otherwise HAS_CANDIDATE. If new elements cannot be created, a title
                            // of only ignored creations gives DO_NOT_RELATE, and anything else
                            // TEXT_CHANGE.
                            if (!toBeCreated.isEmpty() && wrapper.canCreateNewElements()) {
                                state = (toBeAdded.isEmpty() && toBeCut.isEmpty()) ? NEW_ELEMENT : HAS_CANDIDATE;
                            } else {
                                state = (toBeAdded.isEmpty() && toBeCut.isEmpty()) ? DO_NOT_RELATE : TEXT_CHANGE;
                            }
                        }
                    } else {  // no candidates
                        // A default import with nothing related means no change at all.
                        if (existing.isEmpty()) { 
                            if (cell.getImported().isDefault()) { // not even relatable
                                title = I18NMessages.getMessage(I18NKeys.emptyText);
                                state = NO_CHANGE;
                            } else {
                                title = I18NMessages.getMessage(I18NKeys.noMergeCriteriaForRelation);
                                state = NEW_RELATED_ELEMENT;
                            }
                            
                        } else {  // start with cut
                            // The singular message is used for one element and the "all" message
                            // for several.
                            if (existing.size()==1) {
                                title = I18NMessages.getMessage(I18NKeys.elementWillBeCut, CellWrapper.getJoinedElement(existing, cell.getFormatter()));
                            } else {
                                title = I18NMessages.getMessage(I18NKeys.allElementsWillBeCut, CellWrapper.getJoinedElement(existing, cell.getFormatter())); 
                            }
  
                            state = TEXT_CHANGE;
                        }
                    }
                    
                } else if (wrapper.hasElement()) { // this is because it has an element, but can't be verified
                    // The user's dontRelate choice overrides every other explanation of an
                    // assigned element.
                    if (wrapper.dontRelate()) { // this is because the user did not want to re use it
                        title = I18NMessages.getMessage(I18NKeys.dontRelate, wrapper.getElement());
                        state = DO_NOT_RELATE;
                    } else if (wrapper.isAutoAssigned()) { // this is because it was auto assigned from another line (implicit imports)
                        if (cell.isRelation()) {    // this is a more precise title description may still be an assignment 
                            title = I18NMessages.getMessage(I18NKeys.autoJoined, wrapper.getElement()); 
                        } else {   // this is the only chance to differentiate implicit imports between attributes
                            title = I18NMessages.getMessage(I18NKeys.lineElementReused, wrapper.getElement());
                        }
                        state = AUTO_JOINED;
                    } else if (wrapper.isNotConnected()) { // this is because it is a new element which was indirectly related from a further already cut wrapper earlier in the list
                        title = I18NMessages.getMessage(I18NKeys.matchCandidatesNoBase, wrapper.getElement());
                        state = AUTO_JOINED;
                        
                    } else if (cell.isRelation() && wrapper.isDifferent(ctx)) { // this is because this relation will replace another element
                        String existing = CellWrapper.getJoinedElement(wrapper.getExisting(ctx), cell.getFormatter()).getStringValue();
                        title = I18NMessages.getMessage(I18NKeys.relationWillBeReplaced, 
                                existing, wrapper.getElement());   
                        state = TEXT_CHANGE;
                    } else {  // this is because this element has the same value
                        title = I18NMessages.getMessage(I18NKeys.noChange, wrapper.getElement());  //The element = x did not change 
                        state = NO_CHANGE;
                    }
                    
                } else if (cell.isRelation() && !wrapper.canCreateNewElements()) { // this is because the element does not exist and will be ignored

                    title = I18NMessages.getMessage(I18NKeys.creationOfNewIsSwitchedOff, getType().getName());
                    state = DO_NOT_RELATE;
                    
                } else if (wrapper.isAssignToNewCandidate()) { // this is because it was a potential candidate created by another suspect wrapper and will be assigned to the element
                    title = I18NMessages.getMessage(I18NKeys.assignToNewlyCreatedCandidate, getType().getName());
                    state = HAS_CANDIDATE;
                    
                } else if (wrapper.isAssignToNew()) { // this is because it will be assigned to a newly created element
                    if (cell.isRelation()) { // relation to newly created element
                        title = I18NMessages.getMessage(I18NKeys.assignToNewlyCreated, wrapper.getTypeName());
                        state = AUTO_JOINED;
                    } else { // this is for changing text of newly created
                        // Only non-relation cells of a new element can change its text.
                        if (cell.isTextChangedForNew()) {
                            title = I18NMessages.getMessage(I18NKeys.willOverwriteText, cell.line.getTM().getType().getName());
                            state = TEXT_CHANGE;
                        } else {
                            title = I18NMessages.getMessage(I18NKeys.noChange);
                            state = NO_CHANGE;
                        }
                    }
                    
                } else if (cell.line.hasValids(wrapper)) { // this is because there are available candidates and will be assigned or not
                    title = I18NMessages.getMessage(I18NKeys.matchCandidatesAvailable, wrapper.getTypeName());
                    state = HAS_CANDIDATE;
                    
                } else if (cell.isRelation() && wrapper.mergeCriterion == null) { // this is because there is no merge criterion for relating
                    title = I18NMessages.getMessage(I18NKeys.noMergeCriteriaForRelation);
                    state = NEW_RELATED_ELEMENT;
                    
                } else {  // this is because there is no element make a new one.
                    title = I18NMessages.getMessage(I18NKeys.noMatchFound, wrapper.getTypeName()); //(There is no match for type = x)
                    state = NEW_ELEMENT;
                }
            
                
                
                if (state != null) return;
            }
            
            // Reached only for an assigned element on a cell that is not a merge-criteria cell.
            if (wrapper.hasElement()) {
                if (wrapper.dontRelate()) {
                    title = I18NMessages.getMessage(I18NKeys.dontRelate, wrapper.getElement());
                    state = DO_NOT_RELATE;
                    
                } else if (cell.isTextChanged(ctx)) { 
                    if (cell.isShowOnly()) {
                        title = I18NMessages.getMessage(I18NKeys.showOnlyIsSet, getOriginal());
                        state = ONLY_SHOW;
                    } else {
                        title = I18NMessages.getMessage(I18NKeys.textChangeTo, wrapper.getElement());
                        state = TEXT_CHANGE;
                    }
                } else {  // this is because this element has the same value
                    title = I18NMessages.getMessage(I18NKeys.noChange, wrapper.getElement());
                    state = NO_CHANGE;
                }
            } else { // no element exists yet
                if (cell.isRelation()) {
                    title = I18NMessages.getMessage(I18NKeys.noMergeCriteriaForRelation);
                    state = NEW_RELATED_ELEMENT;
                } else {
                    title = I18NMessages.getMessage(I18NKeys.noMatchFound, wrapper.getTypeName());
                    state = NEW_ELEMENT;
                }
            }
            
		} finally {
		    // A null state clears the style class. If an exception escapes, whatever state was
		    // reached so far is still published.
		    stateProp.set(state);
		}
	}
	
	@Override
	public String toString () { return new StringBuilder("CellState: ").append(stateProp.get()).toString(); }
}
