/*
 * Carries out edits requested from a tree table of model elements by passing them to an
 * ElementEditingManager, and turns each EvaluationException into the problems of an
 * ExecutionResult, so callers get errors as data rather than as exceptions. initialize must be
 * called first, because every public method goes through the editor. Duplication is handled here:
 * newElement creates the copy under the parent, and copyFieldValues then walks the original's
 * property definitions, copying dependent children recursively and reporting unique values that
 * cannot be copied.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.Message;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelTreeTableViewActionExecuter {
	
	/**
	 * Set only by initialize and null until then, so any call made before it throws a
	 * NullPointerException.
	 */
	private ElementEditingManager editor;
	
	public void initialize(ElementEditingManager editor) {
		this.editor = editor;
	}
	
	public List<EvaluationResultSegment> getClipboardElements () {
		return editor.getClipboardElements();
	}

	public ExecutionResult setElementValue (EvaluationResultSegment element, IOperand path, Object data) {
		Message problems = null;
		try {
			// The edit runs in the row's own lineContext, which newElement assigns to the rows it
			// creates.
			editor.setElementValue(element, path, data, element.lineContext);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult (null, problems);
	}
	
	public ExecutionResult newElement(EvaluationResultSegment base, IOperand path, EvaluationResultSegment ref, IOperand adHocFilter, EvaluationContext pCtx) {
		List<EvaluationResultSegment> toSelect = new ArrayList<>();
		Message problems = null;
		EvaluationResultSegment newElement = null;
		try {
			newElement = editor.newElement(base, path, ref, adHocFilter, pCtx);
			if (newElement != null) {
				// The new row gets its own context, built from pCtx and its validation context.
				// setElementValue and relateIfFunction later read it as lineContext, and the
				// recursive copy in copyFieldValues passes it on as the parent context.
				newElement.lineContext = new EvaluationContext(pCtx, pCtx.validationCtx, newElement);
				toSelect.add(newElement);
			} else {
				// A null element from the editor is not an exception, but it is still reported as
				// a CannotEvaluate info message, and the selection list stays empty.
				problems = Message.createInfoMessage(EvaluationMessage.CannotEvaluate);
			}
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult (toSelect, problems);
	}

	public ExecutionResult duplicateElement(EvaluationResultSegment ref, EvaluationResultSegment parent, IOperand path, List<EvaluationResultSegment> children, IOperand adHocFilter, EvaluationContext ctx) {
		// The original is passed as ref. The rows listed in children are shown below ref, and the
		// properties that link them to ref are left out of the copy.
		ExecutionResult result = newElement(parent, path, ref, adHocFilter, ctx);
		EvaluationResultSegment copied = result.getFirstResult(false);
		if (copied != null) {
			Set<PropertyDefinition> childPds = new HashSet<>();
			collectChildPds (ref, children, childPds);
			Message msg = copyFieldValues (copied, ref.getTypedElement(), childPds);
			// copyFieldValues always returns a message, so it is attached only when isEmpty
			// reports that something was added to it.
			if (!msg.isEmpty()) {
				result.addProblems(msg);
			}
		}
		return result;
	}

	/**
	 * For each child, the segment that links it below ref names a property definition. The
	 * collected definitions are then excluded from copying.
	 */
	private void collectChildPds(EvaluationResultSegment ref, List<EvaluationResultSegment> children, Set<PropertyDefinition> childPds) {
		for (EvaluationResultSegment child : children) {
			EvaluationResultSegment segment = child.getChildSegment(ref);
			childPds.add (segment.getPd());
		}
	}


	/**
	 * Copies each property marked copy that is not in exceptions from orig onto the copied row's
	 * element. All problems go into one message, and the same exceptions set applies at every
	 * level of recursion.
	 */
	private Message copyFieldValues(EvaluationResultSegment copied, TypedElement orig, Set<PropertyDefinition> exceptions) {
		Message problems = Message.createInfoMessage(EvaluationMessage.CannotCopy);
		for (PropertyDefinition pd : orig.getType().propDefs) {
			if (pd.copy && !exceptions.contains(pd)) {
				// Unique properties are never copied. If other elements already hold the value, a
				// problem naming them is recorded and the property is skipped. An
				// InvalidArgumentException while reading the value falls through to the cases
				// below.
				if (pd.unique != PropertyDefinition.NOT_UNIQUE) {
					try {
						IFieldEntry value = PropertyHandler.getFieldEntry(orig, pd);
						List<TypedElement> same = orig.checkUnique(pd, value);
						if (!same.isEmpty()) {
							problems.add(new UniqueElementException(pd, same, value).getProblems());
						}
						continue;
					} catch (InvalidArgumentException e) {}
				}
				// Dependent elements are copied deeply. For each related original, a new element
				// is created under the copy through a NavigationSegment on pd, with the copy made
				// just before as reference, and is then filled recursively. Example: dependents A
				// and B yield A' created with no reference and B' created with A' as reference.
				if (pd.isPointingToADependentType()) {
					try {
						List<TypedElement> origRelated = PropertyHandler.getRelatedAsList(orig, pd);
						EvaluationResultSegment cRelated = null;
						for (int i=0; i < origRelated.size(); ++i) {
							TypedElement oRelated = origRelated.get(i);
							ExecutionResult result = newElement (copied, new NavigationSegment(pd), cRelated, null, copied.lineContext);
							problems.add(result.problems);
							cRelated = result.getFirstResult(false);
							if (cRelated != null) {
								problems.add (copyFieldValues(cRelated, oRelated, exceptions));
							}
						}
						continue;
					} catch (InvalidArgumentException e1) {
						e1.printStackTrace();
						continue;
					}
				}
				if (pd.isPointingToTheHostingType()) {
					continue;
				}
				try {
					TypedElement te = copied.getTypedElement();
					// Base-type values are set from the field entry. Any other property relates
					// the copy to the same targets the original points to.
					if (pd.getType().isBaseType()) {
						Evaluator.setOrRelate (te, pd, (IElement)PropertyHandler.getFieldEntry(orig, pd), null, true, false, false);
					} else {
						List<TypedElement> values = PropertyHandler.getRelatedAsList(orig, pd);
						// Skipped when the reverse side is to-one, so the copy is related only to
						// targets whose reverse side can hold several elements.
						if (pd.reverse != null && !pd.reverse.isToMany()) {
							continue;
						}
						for (TypedElement value : values ) {
							Evaluator.setOrRelate (te, pd, value, null, true, false, false);
						}
					}
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
					problems.add(Message.createInfoMessage(EvaluationMessage.CannotCopy));
				} catch (EvaluationException e) {
					problems.add(e.getProblems());
				}
			}
		}
		return problems;
	}
	
	public ExecutionResult deleteElements (List<TypedElement> elements) {
		Message problems = null;
		try {
			editor.deleteElements (elements);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult (null, problems);
	}
	
	/**
	 * Cuts the line children of the given rows rather than the rows themselves. The children are
	 * looked up before the cut transaction starts, so a failed lookup starts no transaction.
	 */
	public ExecutionResult cutFromNextUp(List<EvaluationResultSegment> elements) {
		Message problems = null;
		try {
			List<EvaluationResultSegment> clients = editor.findLineChildElements(elements);
			editor.startCutTransaction();
			editor.cutElements(clients);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult (null, problems);
	}
	
	public ExecutionResult cutElements (List<EvaluationResultSegment> elements) {
		Message problems = null;
		try {
			editor.cutElements (elements);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult (null, problems);
	}
	
	public void copyToClipboard (List<EvaluationResultSegment> elements) {
		editor.registerElementsInClipboard (elements);
	}
	
	public ExecutionResult relateIfFunction(EvaluationResultSegment element, IfFunction path, String text) {
		Message problems = null;
		try {
			editor.relateIfFunction (element, path, text, element.lineContext);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult (null, problems);
	}
	
	public EvaluationResultSegment getRelateCascade (TypeDefinition sourceTd, EvaluationResultSegment target, IOperand path) throws EvaluationException {
		return editor.getRelateCascade (sourceTd, target, path);
	}
	
	public ExecutionResult relateElement (EvaluationResultSegment cascade, TypedElement te, EvaluationContext ctx) {
		Message problems = null;
		try {
			editor.relateElement (cascade, te, ctx);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		// The cascade is returned as the result even when relating failed.
		return new ExecutionResult (Arrays.asList(cascade), problems);		
	}
	
	public ExecutionResult relateElements (List<EvaluationResultSegment> targetElements, EvaluationResultSegment cascade, List<EvaluationResultSegment> sourceElements, boolean copy) {
		Message problems = null;
		try {
			editor.relateElements(targetElements, cascade, sourceElements, copy);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		// The result lists the cascade first and then the targets, whether or not the editor call
		// succeeded.
		List<EvaluationResultSegment> results = new ArrayList<EvaluationResultSegment>();
		results.add(cascade);
		results.addAll(targetElements);
		return new ExecutionResult (results, problems);
	}

	public EvaluationResultSegment getLineRelationCascade(EvaluationResultSegment source, EvaluationResultSegment target, boolean onto, boolean replace) throws EvaluationException {
		EvaluationResultSegment reference = null;
		// This applies when dropping between rows under a parent, or when replacing onto a row. If
		// source and target share a type, the target becomes the reference and its line parent
		// becomes the new target. Example: dropping a T row next to T row X under P computes the
		// cascade on P with X as reference.
		if (!onto && target.getLineParent() != null || onto && replace) {
			if (source.getType() == target.getType()) {
				reference = target;
				target = target.getLineParent();
			}			
		}
		return editor.getLineRelationCascade (source, target, reference);
	}

	public ExecutionResult relateElements (EvaluationResultSegment cascade, EvaluationResultSegment target, List<EvaluationResultSegment> sources, boolean onto, boolean after, boolean copy, boolean replace) {
		try {
			EvaluationResultSegment reference = null;
			if (!onto) {
				// The type test uses only the first source, so sources must not be empty. When no
				// reference is found, after is cleared.
				if (target.getLineParent() != null && sources.get(0).getType() == target.getType()) {
					reference = target;
					target = target.getLineParent();			
				} else {
					after = false;
				}
			} else if (replace) {
				reference = target;
			}
			ExecutionResult result = new ExecutionResult();
			// after only counts for drops between rows, and replace only for drops onto a row.
			result.addResult(editor.relateElements(cascade, target, sources, reference, !onto && after, copy, onto && replace));
			return result;
		} catch (EvaluationException e) {
			return new ExecutionResult ((List<EvaluationResultSegment>)null, e.getProblems());
		}
	}
	
}
