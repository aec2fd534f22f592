package de.evbenia.model.evaluation.process;

import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.functions.FirstFunction;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operations.AdditiveOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.List;

/**
 * Wrapper class to determine first, if a given path defines a target for creating new content or setting an original value.
 * Second it provides information for the user interface concerning how to handle a specific path.
 */
public class EditabilityTester {

	/** 
	 * Tests if a path is a simple property path, e.g.$.content[status::SUBMITTED].
	 * @param path The path to be tested.
	 * @return True if the path is a simple property path.
	 */
	public static boolean isSimplePropertyPath(IOperand path) {
		if (path == null) return false;
		if (path.isTypeSegment()) return false;
		if (path.getNextRegularSegment() != null) return false;
		// Simple means one non-type segment with a property definition and no selected-element
		// variable.
		if (path instanceof NavigationSegment && ( (NavigationSegment) path).var == null && ( (NavigationSegment) path).pd != null) return true;
		return false;
	}
	

	/** 
	 * Tests if the given path targets a property. If so, the
	 * content editing mode type is set.
	 * @param path The path to be tested.
	 * @param checkToMany If set, to many relations in the path are reported as errors.
	 * @return Results of the test.
	 */
	public static EditabilityCheckResult testPropertyEditability(IOperand path, boolean checkToMany) {
		
		EditabilityCheckResult result = new EditabilityCheckResult();
		
		if (path == null) {
			result.error = EvaluationMessage.NoResultingProperty;
			return result;
		}
		
		if (path.isNegating()) {
			result.error = EvaluationMessage.PathIsNegative;
			return result;
		}
		
		// If first path, ignore types definition 
		if (path.isTypeSegment()) path = path.getNextRegularSegment();
		
		if (path == null) {
			result.error = EvaluationMessage.NoResultingProperty;
			return result;
		}
		
		result.path = path;
		
		// Special case: if-construct 
		if (path instanceof IfFunction) {
			checkIfEditable(result);
			return result;
		}
		
		// Just to get correct starting point in the possible and likely case that the path starts with an 
		// anonymous element.
		result.path = path = path.getThisOrNextRelevantSegment();
		if (path == null) {
			result.error = EvaluationMessage.NoResultingProperty;
			return result;
		}
	
		// A true return means the result is final, either a relation edit (type 2) or an error.
		// Property checks follow only on false.
		if (testBeingRelationPath(result, checkToMany)) return result;
		
		// 	A selected relation does not prevent later editing.
		// In the case there was a selected element, the result will always return a relation 
		// in the tested path. The first anonymous in there has to be ignored
		IOperand subPath = path;
		// A leading selected element is allowed. The to-many error names the selection's own path,
		// not a property message.
		if (subPath instanceof NavigationSegment && ( (NavigationSegment) subPath).var != null) {
			if (checkToMany && subPath.isToManyRelationPath()) {
				result.error = EvaluationMessage.ToManyRelation;
				result.param = new I18NWrapper(((NavigationSegment)subPath).var.getPath());
				return result;
			}

			subPath = subPath.getNextRegularSegment();
			if (subPath == null) {
				result.error = EvaluationMessage.NoResultingProperty;
				return result;
			}
		}
		
		// Only intermediate segments are checked here, because the loop stops before the last
		// regular segment. Each must be readable, single-valued or filtered, and of a dependent
		// type.
		for (; subPath != null && subPath.getNextRegularSegment() != null; subPath = subPath.getNextRegularSegment()) {
			PropertyDefinition segPd = subPath.getSegmentPropDef(); 
			if (segPd == null) continue;
			
			if (segPd.getProtector() != null && !segPd.getProtector().isReadEnabled()) {
				result.error = EvaluationMessage.Protected;
				return result;
			}
			
			IOperand next = subPath.getNextSegment(); 
			// A to-many segment is only accepted when it narrows to one element, either by its own
			// filter or by a following FilterFunction or FirstFunction segment.
			if (segPd.isToMany() && !subPath.hasFilter() && !(next != null && (next instanceof FilterFunction || next instanceof FirstFunction))) {
				result.error = EvaluationMessage.ToManyRelation;
				result.param = segPd.getMsg();
				return result;
			}
			
			TypeDefinition sType = subPath.getSegmentType();
			if (!sType.isDependent()) {
				result.error = EvaluationMessage.IntermediateIsNotDependent;
				
				result.param = segPd.getMsg();
				return result;
			}
		}
		
		PropertyDefinition pd = path.getResultingPropDef();
		if (pd == null) {
			result.error = EvaluationMessage.NoResultingProperty;
			return result;
		}
		
		if (pd.getType() instanceof ControlledPathTypeDefinition) {
			result.error = EvaluationMessage.ControlledPath;
			return result;
		}
		
		if (pd.getProtector() != null && !pd.getProtector().isEditEnabled()) {
			result.error = EvaluationMessage.NoWritePermission;
			result.param = pd.getMsg();
			return result;
		}
		// Check if  property uses standard input for single material.
		
		TypeDefinition td = pd.getType();
		// Boolean properties, and string or integer properties with values, get type 3. Dates get
		// 4, and other base types get 5. For a non-base property, result.type keeps the value set
		// by the EditabilityCheckResult constructor.
		if ((pd.hasValues() && (td instanceof StringTypeDefinition || td instanceof IntegerTypeDefinition)) ||
			td instanceof BooleanTypeDefinition) result.type = 3;
		else
			if (pd.getType() instanceof DateTypeDefinition) result.type = 4;
		else
			if (pd.getType().isBaseType()) result.type = 5;
			
		return result;
	}

