package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * A rule parser creates a basic syntactic structure out of a rule string. Not yet validated, but
 * containing prioritizations of operators and tree hierarchies according to operation elements and
 * their operand/operator elements. Different validators will ensure that this rule structure is
 * based on a correct metamodel and that it is viable. Generally speaking a parser will create an
 * expressive hierarchical tree of operations involving operands with filters and potential
 * path-like navigations from the operation’s top elements to property values. This tree then has to
 * make sure that these operations, filters and navigations are really existent inside the current
 * metamodel as a condition for further evaluations. One should note here that a parsing process
 * itself will not yet evaluate anything inside the model itself!
 * 
 * Parsing happens in three steps. A {@link Lexer} is doing a lexical analysis, cutting the input
 * string into parts, which are parsed by a {@link Parser} in the next step. This first parsing will
 * generate basic {@link RuleChain}s, using {@link RuleElement}s and their {@link RuleOperation}s in
 * order to create first syntactic structures of elements and operations. After this is done, a
 * {@link Prioritizer} is able to create a tree of {@link RuleOperation}s assigned to operand
 * elements out of this {@link RuleChain} of entities. These {@link RuleOperation}s can be easily
 * evaluated in a top-down way.
 * 
 * Finally, a validator like {@link Analyzer} will check with the metamodel. It will analyze all
 * potential navigation paths, where the {@link RuleOperation}s occur in combination with data types
 * of the current metamodel or should allow being set with values.
 * 
 * To achieve a good overview over these interacting processes this class will mostly start and
 * control the different steps for parsing inputs.
 */
public class Parser {

	/**
	 * These values are only compared with each other and must stay distinct; readBracketRegion
	 * pushes BRACKET_MODE and FILTER_MODE as nesting markers.
	 */
	private static final int NORMAL_MODE = 0;
	private static final int BRACKET_MODE = 40;
	private static final int FILTER_MODE = 91;
	private static final int SUBELEMENT_MODE = 46;

	/** A {@link Lexer} for lexical analysis of every string processed here. */
	private Lexer lexer = new Lexer();
	/** Context information and caches are here. */
	public ValidationContext ctx;

	/** the base {@link TypeDefinition} for navigations/operations in analyzing phase */
	public TypeDefinition baseTd;

	/*****************************************************
	 * variables for current state (text scanning etc)
	 *****************************************************/

	/** The current {@link RulePartition} the parser is reading a token from. */
	private RulePartition partition;
	/** The last {@link RulePartition} the parser was reading from. */
	private RulePartition last;
	/** The active {@link RuleOperator}, waiting for a closing operand. */
	private RuleOperator operator = null;

	/** <code>true</code> if the parser now has to find an operand. */
	private boolean operand = true;

	/*****************************************************
	 * constructors and giving access methods
	 *****************************************************/

	public Parser(ValidationContext ctx, TypeDefinition baseTd) {
		this(ctx);
		this.baseTd = baseTd;
	}

	public Parser(ValidationContext ctx) {
		this.ctx = ctx;
	}

	public void setLexer(Lexer lexer) {
		this.lexer = lexer;
	}

	/**
	 * Evaluates and sets the correct base {@link TypeDefinition} for parsing the current rule.
	 * 
	 * @param typeName a type name
	 * @return <code>true</code> if the base {@link TypeDefinition} has changed
	 */
	public boolean setBaseType(String typeName) {
		TypeDefinition td = ctx.getMmm().getUserType(typeName);
		// A change from null to a type, from a type to null, or to a type not equal to the old one
		// counts as changed; null to null does not.
		boolean changed = td == null && baseTd != null || td != null && !td.equals(baseTd);
		baseTd = td;
		return changed;
	}

	public void setCtx(ValidationContext ctx) {
		this.ctx = ctx;
	}

	/*****************************************************
	 * Operations for initial parsing of an input string
	 *****************************************************/

	/**
	 * Breaks an input string into its {@link RulePartition}s. An invalid rule will return
	 * {@link RulePartition}s, which also have error messages set. These Parts won't define a
	 * correct path corresponding to the currently used {@link TypeDefinition}s and their model
	 * properties. So the result still needs to be parsed in order to get a operable
	 * {@link RuleChain}.
	 * 
	 * @param input the current rule string
	 * @return a number of {@link RulePartition}s
	 */
	public List<RulePartition> scan(String input) {
		return lexer.scan(input);
	}

