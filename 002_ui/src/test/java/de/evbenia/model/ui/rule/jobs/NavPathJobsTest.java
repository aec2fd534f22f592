package de.evbenia.model.ui.rule.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.rule.control.NavigationPathEditController;
import de.evbenia.model.ui.rule.view.NavigationPathDashboard;
import de.evbenia.startup.environment.Environment;

import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs behind the buttons of the rule editor change the rule of its controller at the
 * selected element. Runs without a display.
 */
class NavPathJobsTest {

	private NavigationPathEditController controller;
	private Pane anchor;

	@BeforeEach
	void setUp() {
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		env.addComponent(mmm);
		env.addComponent(kMgr);
		mmm.initialize(env);
		kMgr.initialize(env);
		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		new PropertyDefinition(order, "amount", BaseTypeFactory.getIntegerType());
		mmm.assignIds();

		NavRuleManager mgr = new NavRuleManager(new EvaluationContext(env).validationCtx);
		mgr.setBaseType(order);
		controller = new NavigationPathEditController(mgr);
		controller.getRootChain();
		anchor = new Pane();
		anchor.getProperties().put(WorkbenchWindow.class, new NavigationPathDashboard());
	}

	/** Runs the job's command with the given element of the rule selected, as its button does. */
	private String run(CommandType cmd, RuleElement selected) {
		JobContext ctx = new JobContext(selected);
		ctx.anchor = anchor;
		ctx.properties.put(IElementManager.class, controller);
		controller.setSelected(selected);
		cmd.execute(ctx);
		return controller.getRuleText();
	}

	private RuleElement first(String rule) {
		controller.setInitialText(rule);
		return (RuleElement) controller.getRootChain().operation.entries.get(0);
	}

	/** A fix value put on a function drops the function's filter and following segments with it. */
	@Test
	void fixValueReplacesAFunctionWithItsFilterAndNextSegment() {
		assertEquals("1", run(AddFixValueFieldJob.COMMAND, first("allElements(Order)[amount > 1].amount")));
	}

	/** The commas go into the selected function, not into an earlier one of the same name. */
	@Test
	void optionalParameterIsAddedToTheSelectedFunction() {
		RuleElement amount = (RuleElement) first("round(amount) + amount.round()").getContainer().entries.get(1);
		RuleElement round = (RuleElement) amount.nextSegment.operation.entries.get(0);
		assertEquals("round(amount) + amount.round(,)", run(AddOptionalParamJob.COMMAND, round));
	}
}
