/*
 * Runs a fixed scripted sequence against the meta-model editor controller and prints the
 * controller and the top of its undo list along the way. It creates a type named "My Type",
 * relates it to the type "Wine", adds a property, and sets the property's name and then its type
 * through SetValueJob. undo and redo do nothing.
 */
package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.model.ui.transactions.CreateNewMMTypeTransaction;
import de.evbenia.startup.StartUpManager;


/**
 * Test job creating a meta-model type on the fly via the meta-model editor controller,
 * adding a relation and a property and changing the property's name and type.
 */
public class MMOnTheFlyCreationTestJob extends Transaction {
	
	public static CommandType COMMAND = new CommandType(MMOnTheFlyCreationTestJob.class);

	public void execute(JobContext ctx) {
		// The component is looked up by its simple class name in the startup environment.
		ModelApplicationComponent cmp = (ModelApplicationComponent) StartUpManager.getDefault().getEnv().getComponent(ModelApplicationComponent.class.getSimpleName());
		MMEditorController controller = cmp.getMMEditorController();
		System.out.println("controller: "+controller);
		// The new type's name is passed as the context params.
		JobContext ctx2 = new JobContext(controller);
		ctx2.params = "My Type";
		CreateNewMMTypeTransaction.COMMAND.execute(ctx2);
		// Takes whatever allTypes.peek() returns, and the steps below use it as the type just
		// created.
		TypeFacade type1 = controller.allTypes.peek();
		System.out.println("type: "+type1);
		System.out.println(controller.undoList.peek());
		// The model is looked up by the fixed name "Wine".
		TypeFacade type2 = controller.getTypeFacade(controller.mmm.getType("Wine"));

		type1.createNewRelation(type2);
		System.out.println(controller.undoList.peek());
		PropertyFacade prop = type1.props.getNewElement();
		SetValueJob.SetValueContext<String> ctx3 = new SetValueJob.SetValueContext<>(prop);
		ctx3.prop = prop.name;
		ctx3.value = "Hallo";
		ctx3.msg = new I18NMessage(PropertyChangeEvent.nameChanged,ctx3.value);
		// Registering the controller as element manager on each context lets SetValueJob find it.
		ctx3.properties.put(IElementManager.class, controller);
		SetValueJob.COMMAND.execute(ctx3);
		ITransaction nameTransaction = controller.undoList.peek();
		System.out.println(nameTransaction);
		SetValueJob.SetValueContext<TypeDefinition> ctx4 = new SetValueJob.SetValueContext<>(prop);
		// The second edit changes the property's target type to the integer base type.
		ctx4.prop = prop.targetType;
		ctx4.value = BaseTypeFactory.getIntegerType();
		ctx4.msg = new I18NMessage(PropertyChangeEvent.typeChanged,ctx4.value);
		ctx4.properties.put(IElementManager.class, controller);
		SetValueJob.COMMAND.execute(ctx4);
		System.out.println(controller.undoList.peek());
	}

	public II18nMsg getMsg() {
		return new I18NWrapper("MM on the fly creation");
	}
	
	/**
	 * Empty, so undoing this job leaves every change made by execute in place.
	 */
	@Override
	public void undo() {

	}

	@Override
	public void redo() {

	}
}