	/**
	 * Breaks an input string into its {@link RulePartition}s. An invalid rule will return
	 * {@link RulePartition}s, which also have error messages set. After this, the result is
	 * parsed, analyzed and tested. All involved {@link TypeDefinition}s and their support of the
	 * concrete model will be validated here.
	 * 
	 * @param rule the current rule string
	 * @return a {@link ParsedRule} with the analyzed operand and the found errors
	 */
	public ParsedRule parseAndTest(String rule) {
		// Null or empty input is never scanned and yields a ParsedRule without an operand.
		if (rule == null || "".equals(rule))
			return new ParsedRule(null);
		RuleChain chain = scanAndParse(rule);
		IOperand analyzed = chain.operation != null ? chain.operation.getAnalyzed() : null;
		return new ParsedRule(analyzed, chain.getError());
	}

	/**
	 * Breaks an input string into its {@link RulePartition}s. An invalid rule will return
	 * {@link RulePartition}s, which also have error messages set. Although the resulting
	 * {@link RuleChain} would have error messages inside this method will not only ignore them but
	 * return the corresponding operable execution tree. Since the parse method will check precisely
	 * for such errors this method should in principle only be used for elements from
	 * already-validated rules.
	 * 
	 * @param rule the current rule string
	 * @return a operation tree
	 */
	public IOperand parseUnchecked(String rule) {
		RuleChain chain = scanAndParse(rule);
		return chain.operation != null ? chain.operation.getAnalyzed() : null;
	}
	
	/**
	 * Breaks an input string into its {@link RulePartition}s and parses them into a
	 * {@link RuleChain}.
	 * 
	 * @param rule the current rule string
	 * @return a parsed {@link RuleChain}
	 */
	public RuleChain scanAndParse(String rule) {
		List<RulePartition> list = scan(rule);
		return parse(list);
	}

	/**
	 * Builds {@link RuleChain}s out of a list of {@link RulePartition}s and generates
	 * corresponding hierarchical structures of {@link RuleOperation}s via {@link #parsePhase1And2}
	 * and {@link Prioritizer#createPriorityTrees}. The result is then analyzed via
	 * {@link Analyzer#analyze}; for an initializing variable a second pass is done with the
	 * resulting type of the first pass as the expected type.
	 * 
	 * @param startPartition the partitions of this rule
	 * @return the corresponding parsed hierarchy of {@link RuleChain}s
	 */
	protected RuleChain parse(List<RulePartition> startPartition) {
		RuleChain chain = parsePhase1And2(startPartition);
		// The errors set by the parser itself; a second pass keeps them.
		List<II18nMsg> parserErrors = new ArrayList<>();
		for (RulePartition p : startPartition)
			parserErrors.add(p.error);
		// At most two analyzer passes. A second pass runs only when the first found errors while a
		// variable is being initialized and the analyzed operand has a resulting type; that type
		// then becomes the expected type.
		for (int i = 0; i < 2; i++) {
			Analyzer.analyze(chain, ctx, baseTd);
			List<RulePartition> errors = chain.getError();
			if (errors.isEmpty())
				break;
			if (ctx == null || ctx.initializingVariable == null)
				break;
			IOperand analyzed = chain.operation != null ? chain.operation.getAnalyzed() : null;
			if (analyzed == null)
				break;
			TypeDefinition td = analyzed.getResultingType();
			if (td == null)
				break;
			// Reached only when the second pass still has errors and a resulting type; the
			// expected type is then cleared. Every other exit of the second pass leaves it set.
			if (i != 0) {
				ctx.initializingVariable.expectedType = null;
				break;
			}
			ctx.initializingVariable.expectedType = td;
			ctx.initializingVariable.setAnalyzed(analyzed);
			// The errors of the first pass sit on the partitions themselves and would be reported
			// again. Nested chains hold the same partition objects, so resetting this list to the
			// parser's errors covers them too.
			for (int j = 0; j < startPartition.size(); j++)
				startPartition.get(j).error = parserErrors.get(j);
		}

		return chain;
	}

	/*****************************************************
	 * parser implementation for generating inner structures
	 *****************************************************/

