/*
 * Defines an Order with an integer amount and loads one element with id 1 and amount 5 directly,
 * without a history manager or transactions. tokens lexes a rule and joins the token names.
 * evaluate parses a rule against Order, fails on errors and evaluates the parsed path on the
 * element. Tests cover token output, arithmetic and boolean results, and which error and token the
 * parser reports for malformed rules.
 */
package de.evbenia.model.ruleparsing.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.startup.environment.Environment;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RuleParsingTest {

	private EvaluationContext ctx;
	private TypeDefinition order;
	private TypedElement element;

	@BeforeEach
	void setUp() {
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		env.addComponent(mmm);
		env.addComponent(kMgr);
		mmm.initialize(env);
		kMgr.initialize(env);

		order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		PropertyDefinition amount = new PropertyDefinition(order, "amount", BaseTypeFactory.getIntegerType());
		// Ids are assigned before the element is loaded by id.
		mmm.assignIds();

		element = kMgr.getTypeManager(order).loadElement(1);
		element.loadProperty(amount, new IntegerElement(5));
		ctx = new EvaluationContext(env);
	}

	private static String tokens(String rule) {
		// Whitespace comes out as WS tokens, so the spaces in the result only separate token
		// names.
		return new Lexer().scan(rule).stream().map(p -> p.token.getText()).collect(Collectors.joining(" "));
	}

	private List<IElement> evaluate(String rule) throws Exception {
		ParsedRule parsed = new Parser(ctx.validationCtx, order).parseAndTest(rule);
		// The message supplier runs only on failure and lists the parser's errors.
		assertFalse(parsed.hasErrors(), () -> "errors in " + rule + ": " + parsed.errors);
		return Evaluator.evaluateElement(element, parsed.path, ctx);
	}

	@Test
	void ruleIsLexedParsedAndEvaluated() throws Exception {
		// With amount 5, 5 * 2 = 10 and 10 + 1 = 11, so multiplication binds before addition.
		assertEquals("NAME WS * WS NUMBER WS + WS NUMBER", tokens("amount * 2 + 1"));
		assertEquals("11", evaluate("amount * 2 + 1").get(0).getStringValue());
		// (5 - 1) / 2 = 2.
		assertEquals("2", evaluate("(amount - 1) / 2").get(0).getStringValue());
		// 5 >= 5 and 5 != 7 both hold.
		assertTrue(evaluate("amount >= 5 & amount != 7").get(0).getBooleanValue());
		// sum(5, 3) gives 8.
		assertEquals("8", evaluate("sum(amount, 3)").get(0).getStringValue());
	}

	@Test
	void lexerKeepsRangesKeywordsAndFunctionBrackets() {
		// The double dot stays a range token, so "1..5" is not read as a decimal.
		assertEquals("NUMBER .. NUMBER", tokens("1..5"));
		assertEquals("DECIMAL", tokens("3.25"));
		// A name that only starts with a keyword stays one NAME token.
		assertEquals("NAME", tokens("trueValue"));
		assertEquals("true WS & WS ! false", tokens("true & !false"));
		// Without a bracket, "count" is lexed as a plain NAME.
		assertEquals("NAME WS NUMBER WS NAME", tokens("count 5 x"));
		// The input is max (a, "x\"y"); the function name, space and opening bracket form one
		// FUNCTION partition.
		List<RulePartition> parts = new Lexer().scan("max (a, \"x\\\"y\")");
		assertEquals(Tokens.FUNCTION, parts.get(0).token);
		assertEquals("max (", parts.get(0).text);
		// Partitions 1 to 3 are a, the comma and the space, so index 4 is the string literal, kept
		// whole with its escaped quote.
		assertEquals("\"x\\\"y\"", parts.get(4).text);
	}

	@Test
	void errorsAreReportedOnTheirPartitions() {
		ParsedRule parsed = new Parser(ctx.validationCtx, order).parseAndTest("amount.x");
		// amount is an integer, so ".x" names no element on it.
		assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, parsed.errors.get(0).error);
		parsed = new Parser(ctx.validationCtx, order).parseAndTest("nosuchfunction(1)");
		assertEquals(ValidationError.NOT_VALID_FUNCTION, parsed.errors.get(0).error);
		// a trailing operator misses its operand
		parsed = new Parser(ctx.validationCtx, order).parseAndTest("amount +");
		// The error is attached to the PLUS token that lacks its right operand.
		assertEquals(Tokens.PLUS, parsed.errors.get(0).token);
		assertEquals(ValidationError.OPERAND_EXPECTED, parsed.errors.get(0).error);
	}

	@Test
	void signBeforeAnEmptyBracketIsReported() {
		// A sign followed by an empty bracket gets the same operand error as a trailing operator.
		ParsedRule parsed = new Parser(ctx.validationCtx, order).parseAndTest("-()");
		assertEquals(ValidationError.OPERAND_EXPECTED, parsed.errors.get(0).error);
	}

	@Test
	void variableRuleKeepsItsSyntaxError() {
		VariableDefinition variable = new VariableDefinition();
		// Called for its effect on the variable with this validation context; the returned manager
		// is not used.
		variable.getNavRuleManager(ctx.validationCtx);
		// Marks the parse as happening while a variable is initialized.
		ctx.validationCtx.initializingVariable = variable;
		// two operands in a row
		ParsedRule parsed = new Parser(ctx.validationCtx, order).parseAndTest("amount 5");
		assertTrue(parsed.hasErrors(), "two operands in a row accepted");
		// Two operands with nothing between them are reported as a missing operator.
		assertEquals(ValidationError.OPERATOR_EXPECTED, parsed.errors.get(0).error);
	}
}
