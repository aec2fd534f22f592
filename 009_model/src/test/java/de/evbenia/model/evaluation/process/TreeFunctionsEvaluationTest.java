/*
 * Builds a meta model with one self-referencing type "Task", whose to-many children property and
 * single parent property name each other as reverse. Inside one create transaction it makes a root
 * with three named, prioritized children, then parses rules against that type and evaluates them
 * on the root. evaluate fails the test on any parse error and evaluates the corrected path. texts
 * turns the results into their string values. Every test relies on buildTaskTree rebuilding this
 * tree before it runs, so the expected lists encode the child order b, a, c and the priorities 2,
 * 5, 1.
 */
package de.evbenia.model.evaluation.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules with the list, tree and date functions, evaluated on a small task tree. */
class TreeFunctionsEvaluationTest {

	private EvaluationContext ctx;
	private TypeDefinition task;
	/**
	 * Kept as fields so tests can relate and read the tree directly through PropertyHandler as
	 * well as through rules.
	 */
	private PropertyDefinition children, parent;
	private TypeManager tm;
	private TypedElement root;
	private ModelHistoryManager hMgr;

	@BeforeEach
	void buildTaskTree() throws Exception {
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		hMgr = new ModelHistoryManager();
		env.addComponent(mmm);
		env.addComponent(kMgr);
		env.addComponent(hMgr);
		mmm.initialize(env);
		kMgr.initialize(env);
		// The history manager is handed to the kernel directly and is never initialized in this
		// setup.
		kMgr.injectForTest(hMgr);

		task = new TypeDefinition();
		task.setName("Task");
		// The id is set by hand because this setup never calls assignIds.
		task.id = 1;
		mmm.getMetaModel().addType(task);
		PropertyDefinition name = new PropertyDefinition(task, "name", BaseTypeFactory.getStringType());
		PropertyDefinition prio = new PropertyDefinition(task, "prio", BaseTypeFactory.getIntegerType());
		children = new PropertyDefinition(task, "children", task);
		children.setToMany(true);
		parent = new PropertyDefinition(task, "parent", task);
		// Both sides name each other, which is what lets setting a child's parent also add it to
		// root's children list.
		children.reverse = parent;
		parent.reverse = children;

		tm = kMgr.getTypeManager(task);
		// Every element and value set before commitTransaction below belongs to this one create
		// transaction.
		hMgr.startCreateTransaction(true);
		root = tm.newElement();
		PropertyHandler.setOrRelate(root, name, new StringElement("root"), null, true, false);
		// Names and priorities pair by index (b=2, a=5, c=1), and the insertion order b, a, c is
		// the order children keeps.
		String[] names = { "b", "a", "c" };
		int[] prios = { 2, 5, 1 };
		for (int i = 0; i < names.length; i++) {
			TypedElement child = tm.newElement();
			PropertyHandler.setOrRelate(child, name, new StringElement(names[i]), null, true, false);
			PropertyHandler.setOrRelate(child, prio, new IntegerElement(prios[i]), null, true, false);
			// relating the parent fills the reverse children list of root
			PropertyHandler.setOrRelate(child, parent, root, null, true, false);
		}
		hMgr.commitTransaction();
		// The context is made only after the commit, so the tree is complete when rules see it.
		ctx = new EvaluationContext(env);
	}

	private List<IElement> evaluate(String rule) throws EvaluationException {
		ParsedRule parsed = new Parser(ctx.validationCtx, task).parseAndTest(rule);
		// The rule text is the failure message, so a parse error names the rule that caused it.
		assertFalse(parsed.hasErrors(), rule);
		return Evaluator.evaluateElement(root, parsed.getCorrectPath(), ctx);
	}

	private List<String> texts(String rule) throws EvaluationException {
		List<String> texts = new ArrayList<>();
		for (IElement element : evaluate(rule))
			texts.add(element.getStringValue());
		return texts;
	}

	@Test
	void rulesWithTheNewFunctionsEvaluateOnTheTree() throws Exception {
		// showChildren keeps insertion order, unlike the sorted rule on the next line.
		assertEquals(List.of("b", "a", "c"), texts("showChildren().name"));
		// Sorting by prio descending gives 5, 2, 1, which is a, b, c.
		assertEquals(List.of("a", "b", "c"), texts("children.descending(prio).name"));
		assertEquals(List.of("c"), texts("last(children).name"));

		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added; January is read as 0 and stored as 1.
		DateElement today = new DateElement(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		assertEquals(List.of(today), evaluate("today()"));

		// markSuccess returns one result segment per child, three in all, each with its success
		// flag set.
		List<IElement> marked = evaluate("children.markSuccess()");
		assertEquals(3, marked.size());
		for (IElement element : marked)
			assertTrue(((EvaluationResultSegment) element).filterSucess);
	}

	@Test
	void checkParentsHoldsForEverySiblingOfAMatchingParent() throws Exception {
		// Each of the three children yields true because their shared parent is named "root".
		assertEquals(List.of("true", "true", "true"), texts("children.checkParents(name = \"root\")"));
	}

	@Test
	void relatingAChildElsewhereMovesItAndOnlyMembersCanBeUnrelated() throws Exception {
		// Index 1 is "a" because the children keep the order b, a, c.
		TypedElement a = PropertyHandler.getRelatedAsList(root, children).get(1);
		hMgr.startRelateTransaction();
		TypedElement other = tm.newElement();
		// Setting a's parent to a new element moves a out of root's children, since parent and
		// children are reverses.
		PropertyHandler.setOrRelate(a, parent, other, null, true, false);
		hMgr.commitTransaction();

		assertEquals(List.of("b", "c"), texts("children.name"));
		assertEquals(List.of(a), PropertyHandler.getRelatedAsList(other, children));
		// Once a belongs to other, root no longer holds it, so unrelating it from root throws.
		assertThrows(EvaluationException.class, () -> PropertyHandler.unrelate(root, children, a));
	}

	@Test
	void roundWithNegativeDecimalPlacesRoundsToTens() throws Exception {
		// With -1 decimal places, 1234 rounds at the tens digit to 1230.
		assertEquals(1230.0, evaluate("round(1234, -1)").get(0).getNumberValue().doubleValue());
	}

	@Test
	void substringWithANegativeEndLongerThanTheTextKeepsTheWholeText() throws Exception {
		// "root" has 4 characters, so an end of -6 reaches past its start, and the expected result
		// is still the whole text.
		assertEquals(List.of("root"), texts("substring(name, 0, -6)"));
	}

	@Test
	void colorWithAThreeDigitFirstComponentUsesTheComponents() throws Exception {
		evaluate("color(128, 0, 0)");
		// The color function is evaluated for its effect on the context's background color, not
		// for its result.
		assertEquals(Color.rgb(128, 0, 0), ctx.bgcolor);
	}
}
