/*
 * Toggles whether a property mapping takes part in a merge criterion, and keeps a context's
 * toggled state in step with it. COMMAND.initializeContext binds the context's toggled flag to a
 * boolean binding over the mapping's merge criteria. It first releases older contexts bound to the
 * same facade and drops contexts that have been garbage collected. execute then creates or reuses
 * a criterion, or removes the mapping from the single existing one, and hands itself to the
 * controller for commit. undo and redo replay or revert that change using the fields set by
 * execute.
 */
package de.evbenia.importing.ui.transactions;

import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javafx.collections.SetChangeListener;

/**
 * Provides functions to control the creation of a merge and de-merge context
 * the given property mapping is at least use in one target properties definition.
 * <ul><li>create a new merge criterion, suppose the set of assigned criteria is empty</li>
 * <li>add, suppose no merge criterion exists</li>
 * <li>de-merge, suppose exactly one merge criterion exists and the property mapping is part of
 * such criterion</li></ul>
 * 
 *
 */
public class ChangeMergeCriterionJob extends Transaction {
	
	public ChangeMergeCriterionJob(){
		super.sameThread = false;
	}
	
	/**
	 * Weak references, so a registered context can still be garbage collected; a cleared reference
	 * marks a binding whose listener must still be detached.
	 */
	private static Set<WeakReference<JobContext>> connected = new HashSet<>();
	
	/**
	 * Maps each registered context reference to the runnable that removes its set listener from
	 * the mapping's merge criteria.
	 */
	private static Map<WeakReference<JobContext>, Runnable> detach = new HashMap<>();
	
	public static final CommandType COMMAND = new CommandType(ChangeMergeCriterionJob.class){
		@Override
		public void initializeContext(JobContext ctx){
			super.initializeContext(ctx);
			Object prim = PropertyUtil.findPropertyValue(ctx.anchor, PropertyMappingFacade.class);
			if (prim instanceof PropertyMappingFacade){
				PropertyMappingFacade pm = (PropertyMappingFacade) prim;
				
				// Sweeps earlier registrations: a cleared reference is detached and removed from
				// the set, while a live context on the same facade is unbound and detached but
				// stays in the set.
				for (Iterator<WeakReference<JobContext>> it = connected.iterator();it.hasNext();){
					WeakReference<JobContext> ref = it.next();
					JobContext cand = ref.get();
					if (cand == null){
						Runnable d = detach.remove(ref);
						if (d != null){
							d.run();
						}
						it.remove();
						continue;
					}
					if (cand.getPrimaryElement() == pm){
						cand.toggled.unbind();// release
						Runnable d = detach.remove(ref);
						if (d != null){
							d.run();
						}
					}
				}

				// Each criterion is entered with the negation of its deleted property, so the
				// binding tracks criteria that are not marked deleted.
				MappingBooleanBinding isMerge = new MappingBooleanBinding(pm, "isMerge", false);
				WeakReference<JobContext> own = new WeakReference<>(ctx);
				connected.add(own);
				for (MergeCriterion mc : pm.pm.mergeCriteria){
					isMerge.put(mc, mc.deletedProp().not());
				}
				// Keeps the binding in step with later additions to and removals from the criteria
				// set.
				SetChangeListener<MergeCriterion> listener = o -> {
					MergeCriterion mc1 = o.getElementRemoved();
					if (mc1 != null){
						isMerge.remove(mc1);
					}
					mc1 = o.getElementAdded();
					if (mc1 != null){
						isMerge.put(mc1, mc1.deletedProp().not());
					}
				};
				pm.pm.mergeCriteria.addListener(listener);
				// The detach runnable is the only handle to this listener, used by the sweep above
				// when this context is replaced or collected.
				detach.put(own, () -> pm.pm.mergeCriteria.removeListener(listener));
				ctx.toggled.bind(isMerge);
			}
		}
	};
	
	private MergeCriterion mc;
	private PropertyMapping pm;
	private ImportController controller;
	private boolean added;

	public void execute(JobContext ctx) {
		Object prim = PropertyUtil.findPropertyValue(ctx.anchor, PropertyMappingFacade.class);
		if (prim instanceof PropertyMappingFacade){
			PropertyMappingFacade facade = (PropertyMappingFacade) prim;
			this.controller = facade.getController();
			if (controller.isDataProcessed()){
				return;// do not apply any changes if the data has been processed
			}
			this.pm = facade.pm;
			Set<MergeCriterion> mergeCriteria = pm.mergeCriteria;
			
			// With no criterion, one is fetched or created by the controller, and added records
			// that undo must remove the mapping again.
			if (mergeCriteria.isEmpty()){
				mc = controller.getOrCreateMergeCriterion(facade.pm);
				if (mc == null){
					return;
				}
				added = true; 
			}else{
				Iterator<MergeCriterion> it = mergeCriteria.iterator();
				// Only when exactly one criterion exists is the mapping taken out; with two or
				// more, mc stays null and the method returns below without committing.
				if (it.hasNext() && mergeCriteria.size() == 1){
					controller.cancelRefresh();
					mc = it.next();
					// When remove reports false, the criterion itself is marked deleted instead.
					if (!mc.remove(facade.pm)){
						mc.setDeleted(true);
					}
				}
			}
			if (mc == null){
				return;
			}
			controller.addAndCommitTransaction(this);// transaction control
			controller.refreshMappingAssignment(false);
		}
	}

	public II18nMsg getMsg() {
		return I18NKeys.changeMergeCriterion;
	}

	@Override
	public void undo() {
		// Reverses execute: for an added mapping it removes it, or marks the criterion deleted,
		// otherwise it restores the mapping and clears the deleted flag.
		if (added){
			if (!mc.remove(pm)){
				mc.setDeleted(true);
			}
		}else{
			mc.addPropertyMapping(pm);
			mc.setDeleted(false);
		}
		controller.refreshMappingAssignment(false);
	}

	@Override
	public void redo() {
		if (added){
			mc.addPropertyMapping(pm);
			mc.setDeleted(false);
		}else{
			if (!mc.remove(pm)){
				mc.setDeleted(true);
			}
		}
		controller.refreshMappingAssignment(false);
	}
}
