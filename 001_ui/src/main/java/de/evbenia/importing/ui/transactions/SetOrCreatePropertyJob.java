package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.CreateMMElementsCollector;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Applies an edited property rule to one column. It adjusts the local rule (fMgr) and the full
 * path rule (pMgr), may create metamodel elements, and replaces a single merge criterion. The
 * saved rule texts are swapped on each undo and redo, so calls must alternate.
 */
public class SetOrCreatePropertyJob extends Transaction implements ImportController.IMMEditOnTheFlyJob {

	public static CommandType COMMAND = new CommandType(SetOrCreatePropertyJob.class);

	ImportController controller;

	NavRuleManager fMgr, pMgr;
	private I18NMessage msg;
	private CreateMMElementsCollector mmElements; // Store all changes 
	
	private PropertyMappingFacade facade;
	
	private TypeDefinition oldType;
	private Boolean baseWasEmpty; // true if the column's temp type was set as base type
	private String oldPath, oldFullPath;
	private boolean wasTemporary;
	private PropertyFacade propCreated;
	private TypeFacade relCreated;
	private MergeCriterion oldMC, newMC;
	
	public void execute(JobContext ctx) {

		facade = (PropertyMappingFacade) ctx.getPrimaryElement();
		msg = new I18NMessage(
				I18NKeys.setPropertyMapping, facade.column.mapping.getText());

		// The rule text before the edit. Undo and the unconfirmed-creation branch restore fMgr
		// from it.
		oldPath = ctx.params;

		controller = facade.getController();
		fMgr = facade.getRuleManager();
		pMgr = facade.pm.getRuleManager();
		PropertyFacade newProp = facade.getNewProp();

		try {
			// ---- modify and check parse rule ----
			TypeDefinition baseType = fMgr.getBaseType(); // same as coll must be

			if (baseType == null) { // cannot change if base already existing
				TypeFacade tempType = facade.getTempTypeFacade();
				if (tempType != null) { // set tempType of column as base type
					facade.setNewBaseType(tempType.td);
					// This stays null when no base type was set here, so undo and redo check for
					// null before unboxing.
					baseWasEmpty = true;
					facade.registerAsChampion();
				}
			}

			// && binds tighter than ||, so this branch runs on facade errors, or when a base type
			// exists and its name equals the local rule text.
			if (facade.hasErrors() || baseType != null && baseType.getName().equals(fMgr.getText())) {
				// base type doesnt change 
				oldFullPath = pMgr.getText();
				IOperand path = getFullRelationChainCopy();
				String relationChain = path != null ? path.toString() : "";

				String ftxt = facade.getTextAsIs();
				// A dot means the user typed a cascaded path. It is tried as the full path first,
				// and the local rule is used only when there is no dot or the cascaded path fails.
				boolean isCascaded = ftxt.contains(".");
				
				if (isCascaded)
					pMgr.setInitialText(facade.getTextAsIs());
				if (!isCascaded || pMgr.hasError()) {
					String localRule = fMgr.getText();
					if (newProp != null) {
						String adapted = controller.renameProperty(newProp, localRule);

						// A relation chain "a.b" and an adapted name "p" give the full path
						// "a.b.p". A blank chain gives just "p".
						pMgr.setInitialText(
								(!relationChain.isBlank() ? relationChain + "." : "")
								+ adapted);
						pMgr.refresh();
						fMgr.setInitialText(adapted);
						fMgr.refresh();
						msg = new I18NMessage(
								PropertyChangeEvent.nameChanged, adapted);

					} else { // new property
						if (!localRule.isBlank()) {
							// A chain "a" and a local rule "x" give "a.x". A blank chain gives
							// "x".
							relationChain +=(!relationChain.isBlank() ? "." : "") + localRule;
						}

						pMgr.setInitialText(relationChain); // introduces new elements.
						handleMMCreation();
					}
				}
			} else {
				if (baseType == null) {
					oldFullPath = pMgr.getText();
					IOperand path = fMgr.getCorrectPath();
					if (path != null) {
						TypeDefinition td = path.getResultingType();

						if (!td.isBaseType()) {
							String text = facade.getTextAsIs();

							// Only the champion column takes the resolved type as the new base and
							// clears its local rule. Other columns keep the text as their full
							// path.
							if (facade.registerAsChampion()) {
								facade.setNewBaseType(td);
								fMgr.setInitialText("");
							} else {
								pMgr.setInitialText(text);
							}
						}
					}
				} else { // change of base type, path adaption necessary
					
					boolean isBase = pMgr.getBaseType() == fMgr.getBaseType();

					IOperand path = 
							getFullRelationChainCopy();
					IOperand local = fMgr.getCorrectPath(); // xy | .xy   <- xy is local part
					// When the full path starts from a different base, the local path is appended
					// to the copied chain. Otherwise the local path replaces the chain.
					if (path != null && local != null && !isBase) 
						path.getLastRelevantSegment().setNextSegment(local);
					else if (local != null) {
						path = local;
					}
					oldFullPath = pMgr.getText();
					pMgr.setInitialText(path != null ? path.toString() : "");
					
					if (newProp != null)
						controller.deleteProperty(newProp);
				}
			}
		} finally { // update facade, merge criteria (if necessary)    	
			// The finally block runs on every exit, including exceptions, so the job is always
			// handed to addAndCommitTransaction. The returned flag decides whether undo makes the
			// column temporary again.
			wasTemporary = facade.setPermanent(true);
			updateMergeCriteria(facade.pm);
			facade.registerAsChampion(); // new rules may modify the champion

			// This must follow every metamodel edit, including those in handleMMCreation, so the
			// collector holds them for undo and redo.
			mmElements = controller.endMMTransaction();

			controller.addAndCommitTransaction(this);
			controller.refreshMappingAssignment(true);
		}
	}

