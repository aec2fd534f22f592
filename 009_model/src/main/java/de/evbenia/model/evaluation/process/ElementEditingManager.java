package de.evbenia.model.evaluation.process;

import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.actions.SetValueAction;
import de.evbenia.model.evaluation.entities.ElementClipboard;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.history.entities.transactions.CreateTransaction;
import de.evbenia.model.history.entities.transactions.CutTransaction;
import de.evbenia.model.history.entities.transactions.DeleteTransaction;
import de.evbenia.model.history.entities.transactions.IfTransaction;
import de.evbenia.model.history.entities.transactions.RelateTransaction;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * ElementEditingManager manages EvaluationResultSegment (element) modifications
 * and registers them in history. It registers a SetValueAction and serves as proxy
 * for edit operations within the evaluation package.
 * 
 * This class caches elements during cut operations for later use in insert operations.
 */
public class ElementEditingManager implements IApplicationComponent {

	private final ElementClipboard cb = new ElementClipboard();
	
	private Environment env;
	
	@Override
	public String getId() {
		return "ElementEditor";
	}

	@Override
	public double getPriorityLevel() {
		return 3.4;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;
	}

	@Override
	public void start() {
		// The action receives the environment stored in initialize.
		ActionDistributor.getDefault().registerAction(new SetValueAction(env));
	}

	@Override
	public void dispose() {
	}
	
	public ModelHistoryManager getHistoryManager() {
		// Looked up by id on every call. The null checks elsewhere treat a missing history manager
		// as possible.
		return (ModelHistoryManager) env.getComponent("HistoryManager");
	}
	
	/** Starts a cut transaction in the history manager. */
	public void startCutTransaction() {
		getHistoryManager().startCutTransaction();
	}
	
	/** Starts a new line transaction in the history manager. */
	public void startNewLineTransaction() {
		getHistoryManager().startNewLineTransaction();
	}

	/**
	 * Public method for closing registered transactions. Calls commit on the history manager.
	 * @return true, if the current transaction has been committed, false otherwise
	 * (or if the history manager is not defined!).
	 */
	public boolean finishTransaction() {
		ModelHistoryManager history = getHistoryManager();
		if(history != null && history.commitTransaction())
			return true;
		return false;
	}
	
	/**
	 * Public method for cancelling registered transactions. Calls rollbackCurrentTransaction
	 * from the history manager.
	 */ 
	public void rollbackTransaction() {
		ModelHistoryManager history = getHistoryManager();
		if(history != null)
			history.rollbackCurrentTransaction();
	}
	