	/** 
	 * Tests if the given path targets a line items first relation. 
	 * @param path The path to be tested.
	 * @return Results of the test.
	 */
	public static EditabilityCheckResult testLineRuleEditability(IOperand path) {
		
		EditabilityCheckResult result = new EditabilityCheckResult();

		if (path == null) {
			result.error = EvaluationMessage.InvalidPath;
			return result;
		}
		result.path = path;
		
		if (path instanceof IfFunction) {
			result.error = EvaluationMessage.IfNotForLineRules;
			return result;
		}

		boolean isTypePath = false;
		// The next segment is taken before path may be moved. isTypePath is true only when the
		// path is nothing but a type segment.
		IOperand subPath = path.getNextRegularSegment();
		if (path.isTypeSegment()) {
			if (subPath == null) isTypePath = true;
			else {
				path = subPath;
				isTypePath = false;
			}
		}
		TypeDefinition td = path.getSegmentType();
		
		if (td == null) {
			result.error = EvaluationMessage.InvalidPath;
			return result;
		}
		
		if (td.isBaseType()) {
			result.error = EvaluationMessage.LineRuleNoBaseAllowed;
			return result;
		}

		td = path.getResultingType();
		
		if (td == null) {
			result.error = EvaluationMessage.LineRuleNoResultingType;
			return result;
		}

		IProtector protector = td.getProtector();
		boolean editable = protector == null || protector.isEditEnabled();
		
		if (!editable) {
			result.error = EvaluationMessage.NoWritePermission;
			result.param = td.getMsg();
			return result;
		}
		
		PropertyDefinition pd = path.getSegmentPropDef();

		// A path with only a type segment has no first relation, so a null property is accepted
		// for it alone.
		if (!isTypePath && pd == null) {
			result.error = EvaluationMessage.LineRuleNoFirstRelationFound;
			return result;
		}
		
		if (pd != null) {
			editable = pd.getProtector() == null || pd.getProtector().isEditEnabled();
			
			if (!editable) {
				result.error = EvaluationMessage.NoWritePermission;
				result.param = pd.getMsg();
				return result;
			}
		}
			
		result.type = 6;
			
		return result;
	}