	/**
	 * Works on a copy, so pMgr's parsed rule is not changed. Returns null when the chain should
	 * not be reused.
	 */
	private IOperand getFullRelationChainCopy() {
		IOperand path = pMgr.getParsedRule().path; 
		if (path != null) { 
			path = pMgr.getCopy(path);
			IOperand last = path.getLastRelevantSegment();
			if (last != null) { // cut relations to temp aka new types
				if (last.getBaseElementType() == pMgr.getBaseType()) {
					path = null; // do not use relation chain at all in favor of new path.
				} else {
					TypeDefinition td = last.getSegmentType();
					if (td != null && td.isBaseType()) 
						if (last.getParent() != null) {
							last.getParent().setNextSegment(null);
						} else
							path = null;
					else // last is property, remove and navigate to parent
						last.setNextSegment(null);
				}
			}
		}

		return path;
	}

	/**
	 * Adds a new relation to the existing type or a  
	 * new relation from tempType to newly created base type
	 */
	private void handleMMCreation() {
		// A new or missing type proceeds without asking. An existing type asks for confirmation
		// only when the metamodel is editable; otherwise doit stays false and the old rules are
		// restored.
		boolean doit = facade.isNewType() || facade.getType() == null;

		boolean mmIsEditEnabled = controller.startMMTransaction(null);
		if (!mmIsEditEnabled)  // model edit possible if not multi user
			mmIsEditEnabled = !controller.getMMEditorController().checkMultiUser();

		if (!doit && mmIsEditEnabled) { // request confirmation
			doit = Logger.logMessage(
					Message.createConfirmMessage(
							new I18NMessage(
									I18NKeys.confirmNewPropInExistingType, facade.getText(), facade.getType().getName())
							)
					);
		}

		if (doit) {
			controller.cancelRefresh(); 

			// The first row's imported cell type is the type hint for the new property. It is null
			// when there are no rows or no cell for this column.
			LineWrapper line = controller.getFirstRow();
			CellWrapper cell = line != null 
					? line.getCell(facade.column.mapping) 
							: null;
					TypeDefinition propType = cell != null 
							? cell.getImported().getType() 
									: null;

					List<Object> newElements = controller.createNewPathElements(facade.pm, propType);
					if (newElements.isEmpty()) {// user canceled: restore previous rules
						pMgr.setInitialText(oldFullPath);
						fMgr.setInitialText(oldPath);
						return;
					}

					// update facade 
					for (Object o: newElements) {
						if (o instanceof TypeFacade)
							facade.newlyCreatedType = relCreated = (TypeFacade) o;
						if (o instanceof PropertyFacade)
							propCreated = (PropertyFacade) o;
						// After the loop this holds the last PropertyFacade in the list, or null
						// if there is none.
						facade.setNewProp(propCreated);
					}

					fMgr.refresh();	
					if (fMgr.hasError()) // use property local element
						fMgr.setInitialText(
								pMgr.getCorrectPath().getLastRelevantSegment().toString());
		} else { // not confirmed: restore previous rules
			pMgr.setInitialText(oldFullPath);
			fMgr.setInitialText(oldPath);
		}
	}

