package de.evbenia.forms.ui.config.control;

import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.forms.entities.FormDescription;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.view.control.TableDescriptionAdapter;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

/**
 * Offers functionality to initially initialize all {@link TableDescriptionAdapter}s for
 * the configurations of all existing {@link FormDescription}s.
 * <p>
 * Furthermore, it updates the rule paths of all controllers when the metamodel or the global variables change.
 * </p>
 *
 */
public class FormRulesUpdater {

	private FormDescriptionsManager mgr;
	private final VariablesManager varMgr;
	private Set<TableDescriptionAdapter> controllers = new HashSet<>();
	private Set<FormDescription> affectedViews = new HashSet<>();

	public FormRulesUpdater(Environment env) {
		this.mgr = (FormDescriptionsManager) env.getComponent("FormsManager");
		this.varMgr = (VariablesManager) env.getComponent("VariablesManager");
		this.hookListeners();
	}
	
	/**
	 * Descriptions are compared by identity. The result is null when no controller exists.
	 */
	public TableDescriptionAdapter getController(FormDescription desc) {
        for (TableDescriptionAdapter candidate : this.controllers)
        	if (candidate.getDesc() == desc)
        		return candidate;
        return null;
	}
	
	/**
	 * Initializes controllers for all existing {@link FormDescription}s that have none yet. 
	 */
	public void initializeAllFormDescriptions() {
		// Only forms without a controller get one, so a repeated call never creates a second
		// controller for the same form.
		for (FormDescription desc : this.mgr.getAllFormDescriptions().values()) {
			TableDescriptionAdapter controller = this.getController(desc);
			if (controller == null) {
				controller = new TableDescriptionAdapter(new FormController(desc));
				this.controllers.add(controller);
				controller.initialize(this.varMgr.globalContext.validationCtx);
			}
		}
	}
	
	/**
	 * The method works on a copy of controllers. The copy is retried until it completes without a
	 * ConcurrentModificationException. Forms whose paths changed are gathered in affectedViews and
	 * are persisted only when permanent is true and at least one form was affected.
	 */
	private void updatePaths(boolean permanent) {
        Set<TableDescriptionAdapter> list = new HashSet<>();
        for (;;)
            try {
            	list.addAll(this.controllers);
            	break;
            } catch(ConcurrentModificationException e) {}
		for (TableDescriptionAdapter controller : list)
			if (controller.updatePaths(true))
				this.affectedViews.add((FormDescription) controller.getDesc());
		    
		if (permanent && !this.affectedViews.isEmpty()) 
			this.mgr.persistFormDescriptions(this.affectedViews);
	}
	
	/**
	 * Metamodel changes and permanent global-variable changes persist at once. Plain
	 * global-variable changes only gather the affected forms, which are persisted when
	 * PERSIST_GLOBAL_VARS_CHANGES arrives.
	 */
	private void hookListeners() {
		Notifier.addListener(new Listener(this, MetaModelManager.MM_CHANGED, 4) {
			public void handleEvent(Notifier.Notification event) {
				updatePaths(true);
			}
		});
		
		Notifier.addListener(new Listener(this, VariablesManager.GLOBAL_VARS_CHANGED) {
			public void handleEvent(Notifier.Notification event) {
				updatePaths(false);
			}
		});
		
		Notifier.addListener(new Listener(this, VariablesManager.GLOBAL_VARS_CHANGED_PERMANENTLY, 4) {
			public void handleEvent(Notifier.Notification event) {
				updatePaths(true);
			}
		});
		
		Notifier.addListener(new Listener(this, VariablesManager.PERSIST_GLOBAL_VARS_CHANGES, 4) {
			public void handleEvent(Notifier.Notification event) {
				// Nothing is persisted when no form has been affected.
				if (!affectedViews.isEmpty())
					mgr.persistFormDescriptions(affectedViews);
			}
		});
	}	
}