	/**
	 * The basic parsing (only basic syntactical structures are done) is started here. The
	 * containing {@link RuleChain} is built and then prioritized; inner elements of calculation
	 * brackets, filters and tree-like navigations are parsed recursively.
	 * 
	 * @param partitions the current rule string scanned into {@link RulePartition}s
	 * @return a {@link RuleChain} containing the initial structures (not validated)
	 */
	protected synchronized RuleChain parsePhase1And2(List<RulePartition> partitions) {
		if (partitions == null || partitions.isEmpty())
			return new RuleChain();
		// With no current partition, whitespace before the first token goes to the chain's
		// leadingPartition instead of onto a partition from an earlier parse.
		partition = null;
		operator = null;
		RuleChain chain = createRuleChain(partitions.iterator(), NORMAL_MODE);
		Prioritizer.createPriorityTrees(chain, null);
		return chain;
	}
	
	public List<RulePartition> getError(String rule) {
		return scanAndParse(rule).getError();
	}	

	/**
	 * The recursive main method responsible for parsing an input string into {@link RuleChain}s.
	 * It uses instances of {@link RuleElement} and {@link RuleOperator} (and their related data
	 * types) to represent the basic structures of the current rule. This {@link RuleChain} is not
	 * yet validated, but it is a structure that can be used for further testing and analyzation
	 * later on.
	 * 
	 * Note that this method is used for all different kinds of {@link RuleChain}s, also for nested
	 * things, like filters, brackets and further subelements (like person).company.name kind of
	 * rules. It is capable of filling the {@link RuleElement}s' special information, like filters,
	 * terms in brackets etc.).
	 * 
	 * @param partitions an iterator also containing the currently read {@link RulePartition}s
	 * @param mode a parsing mode controlling some more conditions (e.g. filter-only etc)
	 * @return the parsed {@link RuleChain}
	 */
	private RuleChain createRuleChain(Iterator<RulePartition> partitions, int mode) {
		RuleChain chain = new RuleChain();
		RuleElement element = null;

		// wait = true makes the next pass handle the current partition again without advancing the
		// iterator, after the state has switched between operand and operator.
		boolean wait = false;

		operand = true;	// at the beginning of parsing we will always start with operands
		ITokens type = null;

		while (wait || partitions.hasNext()) {
			if (!wait) {
				last = partition;
				partition = partitions.next();
				type = partition.token;
			}
			wait = false;

			// Whitespace and newlines never become elements. They are attached to the preceding
			// partition, which may itself be whitespace.
			if (type == Tokens.WS || type == Tokens.NL) {
				// remember this for the next partition found
				if (last != null)
					last.setSpace(partition);
				else
					chain.leadingPartition = partition;
				continue;
			}

			if (type == null || partition == null)
				continue;

			// now valid types are operands, functions, negation etc. without brackets etc.
			if (operand) {
				if (type.isOperand())
					element = readOperand(chain);
				else if (type == Tokens.FUNCTION)
					element = readFunction(chain, partitions);
				else if (type == Tokens.BRACKET_OPEN) {
					element = readStandaloneBracketContent(chain, partitions);
				} else if (type.isOperator()) {
					// two operators directly after each other or an empty operand?
					element = chain.newElement(null, "", operator);
					// The operator is read again in the operator state. The empty element keeps
					// the chain alternating, so a leading PLUS, MINUS or NOT can later become
					// unary in handleUnaryOperator.
					wait = true;
				} else if (type == Tokens.FILTER_OPEN) {
					element = readStandaloneFilterContent(chain, partitions);
				} else {
					element = chain.newElement(partition, partition.text, operator);
					element.setError(ValidationError.NOT_VALID_TEXT);
					wait = false;
				}
				// The pending operator now belongs to the new element, and the next token must be
				// an operator. Nested reads have changed these shared fields, so they are set
				// again here.
				operator = null;
				operand = false;
				continue;
			}
			else {
				// operator expected
				if (element != null) {
					// Only one filter per element. A second filter token is handled by the
					// branches below and, unless it counts as an operator or operand, is read
					// again as a standalone filter.
					if (type == Tokens.FILTER_OPEN && element.inFilter == null) {
						element.inFilter = readFilterChain(partitions, chain);
						operator = null;
						operand = false;
						continue;
					}
					else if (type == Tokens.DOT) {
						// The nested chain in SUBELEMENT_MODE returns right after the first
						// operator or dot on its own level and leaves operator and operand set, so
						// in a.b + c the + and c are attached to this chain, not to the segment b.
						// Each further dot nests another one-element chain.
						element.nextSegment = readNextChain(partitions, chain);
						if (mode == SUBELEMENT_MODE)
							return chain;
							
						continue;
					}
					else if (type.isOperator()) {
						operator = new RuleOperator(type, partition);
						operand = true;
						if (mode == SUBELEMENT_MODE)
							return chain;
					}
					else if (type.isOperand()) {
						// two operands directly after each other
						operator = new RuleOperator(Tokens.EMPTY, null);
						// Two operands in a row: an EMPTY operator is inserted and the second
						// operand is read again with it, so both stay in the chain and the
						// partition carries the error.
						partition.error = ValidationError.OPERATOR_EXPECTED;
						wait = true;
						operand = true;
						continue;
					}
					else {
						// Any other token is read again in the operand state.
						operator = null;
						operand = true;
						wait = true;
					}
				}
			}
		}
		if (operator != null) {
			// we can have an unfulfilled operator at the end
			element = chain.newElement(null, "", operator);
		}
		return chain;
	}