	/**
	 * Merge criteria must be updated if property path changed. 
	 * UI does not allow multiple properties in metamodel per mapping at all;
	 * still, it is possible to have multiple merge criteria. 
	 * 
	 * @param pm
	 */
	private void updateMergeCriteria(PropertyMapping pm) {
		// 1st, check if merge crit exists
		Set<MergeCriterion> mergeCriteria = pm.mergeCriteria;

	
		// A single criterion is replaced. With two or more, oldMC and newMC stay null, and undo
		// and redo skip them.
		if (!mergeCriteria.isEmpty()) {
			Iterator<MergeCriterion> it = mergeCriteria.iterator();
			if (it.hasNext()) {
				// use only first for now, too complex else
				if (mergeCriteria.size() == 1) {
					// remove this property mapping
					controller.cancelRefresh();
					oldMC = it.next();
					// When remove returns false, the whole criterion is marked deleted.
					if (!oldMC.remove(facade.pm)) 
						oldMC.setDeleted(true);

					newMC = controller.getOrCreateMergeCriterion(facade.pm);
				}
			}
		} // else do nothing
	}

	public II18nMsg getMsg() {
		return msg;
	}

	@Override
	public CreateMMElementsCollector getMMElementsCollector() {
		return mmElements;
	}

	@Override
	public void undo() {
		// Metamodel elements are restored first, so the refreshed rules parse against the restored
		// model.
		if (mmElements != null)
			mmElements.undo();
		String p = pMgr.getText();
		String f = fMgr.getText();
		pMgr.setInitialText(oldFullPath);
		pMgr.refresh();
		oldFullPath = p;
		fMgr.setInitialText(oldPath);
		fMgr.refresh();
		oldPath = f;
		// The current type is kept so that redo can reapply it as the base type.
		if (baseWasEmpty != null && baseWasEmpty) {
			oldType = facade.getType();
			facade.undoBaseTypeSetting();
			facade.tm.champion = null;
		}
		if (wasTemporary)
			facade.setPermanent(false);
		if (relCreated != null)
			facade.newlyCreatedType = null;
		if (propCreated != null)
			facade.setNewProp(null);

		if (newMC != null) {
			if (!newMC.remove(facade.pm)) 
				newMC.setDeleted(true);
		}
		if (oldMC != null) {
			oldMC.addPropertyMapping(facade.pm);
			oldMC.setDeleted(false);
		}
		controller.refreshMappingAssignment(true);
	}

	@Override
	public void redo() {
		if (mmElements != null)
			mmElements.redo();
		if (relCreated != null)
			facade.newlyCreatedType = relCreated;
		// Reselected only when the column maps to an existing type.
		if (propCreated != null && !facade.isNewType() && facade.getType() != null) // select as existing
			facade.setNewProp(propCreated);
		if (wasTemporary)
			facade.setPermanent(true);
		if (baseWasEmpty != null && baseWasEmpty) {
			facade.setNewBaseType(oldType);
			facade.registerAsChampion();
		}

		String p = pMgr.getText();
		String f = fMgr.getText();
		pMgr.setInitialText(oldFullPath);
		pMgr.refresh();
		oldFullPath = p;
		fMgr.setInitialText(oldPath);
		fMgr.refresh();
		oldPath = f;
		if (oldMC != null) {
			if (!oldMC.remove(facade.pm))
				oldMC.setDeleted(true);
		}
		if (newMC != null) {
			newMC.addPropertyMapping(facade.pm);
			newMC.setDeleted(false);
		}
		controller.refreshMappingAssignment(true);
	}
	
}
