package de.evbenia.importing.process;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.environment.Environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the actual CORE process functionality of importing data.  
 */
public class ImportModelMerger {

	public static final int INFO_STEP = 1000;
	public static boolean PEFORMANCE_TEST = false;
	private final ImportDataManager dataMgr;
	private final Environment env;
	
	private Map<String,TypedElement> newElementsCache = new HashMap<>(); 
	
	public boolean canceled;
	
	protected Message problems;
	
	public ImportModelMerger(ImportDataManager dataMgr,Environment env) {
		this.dataMgr = dataMgr;
		this.env = env;
	}
	
	public ModelKernelManager getKernelManager() {
		return (ModelKernelManager) env.getComponent("KernelManager");
	}
	
	public ElementEditingManager getEditor() {
		return (ElementEditingManager) env.getComponent("ElementEditor");
	}

	private CurrentUserManager getCurrentUserManager() {
		return (CurrentUserManager) env.getComponent("CurrentUserManager");
	}
	
	/**
	 * The wrappers passed as the base elements of the import process. Traverses recursively down the merge-tree. 
	 */
	public void applyToModel(List<LineWrapper> rootElements,Task task) {
		
		long start = System.currentTimeMillis();
		
		long avg = 0;
		
		// Merge keys are reused only within one run, so elements created by an earlier import are
		// never picked up again.
		newElementsCache.clear();
		
		task.startProgressTask(I18NKeys.applyChanges,dataMgr.getNumberOfElements(rootElements));
		
		CurrentUserManager cum = getCurrentUserManager();
		// The previous role is restored in the finally block, even when a line fails or the import
		// is cancelled.
		Role oldRole = cum.getCurrentRole();
		
		cum.setAdminForImport();
		
		Message problems = Message.createCoverMessage(this,I18NKeys.problems);
		
		try {
			int counter = 0;
			for (LineWrapper line : rootElements) {
				// A failing root line is recorded and the loop moves on to the next one.
				try {
					if (canceled) break;
					
					long time = System.currentTimeMillis();
					this.applyToModel(line,problems,task); // only root calls to check ignore
					time = System.currentTimeMillis()-time;
					
					avg+=time;
					
					if (PEFORMANCE_TEST) {
						counter++;
						// avg sums the times of the last 1000 root lines, so avg/1000 is ms per
						// line: 1000 lines taking 2500 ms print 2.
						if (counter%1000 == 0) {
							System.out.println(counter + " root lines merged in " + (System.currentTimeMillis()-start) + " ms. line-average:"+(avg/1000));
							avg = 0;
						}
					}
				} catch (Exception e) {
					problems.addError(I18NKeys.importError,e);
				}
			}
			// The cover message is logged only when at least one problem was collected.
			if (!problems.isEmpty()) {
				problems.severity = 1;
				Logger.logMessage(problems);
			}
		} finally {
			cum.setCurrentRole(oldRole);
			
			if (PEFORMANCE_TEST) System.out.println("elements merged in " + (System.currentTimeMillis()-start) + " ms. ");

		}
				
	}