	private RuleElement readOperand(RuleChain chain) {
		String txt = getName(partition, false);
		RuleElement element = chain.newElement(partition, txt, operator);
		handleUnaryOperator(chain);
		return element;
	}

	private void handleUnaryOperator(RuleChain chain) {
		RuleElement previousElement = chain.getSecongToLastEntry();
		// A sign right after an empty placeholder becomes a unary operator: in a * -b the chain a,
		// empty(*), b(-) becomes a, b(*) with a unary minus, because the placeholder is removed
		// and its operator moves to b.
		if (previousElement != null && previousElement.getType() == Tokens.EMPTY
			&& previousElement.inFilter == null) {
			RuleElement element = chain.getLastEntry();
			RuleOperator op = element.getOperator();
			if (op == null)
				return;
			if (op.token == Tokens.PLUS || op.token == Tokens.MINUS || op.token == Tokens.NOT) {
				// add unary operator
				element.unaryOperator = op;
				RuleElement empty = chain.entries.remove(chain.entries.size() - 2);
				element.operator = empty.operator;
			}
			else {
				// Other operators after an empty operand get NOT_VALID_OPERATOR; RANGE may have an
				// empty left side.
				if (op.token != Tokens.RANGE) {
					if (element.operator != null && element.operator.partition != null)
						element.operator.partition.error = ValidationError.NOT_VALID_OPERATOR;
				}
			}

		}
	}

	private RuleElement readFunction(RuleChain chain, Iterator<RulePartition> partitions) {
		// first part of function
		RuleElement element = chain.newElement(partition, getName(partition, true), operator);
		handleUnaryOperator(chain);
		operator = null;

		// just another sub-rule with a ()
		RuleChain inBrackets = readBracketChain(partitions, BRACKET_MODE, chain);

		element.inBrackets = inBrackets;

		return element;
	}

	private RuleElement readStandaloneBracketContent(RuleChain chain, Iterator<RulePartition> partitions) {
		RuleElement lastEntry = chain.getLastEntry();
		// A bracket right after an element with a filter gets OPERATOR_EXPECTED on its opening
		// partition but is still parsed.
		if (lastEntry != null && lastEntry.inFilter != null) {
			partition.error = ValidationError.OPERATOR_EXPECTED;
		}

		// brackets standalone with sub-rule inside
		RuleElement element = chain.newElement(partition, "", operator);
		handleUnaryOperator(chain);
		// Captured before readBracketChain moves the shared partition field.
		RulePartition leading = partition;

		RuleChain inBrackets = readBracketChain(partitions, BRACKET_MODE, chain);
		inBrackets.leadingPartition = leading;
		element.inBrackets = inBrackets;

		return element;
	}

	private RuleElement readStandaloneFilterContent(RuleChain chain, Iterator<RulePartition> partitions) {
		// filter standalone with sub-rule inside
		RuleElement element = chain.newElement(null, "", operator);
		RulePartition leading = partition;

		RuleChain inFilter = readBracketChain(partitions, FILTER_MODE, chain);
		inFilter.leadingPartition = leading;
		element.inFilter = inFilter;

		return element;
	}

