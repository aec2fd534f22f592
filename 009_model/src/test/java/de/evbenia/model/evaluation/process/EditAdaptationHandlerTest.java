/*
 * Checks that adapting a task element to a violated rule condition reports a failure instead of
 * passing silently. Setup joins a meta model, a kernel and a history manager in one environment.
 * It defines a Task type with a name, a prio and a parent that refers to Task itself, and creates
 * one task inside a committed transaction. Each test parses a condition against Task, runs the
 * adaptation in its own transaction and expects an EvaluationException.
 */
package de.evbenia.model.evaluation.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.startup.environment.Environment;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Adapting a task to a violated AND condition. */
class EditAdaptationHandlerTest {

	private EvaluationContext ctx;
	private TypeDefinition task;
	private TypedElement t;
	private ModelHistoryManager hMgr;

	@BeforeEach
	void setUp() {
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		hMgr = new ModelHistoryManager();
		env.addComponent(mmm);
		env.addComponent(kMgr);
		env.addComponent(hMgr);
		mmm.initialize(env);
		kMgr.initialize(env);
		hMgr.initialize(env);
		kMgr.injectForTest(hMgr);

		task = new TypeDefinition();
		task.setName("Task");
		mmm.getMetaModel().addType(task);
		new PropertyDefinition(task, "name", BaseTypeFactory.getStringType());
		new PropertyDefinition(task, "prio", BaseTypeFactory.getIntegerType());
		new PropertyDefinition(task, "parent", task);
		// Ids are assigned after all properties exist and before any element is created.
		mmm.assignIds();

		hMgr.startCreateTransaction(true);
		t = kMgr.getTypeManager(task).newElement();
		hMgr.commitTransaction();
		ctx = new EvaluationContext(env);
	}

	private IOperand parse(String rule) {
		ParsedRule parsed = new Parser(ctx.validationCtx, task).parseAndTest(rule);
		// The rule text is the assertion message, so a failing parse names the rule.
		assertFalse(parsed.hasErrors(), rule);
		return parsed.path;
	}

	private void adapt(IOperand condition) throws EvaluationException {
		hMgr.startCreateTransaction(true);
		try {
			EditAdaptationHandler.adaptElementToPathFilter(new EvaluationResultSegment(t), condition, ctx);
		} finally {
			// Committing in finally closes the transaction even though both tests expect the
			// adaptation to throw.
			hMgr.commitTransaction();
		}
	}

	@Test
	void equationWithConstantOnTheLeftIsNotSkipped() {
		// The constant 3 stands left of the equation on prio, the second operand of the AND.
		IOperand condition = parse("name = \"b\" & 3 = prio");
		assertThrows(EvaluationException.class, () -> adapt(condition));
	}

	@Test
	void failedGroupedAdaptationIsReported() {
		IOperand condition = parse("parent[prio = 1 | prio = 2].name = \"x\" & parent.prio = 2");
		assertThrows(EvaluationException.class, () -> adapt(condition));
	}
}
