/*
 * Enumerates every token kind the rule lexer and parser work with, each carrying its literal text,
 * an operation priority, flags for operand, fixed string and operator, and an optional i18n
 * description. Constants with a body override createOperand to turn the scanned text into an
 * operand; all others fall back to the default that returns null. Static lists group the constants
 * by role, such as comparisons, negated comparisons or boolean operators. getStringTypes collects
 * the constants flagged as fixed strings, in declaration order, and removeSpecialChars replaces
 * every character listed in SPECIAL_CHARS with an underscore.
 */
package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All tokens that the parser is able to handle.
 */
public enum Tokens implements ITokens {
	/**
	 * The scanned name becomes a NavigationSegment operand.
	 */
	NAME("NAME", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String name) {
			return new NavigationSegment(name);
		}

	},
	/**
	 * The scanned name is looked up in Functions; an unknown name yields null rather than an
	 * exception, so callers must handle a null operand.
	 */
	FUNCTION("FUNCTION", OperationPriorities.SINGLE_ITEM, false, false, false, null) {
		@Override
		public IOperand createOperand(String name) {
			Functions function = Functions.getToken(name);
			return (function != null ? function.createFunction() : null);
		}

	},
	/**
	 * Flagged as operand but has no body, so createOperand returns null for it.
	 */
	CATEGORY("CATEGORY", OperationPriorities.SINGLE_ITEM, true, false, false, null),
	TEXT("TEXT", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String text) {
			return new TextOperand(text);
		}

	},
	/**
	 * NUMBER and DECIMAL both hand the raw scanned text to NumberOperand; any distinction between
	 * them is not made here.
	 */
	NUMBER("NUMBER", OperationPriorities.SINGLE_ITEM, true, false, false, null) {;
		@Override
		public IOperand createOperand(String text) {
			return new NumberOperand(text);
		} 
	},
	DECIMAL("DECIMAL", OperationPriorities.SINGLE_ITEM, true, false, false, null) {;
		@Override
		public IOperand createOperand(String text) {
			return new NumberOperand(text);
		} 
	},
	/**
	 * The passed string is ignored; TRUE always yields BooleanOperand(true) and FALSE always
	 * yields BooleanOperand(false).
	 */
	TRUE("true", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String name) {
			return new BooleanOperand(true);
		}
	},
	FALSE("false", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String name) {
			return new BooleanOperand(false);
		}
	},
	/**
	 * Neither operands nor fixed strings, so getStringTypes skips them.
	 */
	WS("WS", OperationPriorities.SINGLE_ITEM, false, false, false, null),
	NL("NL", OperationPriorities.SINGLE_ITEM, false, false, false, null), 
	/**
	 * Brackets and filter brackets are fixed strings but not operators and carry no description.
	 */
	BRACKET_OPEN("(", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	BRACKET_CLOSE(")", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	FILTER_OPEN("[", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	FILTER_CLOSE("]", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	/**
	 * Binary operators are both fixed strings and operators; PLUS and MINUS share the ADD
	 * priority, MULT and DIV share MULT, while AND and OR each have their own.
	 */
	AND("&", OperationPriorities.AND, false, true, true, I18NKeys.andOperand),
	OR("|", OperationPriorities.OR, false, true, true, I18NKeys.orOperand),
	PLUS("+", OperationPriorities.ADD, false, true, true, I18NKeys.addedTo),
	MINUS("-", OperationPriorities.ADD, false, true, true, I18NKeys.subtract),
	MULT("*", OperationPriorities.MULT, false, true, true, I18NKeys.multiplyBy),
	DIV("/", OperationPriorities.MULT, false, true, true, I18NKeys.divideBy),
	EQUALS("=", OperationPriorities.EQUATION, false, true, true, I18NKeys.equalsToken),
	/**
	 * In declaration order each multi-character symbol comes before any shorter fixed-string
	 * symbol that is its prefix, e.g. ">..<" before ">.." and ">", "<=" before "<", ".." before
	 * "."; reordering constants changes the order getStringTypes returns.
	 */
	CONTAINS(">..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.containsToken),
	STARTS_WITH(">..", OperationPriorities.EQUATION, false, true, true, I18NKeys.startsWithToken),
	ENDS_WITH("..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.endsWithToken),
	GTE(">=", OperationPriorities.EQUATION, false, true, true, I18NKeys.gteToken),
	GT(">", OperationPriorities.EQUATION, false, true, true, I18NKeys.gtToken),
	LTE("<=", OperationPriorities.EQUATION, false, true, true, I18NKeys.lteToken),
	LT("<", OperationPriorities.EQUATION, false, true, true, I18NKeys.ltToken),
	NOT_EQUALS("!=", OperationPriorities.EQUATION, false, true, true, I18NKeys.nEqualsToken),
	NOT_CONTAINS("!>..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.nContainsToken),
	NOT_STARTS_WITH("!>..", OperationPriorities.EQUATION, false, true, true, I18NKeys.nStartsWithToken),
	NOT_ENDS_WITH("!..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.nEndsWithToken),
	/**
	 * NOT shares OR's priority and, unlike the comparison operators, has no description.
	 */
	NOT("!", OperationPriorities.OR, false, true, true, null),
	RANGE("..", OperationPriorities.RANGE, false, true, true, null),
	DOT(".", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	/**
	 * COMMA counts as an operator with the PARAMETER priority.
	 */
	COMMA(",", OperationPriorities.PARAMETER, false, true, true, null),
	/**
	 * EMPTY and ERROR both have empty text; only EMPTY is an operand.
	 */
	EMPTY("", OperationPriorities.SINGLE_ITEM, true, false, false, null),
	ERROR("", OperationPriorities.SINGLE_ITEM, false, false, false, null),

	/**
	 * UNDEFINED and EOF have a null priority, so getPriority returns null for them.
	 */
	UNDEFINED("<undefined>", null, false, false, false, null),
	EOF("<eof>", null, false, false, false, null);
	
	/**
	 * Invalid termination.
	 */
	public final static String SPECIAL_CHARS = "([.,)]!=<>\"|&+-*/\r\n";;
	
	/**
	 * All token that are fix value elements.
	 */
	public static List<Tokens> fixValueTokens = Arrays.asList(TEXT, NUMBER, DECIMAL, TRUE, FALSE);
	
	/**
	 * All tokens used for comparison operator.
	 */
	public static List<Tokens> equations = Arrays.asList(EQUALS, NOT_EQUALS, STARTS_WITH, NOT_STARTS_WITH, ENDS_WITH, NOT_ENDS_WITH, CONTAINS, NOT_CONTAINS, GT, GTE, LT, LTE);
	
	/** 
	 * All tokens used for numeric operator.
	 */
	public static List<Tokens> numericEquations = Arrays.asList(EQUALS, NOT_EQUALS, GT, GTE, LT, LTE);
	
	/**
	 * All tokens used as equality operator.
	 */
	public static List<Tokens> equalTokens = Arrays.asList(EQUALS, NOT_EQUALS);
	
	/** 
	 * All comparison token used for numeric operands.
	 */
	public static List<Tokens> numTokens = Arrays.asList(GT, GTE, LT, LTE);
	
	/** 
	 * All comparison token used for string operands.
	 */
	public static List<Tokens> str1Tokens = Arrays.asList(STARTS_WITH, ENDS_WITH, CONTAINS);
	/**
	 * Negated counterparts of str1Tokens, in the same order.
	 */
	public static List<Tokens> str2Tokens = Arrays.asList(NOT_STARTS_WITH, NOT_ENDS_WITH, NOT_CONTAINS);
	
	/** 
	 * All negative comparison tokens.
	 */
	public static List<Tokens> negativeEquations = Arrays.asList(NOT_EQUALS, NOT_STARTS_WITH, NOT_ENDS_WITH, NOT_CONTAINS);
	
	/**
	 * All operators.
	 */
	public static List<Tokens> allOperators = Arrays.asList(AND, OR, PLUS, MINUS, MULT, DIV);
	
	/**
	 * All boolean operators.
	 */
	public static List<Tokens> booleanOperators = Arrays.asList(AND, OR);
	
	/**
	 * All numeric operators.
	 */
	public static List<Tokens> numericOperators = Arrays.asList(MINUS, MULT, DIV);
	
	/**
	 * All surrounding elements.
	 */
	public static List<Tokens> surrounding = Arrays.asList(BRACKET_OPEN, BRACKET_CLOSE, FILTER_OPEN, FILTER_CLOSE);
	
	/**
	 * Returns a list of all tokens that have a fixed string representation.
	 * 
	 * @return		List of fixed string tokens.
	 */
	public static List<Tokens> getStringTypes() {
		
		// A new list is built on each call, ordered as values() returns the constants.
		List<Tokens> result = new ArrayList<>();
		for (Tokens token : values())
			if (token.isFixStringType)
				result.add(token);
		return result;
	}
	
	/**
	 * Removes special characters in a string and represents them as "_".
	 * 
	 * @param name		string to check
	 * @return			string with "_" for special characters
	 */
	public static String removeSpecialChars(String name) {
		
		// A null name yields an empty string instead of an exception.
		if (name == null)
			return "";
		// Trimming first means outer whitespace is dropped rather than replaced, while inner
		// spaces are kept because a space is not in SPECIAL_CHARS; e.g. " a.b c " gives "a_b c".
		name = name.trim();
		
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray())
			if (SPECIAL_CHARS.indexOf(c) < 0)
				sb.append(c);
			else
				sb.append('_');
		// The result has exactly one character per character of the trimmed input.
		return sb.toString();
	}
	
	// -------------------------------------------------------------------------

	private final String text;
	/**
	 * Null for UNDEFINED and EOF.
	 */
	private final OperationPriorities priority;
	private final boolean isOperand;
	/**
	 * Read only by getStringTypes; this enum offers no getter for it.
	 */
	private final boolean isFixStringType;
	private final boolean isOperator;
	/**
	 * Set only for the comparison operators and AND, OR, PLUS, MINUS, MULT and DIV; null for all
	 * others.
	 */
	private final II18nMsg desc;

	//---------------------------------------------------------------------
	//                            Constructor
	//---------------------------------------------------------------------	
	/**
	 * Initializes with properties.
	 * 
	 * @param text					text to search
	 * @param priority				priority of operation
	 * @param isOperand				true if it is a operand
	 * @param isFixString			true if it is fix String type
	 * @param isOperator			true if it is an operator
	 * @param desc					description of function, operation, ...
	 */
	Tokens(String text, OperationPriorities priority, boolean isOperand, boolean isFixString, boolean isOperator, II18nMsg desc) {
		this.text = text;
		this.priority = priority;
		this.isOperand = isOperand;
		this.isFixStringType = isFixString;
		this.isOperator = isOperator;
		this.desc = desc;
	}
	
	//---------------------------------------------------------------------
	//                    Implementation of ITokens
	//---------------------------------------------------------------------	
	@Override
	public IOperand createOperand(String name) {
		// Default for every constant without its own body.
		return null;
	}

	@Override
	public String getText() {
		return text;
	}
	
	@Override
	public OperationPriorities getPriority() {
		return priority;
	}

	@Override
	public boolean isOperand() {
		return isOperand;
	}
	
	@Override
	public boolean isOperator() {
		return isOperator;
	}
	
	@Override
	public II18nMsg getDesc() {
		return desc;
	}
}