	/** 
	 * Tests if the elements of the given path can be edited.  
	 * @param path The path to be tested.
	 * @return Boolean value to indicate the result of the test.
	 */
	public static boolean checkPathWritePermission(IOperand path) {
		
		IOperand segment = path;
		// Type segments and segments without a property definition are skipped. The resulting
		// type's protector is checked after the loop.
		for (; segment != null; segment = segment.getNextRegularSegment()) {
			PropertyDefinition pd = segment.getSegmentPropDef();
			if (segment.isTypeSegment() || pd == null) continue;
			if (pd.getProtector() != null && !pd.getProtector().isEditEnabled()) return false;
		}
			
		IProtector protector = path.getResultingType().getProtector();
		
		if (protector != null && !protector.isEditEnabled()) return false;

		return true;
	}
	
	/** 
	 * Tests if an edit path does not identify a regular property, but is an intermediate 
	 * relation from segments to elements.	 
	 * @param result The intermediate result object to be filled. 
	 * @param checkToMany If set, to many relations are reported as errors.
	 * @return True if the path is a chain of relations leading to elements, false otherwise meaning
	 *         the path does not provide selected elements.
	 */
	private static boolean testBeingRelationPath(EditabilityCheckResult result, boolean checkToMany) {
		IOperand path = result.path;
		if (path.isTypeSegment() || (path instanceof NavigationSegment && ( (NavigationSegment) path).var != null)) path = path.getNextRegularSegment();
		if (path == null) return false;
		
		PropertyDefinition pd = path.getSegmentPropDef();

		TypeDefinition td = pd != null? pd.getType(): null;
		// Only a non-base, non-dependent relation counts as a relation path. Otherwise false is
		// returned with no error set, and the caller goes on with property checks.
		if (pd == null || td == null || td.isBaseType() || td.isDependent()) return false; 

		if (checkToMany && pd.isToMany()) {
			result.error = EvaluationMessage.ToManyRelation;
			result.param = path.getSegmentPropDef().getMsg();
			return true;
		}
		
		// Note, editability check of the relation is done further down.
		if (pd.getProtector() != null && !pd.getProtector().isReadEnabled()) {
			result.error = EvaluationMessage.Protected;
			result.param = pd.getMsg();
			return true;
		}
		
		IOperand subPath = path.getNextRegularSegment();
		if (subPath == null) {
			result.type = 2;
			return true;
		}

		// If concat, skip checking the remaining segments
		if (!(subPath instanceof AdditiveOperation && subPath.getSegmentType() instanceof StringTypeDefinition))
			do {
				pd = subPath.getSegmentPropDef();
				// The checks form one else-if chain, so only the first failing condition sets the
				// error. The loop returns on the first error, and it advances with getNextSegment
				// rather than getNextRegularSegment.
				if (pd == null) result.error = EvaluationMessage.NoResultingRelation;
				else
					if (subPath.getNextRegularSegment() != null && !(subPath.getSegmentType().isDependent())) {
						result.error = EvaluationMessage.IntermediateIsNotDependent;
						result.param = subPath.getSegmentPropDef().getMsg();
					}
					else
						if (subPath.getNextRegularSegment() == null && !(subPath.getSegmentType().isBaseType())) result.error = EvaluationMessage.NoResultingProperty;
					else
						if (pd.getProtector() != null && !pd.getProtector().isReadEnabled()) result.error = EvaluationMessage.Protected;
						
				if (result.error != null) return true;
				subPath = subPath.getNextSegment();
			} while (subPath != null);

		// Read access was checked above, and here the relation itself must also allow editing.
		pd = path.getSegmentPropDef();
		if (pd != null && (pd.getProtector() == null || pd.getProtector().isEditEnabled())) {
			result.type = 2;
			result.path = path;
		} else {
			result.error = EvaluationMessage.NoWritePermission;
			result.param = pd != null? pd.getMsg(): null;
		}
			
		return true;
	}
	