	private RuleChain readBracketChain(Iterator<RulePartition> partitions, int mode, RuleChain parent) {
		// The matching close ends up on top of the region. It is popped so the inner chain does
		// not parse it and is kept as trailingPartition. If there is no matching close, trailing
		// stays null.
		Stack<RulePartition> subRegions = readBracketRegion(partitions, mode);

		// get closing partition
		RulePartition trailing = !subRegions.isEmpty() &&
			subRegions.peek().token == (mode == BRACKET_MODE ? Tokens.BRACKET_CLOSE : Tokens.FILTER_CLOSE)?
				subRegions.pop() : null;

		RuleChain chain = createRuleChain(subRegions.iterator(), NORMAL_MODE);
		// Moving the shared current partition to the close makes whitespace after it attach to the
		// close rather than to the last inner token.
		if (trailing != null)
			partition = trailing;
		chain.trailingPartition = trailing;
		return chain;
	}

	private RuleChain readFilterChain(Iterator<RulePartition> partitions, RuleChain parent) {
		Stack<RulePartition> subRegions = readBracketRegion(partitions, FILTER_MODE);

		// Because readBracketRegion does not touch the field, partition is still the opening
		// filter token here.
		RulePartition leading = partition;
		RulePartition trailing = !subRegions.isEmpty() && subRegions.peek().token == Tokens.FILTER_CLOSE?
			subRegions.pop() : null;

		RuleChain chain = createRuleChain(subRegions.iterator(), NORMAL_MODE);
		chain.leadingPartition = leading;
		if (trailing != null)
			partition = trailing;
		chain.trailingPartition = trailing;
		return chain;
	}

	private RuleChain readNextChain(Iterator<RulePartition> partitions, RuleChain parent) {
		RulePartition leading = partition;
		RuleChain chain = createRuleChain(partitions, SUBELEMENT_MODE);
		chain.leadingPartition = leading;

		if (chain.entries.isEmpty()) {

		}
		return chain;
	}

	/**
	 * Gets the name of a partition; for functions the last character is cut off and the result
	 * is trimmed.
	 * 
	 * @param partition the partition holding the text
	 * @param forFunction <code>true</code> if the partition is a function
	 * @return the name
	 */
	private String getName(RulePartition partition, boolean forFunction) {
		String text = partition.text;
		// For functions the last character is cut off and the rest trimmed, e.g. "max (" gives
		// "max". An empty function text is logged and returned unchanged.
		if (forFunction && text.length() == 0)
			Logger.logInternalError(this, 
				"Error-Trace: Problem with empty FUNCTION-Name for rule: '"
				+ lexer.getCurrentText() + "'",
				new StringIndexOutOfBoundsException());
		return (forFunction && text.length() > 0) ? text.substring(0, text.length() - 1).trim() : text;
	}

	private Stack<RulePartition> readBracketRegion(Iterator<RulePartition> partitions, int startMode) {
		Stack<Integer> bracketLevel = new Stack<Integer>();
		Stack<RulePartition> result = new Stack<RulePartition>();

		// The stack starts with the mode of the opening token the caller has already consumed.
		// FUNCTION opens a round level just like BRACKET_OPEN. A closing token of the other kind
		// is kept in the result but does not change the nesting. The method returns once the
		// starting level closes, with the matching close on top; at the end of input everything
		// read is returned.
		bracketLevel.push(startMode);
		while (partitions.hasNext()) {
			// This local shadows the field, so the field still holds the opening token after this
			// method returns.
			RulePartition partition = partitions.next();
			result.push(partition);
			ITokens type = partition.token;
			if (type == Tokens.BRACKET_OPEN || type == Tokens.FUNCTION)
				bracketLevel.push(BRACKET_MODE);
			else if (type == Tokens.FILTER_OPEN)
				bracketLevel.push(FILTER_MODE);
			else if (type == Tokens.BRACKET_CLOSE) {
				if (bracketLevel.peek() != BRACKET_MODE)
					continue;
				bracketLevel.pop();
				if (bracketLevel.isEmpty())
					return result;
			}
			else if (type == Tokens.FILTER_CLOSE) {
				if (bracketLevel.peek() != FILTER_MODE)
					continue;
				bracketLevel.pop();
				if (bracketLevel.isEmpty())
					return result;
			}
		}
		return result;
	}

}