	/**
	 * Sub-Call
	 * @param line The wrapper element to be merged with the model.
	 * @param problems All occurring problems while executing are logged here (a complete message if something went wrong).
	 * @param task Progress task, may be null.
	 */
	@SuppressWarnings("unchecked")
	public void applyToModel(LineWrapper line,Message problems,Task task) {
		
		// Progress advances before any early return, so ignored and deleted lines still count.
		if (task != null) task.stepProgress();
		
		// Clean up concrete elements of cell (may be explicit and then ignored)
		for (CellWrapper cell : line.getAllCellWrappers()) {
			// Runs for every line, including those skipped just below.
			cell.fixStatus();
		}
		
		// Returning here also skips all child lines, which are only visited at the end of this
		// method.
		if (line.ignored || line.suspect || !line.getRawCandidates().isEmpty() || canceled) return;

		if (line.deleted) {
			// Unrelates only when the line moved to another parent or has no related line;
			// otherwise nothing happens.
			if (line.related == null || line.related.getParent() != line.getParent()) { // Parent changes (or is new)
				// Map type might have changed, use first child of parent
				ImportElementWrapper child = this.getFirstChildOfParent(line);
				// Any failure, including a null wrapper, is recorded in the problems message and
				// the deleted line is left as it is.
				try {
					PropertyHandler.unrelate((TypedElement) child.getElement(),line.base.segment.getPd(),line.getActualBaseElement());
				} catch (Exception e) {
					// fail 
					problems.addError(I18NKeys.cannotUnrelate,e);
				}
			}
			return;
		}

		if (line.wasDeleted) return;

		TypeMapping tm = line.getTM();
		EvaluationContext ctx = line.base.segment.lineContext;
		
		// create base elements 
		try {
			// isBase forces creation of the base elements even where the wrapper may not create
			// new ones; a failure is reported with a 1-based line number and the columns are still
			// processed.
			createIntermediateElements(line.base,true);
		} catch (Exception e) {
			problems.addError(new I18NMessage(I18NKeys.importErrorLine,line.getIndex()+1,""),e);
		}
		
		for (ColumnMapping cMapping : dataMgr.schemeMgr.getNonEmptyMappings()) {
			
			PropertyMapping pm = cMapping.getPropertyMapping(tm);
			
			IOperand path = pm.getPath();
			
			if (path == null) continue;
			if (path.getSegmentType().isBaseType() && pm.onlyShow) continue;
			if (!path.getResultingType().isBaseType()) continue; // safety - only allow properties
			
			CellWrapper cell = line.getCell(cMapping);
			
			if (cell == null) continue;
			
			ImportElementWrapper wrapper = cell.getElementWrapper();
			IElement value = cell.getCurrentConverted();
			
			try {
				
				ImportElementWrapper cascade = cell.getCascade();
				
				PropertyDefinition pd = cascade.segment.getPd();
				
				if (pd == null) throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath,cascade.segment.operand));

				// Without direct merge criteria the value goes straight into the cascade, which
				// runs only when no EMPTY_RELATION applies and every intermediate element exists.
				if (wrapper.segment.isLineBase() || !cell.hasDirectMergeCriteria()) {
						
					cascade.setElement(value);
					
					if (!unrelateEmptyElements(line,cascade,problems) && createIntermediateElements(cascade,false))
						Evaluator.executeElementCascade(cascade.segment,null,true,false,true,ctx);
					
					continue;
					
				}
				
				pd = wrapper.segment.getPd();
				
				// Every valid value is handled: existing typed elements are reused, other values
				// create a new element keyed by type and value, for example "Person,Smith,".
				if (pd != null && pd.isToMany()) {
					
					List<IElement> valids = line.getValids(wrapper);
					List<TypedElement> existing = wrapper.getExisting(dataMgr.ctx);
					
					EvaluationResultSegment previous = null;
					boolean after = true;
					for (IElement te : valids) {
						
						if (te instanceof TypedElement) {
							
							wrapper.segment.setElement(te);
							
							Evaluator.executeElementCascade(wrapper.segment,previous,after,false,true,ctx);
							
						} else {
							
							if (!wrapper.canCreateNewElements()) continue;
							
							wrapper.mergeKey=wrapper.segment.getType().getName()+","+te.getStringValue()+",";
							wrapper.setAutoAssigned(true); 
							// Cleared so createIntermediateElements creates a fresh element for
							// this wrapper.
							wrapper.segment.setElement(null); // for correct property checks 
							cascade.setElement(te); // for execute cascade later on
							
							createIntermediateElements(wrapper,false);
							Evaluator.executeElementCascade(cascade.segment,previous,after,false,true,ctx);
							te = wrapper.segment.getElement();
						}

						existing.remove(te);
						
						// Each element is placed after the previous one, keeping the order of the
						// values in the cell.
						if (previous == null) previous = new EvaluationResultSegment((TypedElement) te); 
						else previous.setElement(te);
						
						after = true;			
						
					}
					
				} else {

					// tell case is not cleared if 1) the related element is passed as it is the EMPTY_RELATION repesentation,
					// or 2) the last propertyRelation cannot be interpreted and the complete value will not be assigned
					// allowing intermediate elements to report for other handling rules, see below.
					if (unrelateEmptyElements(line,wrapper,problems)) {
							continue;
					}
					
					// Workaround as paths are not exactly supported yet (always evaluated for base type in cache-context)
					if ((pd != null || wrapper == line.base) && createIntermediateElements(wrapper,false)) {
						
						// With a merge key the value is written through the cascade instead of the
						// wrapper itself.
						if (wrapper.mergeKey != null) {
							cascade.setElement(value);
							wrapper = cascade;
						}
						
						Evaluator.executeElementCascade(wrapper.segment,null,true,false,true,ctx);
						
					}
					
				}
				
			} catch (Exception e) {
				problems.addError(new I18NMessage(I18NKeys.importErrorLine,line.getIndex()+1,pm.getPropertyPath()),e);
			}

		}

		// Children run after their parent's columns, so the parent's elements already exist.
		for (LineWrapper child : line.getChildren()) {
			
			if (canceled) break;
			
			applyToModel(child,problems,task); // only root calls to check ignore
		}
		
	}

	
	/*
	 * Special treatment of elements marked by EMPTY_RELATION.
	 */
	private boolean unrelateEmptyElements(LineWrapper line, ImportElementWrapper wrapper, Message problems) {
		while (wrapper !=null && wrapper.parent != null && wrapper.parent != line.base) wrapper = wrapper.parent;

		if (wrapper != null && "EMPTY_RELATION".equals(wrapper.mergeKey)) {
			if (wrapper.getElement() != null) {
				TypedElement first = (wrapper.parent != null ? wrapper.parent.segment.getTypedElement() : null);
				TypedElement second = wrapper.segment.getTypedElement();
				PropertyDefinition pd = wrapper.segment.getPd();
				try {
					PropertyHandler.unrelate(first,pd,second);
				} catch (EvaluationException e) {
					problems.addError(I18NKeys.cannotUnrelate,e);
				}
			}
			// Returns true for EMPTY_RELATION even if nothing was related, so callers skip
			// assigning the value.
			return true;
		}
		return false;
	}
	
	
	/*
	 * Checks whether (and which) concrete intermediates have to be created.
	 * 
	 * TODO maybe set creation lazy after all values are assigned?
	 * 
	 */
	private boolean createIntermediateElements(ImportElementWrapper wrapper, boolean isBase) throws EvaluationException {
		
		// Walks up to the root, creating missing non-base elements; returns false if any stays
		// empty or an explicitly assigned wrapper stops relating.
		boolean stillEmpty = false;
		while (wrapper != null) {
			if (wrapper.getElement() == null) {
				TypeDefinition td = wrapper.segment.getType();
				if (!td.isBaseType()) {
					
					if (!isBase && !wrapper.canCreateNewElements()) { stillEmpty = true; }  // don't create this one
					else {
						TypedElement te = null;
						String key = wrapper.mergeKey;
						
						if ("EMPTY_RELATION".equals(key)) { // does NOT forbid to fill up the upwards hierarchy
							stillEmpty = true; 
						} else {
							// A null key is never cached, so it always creates a new element;
							// auto-assign candidates are never shared.
							if (!wrapper.isAutoAssignCandidate() && newElementsCache.containsKey(key)) {
								te = newElementsCache.get(key);
								wrapper.setElement(te); //don't increase counter
							}
							if (te == null) {
								te = this.getKernelManager().getTypeManager(td).newElement();
								if (key != null && !wrapper.isAutoAssignCandidate()) newElementsCache.put(key,te); 
								wrapper.setNewElement(te);
							}
						}
					}
				}
			} else if (wrapper.parent != null && wrapper.dontRelate()) { // explicitly assigned -> stop relating
				return false; 
			}
			wrapper = wrapper.parent;
		}
		return !stillEmpty;
	}

	private ImportElementWrapper getFirstChildOfParent(LineWrapper line) {
		// Returns the parent line's base wrapper when it is an ancestor of this line's base,
		// otherwise null.
		ImportElementWrapper ref = line.getParent().base;
		ImportElementWrapper stepper = line.base;
		while (stepper != null && stepper != ref) {
			stepper = stepper.parent;
		}
		return stepper;
	}
}