	/** 
	 * Tests if the path contains an if construct is editable thereby making up a valid path to a property.  
	 * @param result The intermediate result object to be filled. If the path is indeed an 
	 * editable if construct, the path restriction might be updated.
	 */
	public static void checkIfEditable(EditabilityCheckResult result) {
		// Precondition: result.path must be an IfFunction, or this cast throws.
		IfFunction iff = (IfFunction)result.path;
		
		// The IfFunction needs at least a condition and one further operand.
		if (iff.operands.size() < 2) {
			result.error = EvaluationMessage.NoResultingProperty;
			return;
		}
		
		// Check if boolean predefined
		
		IOperand cOperand = iff.operands.get(0);
		
		if (cOperand instanceof NavigationSegment) {
			PropertyDefinition pd = ( (NavigationSegment) cOperand).pd;
			if (pd != null && pd.getType() instanceof BooleanTypeDefinition) {
				if (pd.getProtector() != null && !pd.getProtector().isReadEnabled()) {
					result.error = EvaluationMessage.Protected;
					result.param = pd.getMsg();
					return;
				}
			
				// A readable boolean property used directly as the condition makes the if editable
				// without a comparison.
				result.type = 1;
				return;
			}
		}

		// Else find comparison
		
		if (!(cOperand instanceof EquationOperation)) {
			result.error = EvaluationMessage.IfMustBeEquation;
			return;
		}
		
		List<IOperand> relOperands = ((EquationOperation)cOperand).operands;
		
		// result.path is replaced by the left operand of the equation, so callers see the
		// comparison's path rather than the IfFunction.
		IOperand path = relOperands.get(0);
		result.path = path;
		// This may set result.type to 2 on success, which line 383 then replaces with 1.
		// checkToMany is false here, so to-many relations are accepted in an if condition.
		boolean isRelationPath = testBeingRelationPath(result, false);
		if (result.error != null) return;
		
		if (!isRelationPath) {
			result.error = EvaluationMessage.LeftIfMustBeRelation;
			return;
		}
		
		result.type = 1;
	}
	
	/**
	 * Tests, if a path to be edited exclusively produces a single parent 
	 * element. In other words, evaluation results contain an element with multiple candidates
	 * at any level, which might be closer to the root than any for the parent of the element
	 * within the result. If the latter is the case, the path is treated as failure.
	 * @param element The results selected for editing.
	 * @param error The error message to report if an ancestor has multiple candidates.
	 * @return An EditabilityCheckResult object if not valid, or null otherwise.
	 */ 
	public static EditabilityCheckResult checkMultipleParentCandidates(EvaluationResultSegment element, EvaluationMessage error) {
		
		EvaluationResultSegment pEl = element;
		
		// The walk starts at the parent, so the element's own multipleCandidates flag is ignored.
		// It returns null once the root is passed with no flagged ancestor.
		do {
			if (pEl.getParent() == null) return null;
			pEl = pEl.getParent();
		} while (!pEl.multipleCandidates);

		EditabilityCheckResult result = new EditabilityCheckResult();
		result.error = error;
		result.param = element.getType().getMsg();
		result.param1 = pEl.getType().getMsg();
		return result;
	}
	
	/**
	 * Tests, if a path to be edited exclusively produces an element with a unique type. Any multiple
	 * candidates ancestor increases the total number of possible candidates not the other way round.
	 * @param element The results selected for editing.
	 * @return An EditabilityCheckResult object if not valid, or null otherwise.
	 */
	public static EditabilityCheckResult checkMultipleCandidates(EvaluationResultSegment element) {
		
		// Unlike checkMultipleParentCandidates, this includes the element itself and reports the
		// nearest flagged segment.
		for (EvaluationResultSegment pEl = element; pEl != null; pEl = pEl.getParent()) 
			if (pEl.multipleCandidates) {					
				EditabilityCheckResult result = new EditabilityCheckResult();
				result.error = EvaluationMessage.MultipleCandidates;
				result.param = pEl.getType().getMsg();
				return result;
			}
		
		return null;
	}
}
