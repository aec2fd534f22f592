package de.evbenia.forms.ui.config.control;

import de.evbenia.startup.environment.Environment;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.view.control.TableDescriptionAdapter;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

/**
 * Offers functionality to initially initialize all {@link TableDescriptionAdapter}s for
 * the configurations of all existing {@link ReportDescription}s.
 * <p>
 * Furthermore, it updates the rule paths of all controllers when the metamodel or the global variables change.
 * </p>
 *
 */
public class FormRulesUpdater {

	private FormDescriptionsManager mgr;
	private final VariablesManager varMgr;
	private Set<TableDescriptionAdapter> controllers = new HashSet<>();
	private Set<ReportDescription> affectedViews = new HashSet<>();

	public FormRulesUpdater(Environment env) {
		this.mgr = (FormDescriptionsManager) env.getComponent("FormsManager");
		this.varMgr = (VariablesManager) env.getComponent("VariablesManager");
		this.hookListeners((MetaModelManager) env.getComponent("MetaModelManager"));
	}
	
	/**
	 * Descriptions are compared by identity. The result is null when no controller exists.
	 */
	public TableDescriptionAdapter getController(ReportDescription desc) {
        for (TableDescriptionAdapter candidate : this.controllers)
        	if (candidate.getDesc() == desc)
        		return candidate;
        return null;
	}
	
	/**
	 * Initializes controllers for all existing {@link ReportDescription}s that have none yet, and
	 * has the others read their form again.
	 */
	public void initializeAllFormDescriptions() {
		// Only forms without a controller get one, so a repeated call never creates a second
		// controller for the same form. A kept controller reads its form again, as the report's
		// designer may have saved it since; updatePaths writes the controller's widgets back.
		for (ReportDescription desc : this.mgr.getAllFormDescriptions().values()) {
			TableDescriptionAdapter controller = this.getController(desc);
			if (controller == null) {
				controller = new TableDescriptionAdapter(new FormController(desc));
				this.controllers.add(controller);
				controller.initialize(this.varMgr.globalContext.validationCtx);
			} else {
				controller.formController.refresh();
				controller.refresh();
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
				this.affectedViews.add(controller.getDesc());
		    
		if (permanent && !this.affectedViews.isEmpty()) {
			this.mgr.persistFormDescriptions(this.affectedViews);
			this.affectedViews.clear();
		}
	}
	
	/**
	 * Metamodel changes and committed global-variable changes update the paths and persist the
	 * affected forms at once.
	 */
	private void hookListeners(MetaModelManager mmm) {
		mmm.changeTrigger.addListener(trigger -> updatePaths(true));
		
		varMgr.updateTrigger.addListener(trigger -> updatePaths(true));
	}	
}