	/**
	 * Sets a value for an element at a given path with a given context. Moreover, the effects of
	 * the performed action will be registered in the history.
	 * @param element
	 * @param path
	 * @param value
	 * @param ctx
	 * @return true, if the model is changed, false otherwise.
	 * @throws EvaluationException
	 */
	public boolean setElementValue(EvaluationResultSegment element, IOperand path, Object value, EvaluationContext ctx)
			throws EvaluationException {
		boolean changed = false;
		// Only navigation segments are accepted as paths. Null is rejected as a wrong path too.
		if(path == null || !(path instanceof NavigationSegment))
			throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, path));
		PropertyDefinition pd = path.getResultingPropDef();
		if(pd == null)
			throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, path));
		IFieldEntry entry = pd.adaptValue(value);
		ModelHistoryManager history = getHistoryManager();
		EvaluationException ee = null;
		try{
			if(history != null) {
				// If the property has values and the adapted entry is a default element, the
				// history may record it as a default entry. Only when it does not is the value
				// evaluated into the element.
				history.startPropSetTransaction(entry, pd);
				// add new default entries to new elements, otherwise do the actual evaluation
				if(!pd.hasValues() || !((IElement)entry).isDefault()
						|| !history.addDefaultEntry(element.getTypedElement(), pd, entry))
					Evaluator.setElementValue(element, path, entry, false, ctx);
			} else
				Evaluator.setElementValue(element, path, entry, false, ctx);
		} catch(EvaluationException eev) {
			ee = eev;
		} finally {
			// Without a history manager the value is evaluated directly and true is returned. On failure the
			// transaction is rolled back before the exception is rethrown.
			if(ee != null) {
				rollbackTransaction();
				throw ee;
			} else
				changed = finishTransaction() || history == null;
		}
		return changed;
	}

	/**
	 * Calls the newElement method from the Evaluator class and registers the generated
	 * operation in the history manager.
	 * @param parent
	 * @param path
	 * @param ref
	 * @param adHocFilter
	 * @param ctx
	 * @return the newly created EvaluationResultSegment.
	 * @throws EvaluationException
	 */
	public EvaluationResultSegment newElement(EvaluationResultSegment parent, IOperand path, IElement ref,
			IOperand adHocFilter, EvaluationContext ctx) throws EvaluationException {
		if(path == null)
			throw new EvaluationException(EvaluationMessage.InvalidPath);
		ModelHistoryManager history = getHistoryManager();
		CreateTransaction tr = history != null ? history.startCreateTransaction(false) : null;
		try{
			EvaluationResultSegment element = Evaluator.newElement(parent, path, ref, adHocFilter, ctx);
			if(tr != null && element != null) {
				// The created element is stored in the create transaction so the history can refer
				// to it.
				tr.te = element.getTypedElement();
			}
			return element;
		} catch(EvaluationException e) {
			// The finally block still calls finishTransaction after this rollback.
			rollbackTransaction();
			throw new EvaluationException(this, new I18NMessage(EvaluationMessage.CannotCreate,
					path.getResultingType().getName()), e);
		} finally {
			finishTransaction();
		}
	}
	
	/**
	 * Deletes a list of typed elements and registers the process in the history manager.
	 * */
	public void deleteElements(List<TypedElement> elements) throws EvaluationException {
		if(elements.isEmpty())
			return;
		
		Message problems = Message.createCoverMessage(this, EvaluationMessage.CannotDelete);
		
		ModelHistoryManager history = getHistoryManager();
		// The outer delete transaction wraps one nested delete transaction per element. A failing
		// element rolls back only its own transaction, and its problems are collected.
		DeleteTransaction tr = history != null ? history.startDeleteTransaction() : null;
		try{
			for(TypedElement te : elements) {
				if(history != null)
					history.startDeleteTransaction();
				try{
					PropertyHandler.checkForControlledPaths(te, null);
					if(tr != null) {
						tr.setElement(te);
					}
					te.delete();
					// Dependents are deleted only after the element itself is deleted.
					deleteDependentsOfDeletedElement(te);
					finishTransaction();
				}
				catch(EvaluationException e) {
					rollbackTransaction();
					problems.add(e.getProblems());
				}
			}
		} finally {
			// If any element failed, the outer transaction is rolled back as well and all problems
			// are thrown together.
			if(!problems.isEmpty()) {
				rollbackTransaction();
				throw new EvaluationException(problems);
			} else
				finishTransaction();
		}
	}
	
	/**
	 * Deletes elements related through properties whose type is hosted by the deleted element's
	 * type. Properties that raise InvalidArgumentException are skipped, but a controlled-path
	 * EvaluationException stops the deletion.
	 */
	private void deleteDependentsOfDeletedElement(TypedElement te) throws EvaluationException{
		for(PropertyDefinition pd : te.getType().propDefs) {
			if(pd.getType().hostType != te.getType())
				continue;
			try {
				for(TypedElement dte : PropertyHandler.getRelatedAsList(te, pd)) {
					PropertyHandler.checkForControlledPaths(dte, null);
					dte.delete();
				}
			} catch (InvalidArgumentException e) {
				// ignored
			}
		}
	}
	
	/** Clears the clipboard and registers specified elements. */
	public void registerElementsInClipboard(List<EvaluationResultSegment> elements) {
		cb.clear();
		for(EvaluationResultSegment element : elements) {
			cb.add(element);
		}
	}
	
	/** Clears the clipboard and registers specified element. */
	void registerElementInClipboard(EvaluationResultSegment element) {
		cb.clear();
		cb.add(element);
	}
	
	/**
	 * @return clipboard element cache.
	 */
	public List<EvaluationResultSegment> getClipboardElements() {
		return cb.getElements();
	}
	
	/**
	 * Cuts a set of elements, if possible and finally registers them in the clipboard.
	 * @param elements, elements to cut.
	 * @throws EvaluationException when an element cannot be cut.
	 */
	public void cutElements(List<EvaluationResultSegment> elements) throws EvaluationException {
		if(elements.isEmpty())
			return ;
		
		List<EvaluationResultSegment> cutElements = new ArrayList<EvaluationResultSegment>();
		// check transaction...
		ModelHistoryManager history = getHistoryManager();
		// An open cut transaction is reused, so cuts started with startCutTransaction are grouped.
		// Otherwise a new one is started.
		ITransaction outer = (history != null ? history.getCurrentTransaction() : null);
		CutTransaction tr = (outer instanceof CutTransaction ? (CutTransaction) outer :
				history != null ? history.startCutTransaction() : null);
		try{
			for(EvaluationResultSegment element : elements) {
				if(tr != null){
					// The parent is read here, before the element is cut and its parent cleared.
					tr.setCutElement(element.getTypedElement());
					if(element.getParent() != null)
						tr.setFromElement(element.getParent().getTypedElement());
				}
				EditRelationHandler.cutElementFromSegmentParent(element);
				cutElements.add(element);
				element.setParent(null);
			}
		} catch(EvaluationException ee) {
			rollbackTransaction();
			throw ee;
		} finally {
			finishTransaction();
		}
		// The clipboard is replaced only after every cut succeeded, because a failure rethrows
		// before this line.
		registerElementsInClipboard(cutElements);
	}
	
	/**
	 * Stores text in the typed elements that match the if evaluation, if possible. This call
	 * encapsulates a call of the relateIf method from the EditRelationHandler class.
	 * @param element
	 * @param ifPath
	 * @param text
	 * @param ctx
	 * @throws EvaluationException
	 */
	public void relateIfFunction(EvaluationResultSegment element, IfFunction ifPath, String text, EvaluationContext ctx) throws EvaluationException {
		ModelHistoryManager history = getHistoryManager();
		try{
			IfTransaction tr = history != null ? history.startIfTransaction() : null;
			// The message returned by relateIf is kept in the transaction. The transaction is
			// rolled back when relateIf throws.
			if(tr != null)
				tr.msg = EditRelationHandler.relateIf(element, ifPath, text, ctx);
			else
				EditRelationHandler.relateIf(element, ifPath, text, ctx);
		} catch(EvaluationException ee) {
			rollbackTransaction();
			throw ee;
		} finally {
			finishTransaction();
		}
	}
	
	/**
	 * Retrieves a relate cascade from the EditRelationHandler.
	 * @param sourceTd, the base of the path.
	 * @param target, the target of relating...
	 * @param path
	 * @return the result of getRelateCascade
	 */
	public EvaluationResultSegment getRelateCascade(TypeDefinition sourceTd, EvaluationResultSegment target, IOperand path) throws EvaluationException{
		return EditRelationHandler.getRelateCascade(sourceTd, target, path);
	}
	
	/**
	 * Builds a relation between two typed elements. Moreover the transition is registered
	 * in the history, if present.
	 * @param cascade
	 * @param te - linked element
	 * @param ctx
	 * @throws EvaluationException
	 */
	public void relateElement(EvaluationResultSegment cascade, TypedElement te, EvaluationContext ctx) throws EvaluationException {
		ModelHistoryManager history = getHistoryManager();
		try{
			// The cut happens before the parent is recorded. Unlike cutElements, the cascade's
			// parent is not cleared here.
			if(te == null){
				// relating a null element is handled as a cut
				CutTransaction tr = (history != null ? history.startCutTransaction() : null);
				EditRelationHandler.cutElementFromSegmentParent(cascade);
				if(tr != null){
					tr.setCutElement(cascade.getTypedElement());
					if(cascade.getParent() != null)
						tr.setFromElement(cascade.getParent().getTypedElement());
				}
			} else {
				RelateTransaction tr = (history != null ? history.startRelateTransaction() : null);
				doRelateElement(cascade, te, ctx, tr);
			}
		} catch(EvaluationException ee) {
			rollbackTransaction();
			throw ee;
		} finally {
			finishTransaction();
		}
	}
	
	
	/**
	 * Builds a relation between two typed element lists. This call can be used to copy and
	 * relate a list if elements of type B from one element A to another.
	 * @param targetElements, from the view (the "from" side!)
	 * @param cascade
	 * @param sourceElements, typically from clipboard (elements to be copied!)
	 * @param copy, flag to determine if the source elements should be copied.
	 * @throws EvaluationException
	 */
	public void relateElements(List<EvaluationResultSegment> targetElements, EvaluationResultSegment cascade,
			List<EvaluationResultSegment> sourceElements, boolean copy) throws EvaluationException {
		ModelHistoryManager history = getHistoryManager();
		try{
			RelateTransaction tr = (history != null ? history.startRelateTransaction() : null);
			// Without copy, target i is paired with source i. For 3 targets and 2 sources, targets
			// 0 and 1 are related and target 2 only has its cascade merged. With copy, every
			// source is related to every target, giving 6 relations.
			for(int i = 0; i < targetElements.size(); i++) {
				EvaluationResultSegment element = targetElements.get(i);
				Evaluator.mergeCascades(cascade, element);
				EvaluationContext ctx = element.lineContext;
				if(copy) {
					for(EvaluationResultSegment source : sourceElements) {
						TypedElement te = source.getTypedElement();
						doRelateElement(cascade, te, ctx, tr);
					}
				} else {
					if(i < sourceElements.size()) {
						TypedElement te = sourceElements.get(i).getTypedElement();
						doRelateElement(cascade, te, ctx, tr);
					}
				}
			}
		} catch(EvaluationException ee) {
			rollbackTransaction();
			throw ee;
		} catch(Exception e) {
			// all other exceptions are reported as an internal error
			rollbackTransaction();
			Message problems = Message.createCoverMessage(this, EvaluationMessage.LinkingFailed);
			problems.addError(new I18NWrapper("internal error"), e);
			throw new EvaluationException(problems);
		} finally {
			finishTransaction();
		}
	}
	
	
	private void doRelateElement(EvaluationResultSegment cascade, TypedElement te, EvaluationContext ctx, RelateTransaction tr)
			throws EvaluationException {
		EditRelationHandler.relateElement(cascade, te, ctx);
		// The relation is recorded after relating, so the cascade's typed element is the one just
		// linked.
		if(tr != null) {
			tr.setRelElement(cascade.getTypedElement());
			if(cascade.getParent() != null) 
				tr.setBaseElement(cascade.getParent().getTypedElement());
		}
	}
	
	/**
	 * Returns a relation cascade
	 * @return the cascade from the EditRelationHandler.
	 */
	public EvaluationResultSegment getLineRelationCascade(EvaluationResultSegment source, EvaluationResultSegment target,
			EvaluationResultSegment reference) throws EvaluationException {
		return EditRelationHandler.getLineRelationCascade(source, target, reference);
	}

	/**
	 * Performs a line linking operation for a set of elements to add or to replace elements.
	 * @param cascade
	 * @param parent
	 * @param sources
	 * @param reference
	 * @param after
	 * @param copy
	 * @param replace
	 * @return result, the first new line child (if present!). This element is for example used for selections!
	 * @throws EvaluationException
	 */
	public EvaluationResultSegment relateElements(EvaluationResultSegment cascade, EvaluationResultSegment parent,
			List<EvaluationResultSegment> sources, EvaluationResultSegment reference,
			boolean after, boolean copy, boolean replace) throws EvaluationException {
		Message problems = Message.createCoverMessage(this, EvaluationMessage.LinkingFailed);
		ModelHistoryManager history = getHistoryManager();
		RelateTransaction tr = (history != null ? history.startRelateTransaction() : null);
		try{
			EvaluationResultSegment toSelect = null;
			EvaluationResultSegment newRef = reference;
			// The relate transaction is already open here. With no problems collected, the finally
			// block commits it even for this early return.
			if(cascade == null)
				return null;
			EvaluationResultSegment currentCascade = cascade;
			for(Iterator<EvaluationResultSegment> it = sources.iterator(); it.hasNext();) {
				EvaluationResultSegment source = it.next();
				try {
					if(!copy){
						EvaluationResultSegment sourceParent = source.getLineParent();
						EvaluationResultSegment targetParent = cascade.getLineParent();
						// When not copying, a source whose line parent has the same type as the
						// target's line parent but is a different element is first cut from its
						// old parent, so the source moves instead of being linked twice.
						if(sourceParent != null && targetParent != null && sourceParent.getType() == targetParent.getType()
								&& !sourceParent.getElement().equals(targetParent.getElement()))
							EditRelationHandler.cutElementFromSegmentParent(findLineChildElement(source));
					}
					// Each source after the first is related after the previous one, so three
					// sources A, B, C with reference R end up as A (before or after R, as
					// requested), then B after A, then C after B.
					EditRelationHandler.relateElement(currentCascade, source.getTypedElement(), newRef, after, replace, parent.lineContext);
					// Only the first related source is recorded in the transaction and returned,
					// so a caller can select it.
					if(toSelect == null) {
						toSelect = currentCascade;
						if(tr != null) {
							tr.replace = replace;
							tr.setRelElement(currentCascade.getTypedElement());
							if(currentCascade.getParent() != null){
								if(replace)
									tr.setBaseElement(newRef.getTypedElement());
								else
									tr.setBaseElement(currentCascade.getParent().getTypedElement());
							}
						}
					}
					// Replace uses only the first source. The replaced reference goes to the
					// clipboard and the loop stops.
					if(replace) {
						registerElementsInClipboard(Arrays.asList(newRef));
						break;
					} else {
						if(sources.size() > 1)
							after = true;
						if(it.hasNext()) {
							newRef = currentCascade;
							// partial cascade, the reference as a new target is valid.
							currentCascade = new EvaluationResultSegment(currentCascade.getParent(), currentCascade.operand, null);
						}
					}
				} catch (EvaluationException e) {
					// A failing source does not stop the loop. Its problems are collected and the
					// remaining sources are still related.
					problems.add(e.getProblems());
				}
			}
			return toSelect;
		} catch(Exception e) {
			// An unexpected exception is turned into an internal error of severity 4. The finally
			// block then throws, so this null is never returned.
			problems.addError(new I18NWrapper("internal error"), e);
			problems.severity = 4;
			return null;
		} finally {
			// Any collected problem rolls back the whole relate transaction, including sources
			// that were related successfully.
			if(!problems.isEmpty())
				rollbackTransaction();
			else
				finishTransaction();
			if(!problems.isEmpty())
				throw new EvaluationException(problems);
		}
	}
	
	/**
	 * Null results are dropped and duplicates, compared with equals, are kept only once, in order
	 * of first occurrence.
	 */
	public List<EvaluationResultSegment> findLineChildElements(List<EvaluationResultSegment> elements) {
		List<EvaluationResultSegment> toUse = new ArrayList<EvaluationResultSegment>();
		for(EvaluationResultSegment element : elements) {
			EvaluationResultSegment lineChild = findLineChildElement(element);
			if(lineChild != null && !toUse.contains(lineChild))
				toUse.add(lineChild);
		}
		return toUse;
	}
	
	/**
	 * Climbs to the nearest line base, which may be the element itself. From there it returns the
	 * first ancestor whose parent is a line base. For E under base B1 under P under base B2 this
	 * returns P. Returns null if no such ancestor exists.
	 */
	private EvaluationResultSegment findLineChildElement(EvaluationResultSegment element) {
		EvaluationResultSegment lineChild = element;
		while(lineChild != null && !lineChild.isLineBase()) {
			lineChild = lineChild.getParent();
		}
		while(lineChild != null && lineChild.getParent() != null) {
			if(lineChild.getParent().isLineBase()) {
				// uses segment!
				return lineChild;
			}
			lineChild = lineChild.getParent();
		}
		return null;
	}
}
