package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.importing.ui.control.CreateMMElementsCollector;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;

/**
 * This job can be executed for a property mapping. In order to find the property in the
 * property manager a previously inserted data path is evaluated. If such a path exists,
 * an existing property will be selected, if not then a new one will be created.
 * <p>
 * Either way, the inserted type will be set as the new type. If succesfull an undoable
 * change to the meta model was made and the command will return the corresponding 
 * MM collector. This also serves as an indicator if anything was changed and we have
 * to tidy up.
 *
 */
public class SetPropertyTypeJob extends Transaction implements ImportController.IMMEditOnTheFlyJob {

	public SetPropertyTypeJob() {
		sameThread = false;
	}
	
	static public CommandType COMMAND = new CommandType(SetPropertyTypeJob.class);

	
	ImportController controller;
	private CreateMMElementsCollector mmElements;
	private PropertyMappingFacade facade;
	private PropertyFacade prop;
	
	/**
	 * Sets the type given in ctx.data on the property that the facade reports as new. If there is
	 * no such property, nothing is set.
	 */
	public void execute(JobContext ctx) {
		facade = (PropertyMappingFacade)ctx.getPrimaryElement();
		TypeDefinition td = (TypeDefinition)ctx.data;
		
		//Short pause before the property type is changed
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		
		try {
			controller = facade.getController();
			prop = facade.getNewProp();
			if( prop != null ) {
				controller.startMMTransaction(null);
				controller.setPropertyType(prop, td);
			}
		} finally {
			// This runs even when no transaction was started. A non-null collector marks an actual
			// meta model change, and only then is this job recorded for undo and the views
			// refreshed.
			mmElements = controller.endMMTransaction();
			if( mmElements != null ) {
				controller.addAndCommitTransaction(this);
				
				facade.pm.getRuleManager().refresh();
				facade.getRuleManager().refresh();
				controller.refreshMappingAssignment(true);
			}
		}
	}

	public II18nMsg getMsg() {
		return new I18NMessage(PropertyChangeEvent.typeChanged,new Object[]{prop.getName()});
	}
	
	//-------------------------- For Undo/Redo support -----------------------------//

	@Override
	public CreateMMElementsCollector getMMElementsCollector() {
		return mmElements;
	}

	/**
	 * Undo and redo repeat the refreshes from execute, so the rules and the mapping assignment
	 * match the reverted or restored meta model.
	 */
	@Override
	public void undo() {
		mmElements.undo();
		facade.pm.getRuleManager().refresh();
		facade.getRuleManager().refresh();
		controller.refreshMappingAssignment(true);
	}

	@Override
	public void redo() {
		mmElements.redo();
		facade.pm.getRuleManager().refresh();
		facade.getRuleManager().refresh();
		controller.refreshMappingAssignment(true);
	}

}
