/*
 * Maps each rule-language function token to the class that evaluates it. Every constant carries
 * its token text, a flag for whether it takes parameters and its FunctionGroups entry, and
 * overrides createFunction to build a new evaluation object that receives the constant itself. A
 * parser can first test a piece of text with isFunction, which expects the token followed by an
 * opening parenthesis. It can then resolve the bare token with getToken and call createFunction on
 * the result. Both lookups match exactly and case-sensitively, scanning the constants in
 * declaration order, and getDescription and getPartitionText derive the display form and the parse
 * form from the same name field.
 */
package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.functions.AllElementsFunction;
import de.evbenia.model.evaluation.entities.functions.AscendingFunction;
import de.evbenia.model.evaluation.entities.functions.AverageFunction;
import de.evbenia.model.evaluation.entities.functions.CPathFunction;
import de.evbenia.model.evaluation.entities.functions.CheckParentsFunction;
import de.evbenia.model.evaluation.entities.functions.ColorFunction;
import de.evbenia.model.evaluation.entities.functions.ConditionFunction;
import de.evbenia.model.evaluation.entities.functions.CubeFunction;
import de.evbenia.model.evaluation.entities.functions.DateFunction;
import de.evbenia.model.evaluation.entities.functions.DayFunction;
import de.evbenia.model.evaluation.entities.functions.DescendingFunction;
import de.evbenia.model.evaluation.entities.functions.DivisibleFunction;
import de.evbenia.model.evaluation.entities.functions.EmptyFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.functions.FirstFunction;
import de.evbenia.model.evaluation.entities.functions.FormatFunction;
import de.evbenia.model.evaluation.entities.functions.GetMultipleFunction;
import de.evbenia.model.evaluation.entities.functions.GetParentChainFunction;
import de.evbenia.model.evaluation.entities.functions.GetSiblingsFunction;
import de.evbenia.model.evaluation.entities.functions.GroupedByFunction;
import de.evbenia.model.evaluation.entities.functions.HasChildrenFunction;
import de.evbenia.model.evaluation.entities.functions.HasFunction;
import de.evbenia.model.evaluation.entities.functions.IdFunction;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.functions.InputFunction;
import de.evbenia.model.evaluation.entities.functions.LastChangedFunction;
import de.evbenia.model.evaluation.entities.functions.LastFunction;
import de.evbenia.model.evaluation.entities.functions.LevelFunction;
import de.evbenia.model.evaluation.entities.functions.LineAboveFunction;
import de.evbenia.model.evaluation.entities.functions.LineElementFunction;
import de.evbenia.model.evaluation.entities.functions.LineLevelBelowFunction;
import de.evbenia.model.evaluation.entities.functions.MapFunction;
import de.evbenia.model.evaluation.entities.functions.MarkSuccessFunction;
import de.evbenia.model.evaluation.entities.functions.MaxFunction;
import de.evbenia.model.evaluation.entities.functions.MembersFunction;
import de.evbenia.model.evaluation.entities.functions.MinFunction;
import de.evbenia.model.evaluation.entities.functions.ModFunction;
import de.evbenia.model.evaluation.entities.functions.MonthFunction;
import de.evbenia.model.evaluation.entities.functions.NextIndexFunction;
import de.evbenia.model.evaluation.entities.functions.NotFunction;
import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.functions.RandomFunction;
import de.evbenia.model.evaluation.entities.functions.RoundFunction;
import de.evbenia.model.evaluation.entities.functions.ShowChildrenFunction;
import de.evbenia.model.evaluation.entities.functions.SingleFunction;
import de.evbenia.model.evaluation.entities.functions.SizeFunction;
import de.evbenia.model.evaluation.entities.functions.SortFunction;
import de.evbenia.model.evaluation.entities.functions.SqrtFunction;
import de.evbenia.model.evaluation.entities.functions.SquareFunction;
import de.evbenia.model.evaluation.entities.functions.StandardDeviationFunction;
import de.evbenia.model.evaluation.entities.functions.SubStringFunction;
import de.evbenia.model.evaluation.entities.functions.SumFunction;
import de.evbenia.model.evaluation.entities.functions.TextColorFunction;
import de.evbenia.model.evaluation.entities.functions.ThisFunction;
import de.evbenia.model.evaluation.entities.functions.ToBooleanFunction;
import de.evbenia.model.evaluation.entities.functions.ToDateFunction;
import de.evbenia.model.evaluation.entities.functions.ToMonthFunction;
import de.evbenia.model.evaluation.entities.functions.ToNumberFunction;
import de.evbenia.model.evaluation.entities.functions.ToStringFunction;
import de.evbenia.model.evaluation.entities.functions.ToYearFunction;
import de.evbenia.model.evaluation.entities.functions.TodayFunction;
import de.evbenia.model.evaluation.entities.functions.VarianceFunction;
import de.evbenia.model.evaluation.entities.functions.WeekFunction;
import de.evbenia.model.evaluation.entities.functions.YearFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * Enumeration of special token "functions".<br>
 * This enum meets the rules of a singleton.
 *
 */
public enum Functions {
    /* list functions */
    ASCENDING("ascending", true, FunctionGroups.LIST) {
        // Each constant overrides createFunction in its own body. The base method returns null, so
        // a constant declared without such a body would give null from createFunction instead of a
        // function object.
        @Override
        public IOperand createFunction() {
            // Passing this hands the new function its own constant, so the object can read back
            // name, hasParameters and group. Each call builds a fresh instance with new, so
            // callers never share function state through the enum constant.
            return new AscendingFunction(this);
        }
    },
    DESCENDING("descending", true, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new DescendingFunction(this);
        }
    },
    SORT("sort", true, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new SortFunction(this);
        }
    },
    EMPTY("empty", true, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new EmptyFunction(this);
        }
    },
    HAS("has", true, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new HasFunction(this);
        }
    },
    /**
     * FIRST, LAST and SIZE are flagged as taking no parameters, unlike the other list functions.
     * The flag is only stored here; what it changes is up to the code that reads hasParameters.
     */
    FIRST("first", false, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new FirstFunction(this);
        }
    },
    LAST("last", false, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new LastFunction(this);
        }
    },
    SIZE("size", false, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new SizeFunction(this);
        }
    },
    SINGLE("single", true, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new SingleFunction(this);
        }
    },
    /**
     * Token texts are matched exactly, so the mixed-case form getMultiple must be written that way
     * in a rule; getToken("getmultiple") returns null.
     */
    GETMULTIPLE("getMultiple", true, FunctionGroups.LIST) {
        @Override
        public IOperand createFunction() {
            return new GetMultipleFunction(this);
        }
    },

    /* tree functions */
    HASCHILDREN("hasChildren", false, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new HasChildrenFunction(this);
        }
    },
    GETSIBLINGS("getSiblings", false, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new GetSiblingsFunction(this);
        }
    },
    GETPARENTCHAIN("getParentChain", false, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new GetParentChainFunction(this);
        }
    },
    /**
     * Among the tree functions, only CHECKPARENTS and LINELEVELBELOW are flagged as taking
     * parameters.
     */
    CHECKPARENTS("checkParents", true, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new CheckParentsFunction(this);
        }
    },
    LEVEL("level", false, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new LevelFunction(this);
        }
    },
    LINEABOVE("lineAbove", false, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new LineAboveFunction(this);
        }
    },
    LINELEVELBELOW("lineLevelBelow", true, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new LineLevelBelowFunction(this);
        }
    },
    SHOWCHILDREN("showChildren", false, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new ShowChildrenFunction(this);
        }
    },
    MARKSUCCESS("markSuccess", false, FunctionGroups.TREE) {
        @Override
        public IOperand createFunction() {
            return new MarkSuccessFunction(this);
        }
    },

    /* element functions */
    ID("id", false, FunctionGroups.ELEMENT) {
        @Override
        public IOperand createFunction() {
            return new IdFunction(this);
        }
    },
    /**
     * PK builds the same IdFunction class as ID but passes PK as its constant, so the two tokens
     * share one implementation and differ only in the constant the object receives.
     */
    PK("pk", false, FunctionGroups.ELEMENT) {
        @Override
        public IOperand createFunction() {
            return new IdFunction(this);
        }
    },
    NEXTINDEX("nextIndex", false, FunctionGroups.ELEMENT) {
        @Override
        public IOperand createFunction() {
            return new NextIndexFunction(this);
        }
    },
    /**
     * Among the element functions, only THIS, LINEELEMENT and ALL_ELEMENTS are flagged as taking
     * parameters.
     */
    THIS("this", true, FunctionGroups.ELEMENT) {
        @Override
        public IOperand createFunction() {
            return new ThisFunction(this);
        }
    },
    LINEELEMENT("lineElement", true, FunctionGroups.ELEMENT) {
        @Override
        public IOperand createFunction() {
            return new LineElementFunction(this);
        }
    },
    LASTCHANGED("lastChanged", false, FunctionGroups.ELEMENT) {
        @Override
        public IOperand createFunction() {
            return new LastChangedFunction(this);
        }
    },
    /**
     * The constant identifier ALL_ELEMENTS differs from its token allElements. Lookups compare the
     * name field and never the enum's own name(), so rules must use allElements.
     */
    ALL_ELEMENTS("allElements", true, FunctionGroups.ELEMENT) {
        @Override
        public IOperand createFunction() {
            return new AllElementsFunction(this);
        }
    },

    /* pivot table functions */
    GROUPEDBY("groupedBy", true, FunctionGroups.PIVOT) {
        // Both pivot functions, GROUPEDBY and MEMBERS, are flagged as taking parameters.
        @Override
        public IOperand createFunction() {
            return new GroupedByFunction(this);
        }
    },
    MEMBERS("members", true, FunctionGroups.PIVOT) {
        @Override
        public IOperand createFunction() {
            return new MembersFunction(this);
        }
    },

    /* math functions */
    MIN("min", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new MinFunction(this);
        }
    },
    MAX("max", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new MaxFunction(this);
        }
    },
    AVERAGE("average", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new AverageFunction(this);
        }
    },
    SUM("sum", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new SumFunction(this);
        }
    },
    SQUARE("square", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new SquareFunction(this);
        }
    },
    CUBE("cube", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new CubeFunction(this);
        }
    },
    SQRT("sqrt", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new SqrtFunction(this);
        }
    },
    MOD("mod", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new ModFunction(this);
        }
    },
    DIVISIBLE("divisible", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new DivisibleFunction(this);
        }
    },
    ROUND("round", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new RoundFunction(this);
        }
    },
    /**
     * RANDOM is the only math function flagged as taking no parameters.
     */
    RANDOM("random", false, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new RandomFunction(this);
        }
    },
    STANDARDDEVIATION("standardDeviation", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new StandardDeviationFunction(this);
        }
    },
    VARIANCE("variance", true, FunctionGroups.MATH) {
        @Override
        public IOperand createFunction() {
            return new VarianceFunction(this);
        }
    },

    /* date functions */
    TODAY("today", false, FunctionGroups.DATE) {
        // TODAY is the only function in the DATE group flagged as taking no parameters.
        @Override
        public IOperand createFunction() {
            return new TodayFunction(this);
        }
    },
    DAY("day", true, FunctionGroups.DATE) {
        @Override
        public IOperand createFunction() {
            return new DayFunction(this);
        }
    },
    MONTH("month", true, FunctionGroups.DATE) {
        @Override
        public IOperand createFunction() {
            return new MonthFunction(this);
        }
    },
    YEAR("year", true, FunctionGroups.DATE) {
        @Override
        public IOperand createFunction() {
            return new YearFunction(this);
        }
    },
    WEEK("week", true, FunctionGroups.DATE) {
        @Override
        public IOperand createFunction() {
            return new WeekFunction(this);
        }
    },
    TOMONTH("toMonth", true, FunctionGroups.DATE) {
        @Override
        public IOperand createFunction() {
            return new ToMonthFunction(this);
        }
    },
    TOYEAR("toYear", true, FunctionGroups.DATE) {
        @Override
        public IOperand createFunction() {
            return new ToYearFunction(this);
        }
    },

    /* type conversions */
    NOT("not", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new NotFunction(this);
        }
    },
    TOBOOLEAN("toBoolean", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new ToBooleanFunction(this);
        }
    },
    TONUMBER("toNumber", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new ToNumberFunction(this);
        }
    },
    /**
     * The date token sits in the CONV group rather than DATE, so grouping by FunctionGroups places
     * it with the type conversions.
     */
    DATE("date", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new DateFunction(this);
        }
    },
    TODATE("toDate", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new ToDateFunction(this);
        }
    },
    FORMAT("format", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new FormatFunction(this);
        }
    },
    PATTERN("pattern", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new PatternFunction(this);
        }
    },
    /**
     * The token is all lower case, substring, although the built class is SubStringFunction; only
     * the token text counts for lookup.
     */
    SUBSTRING("substring", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new SubStringFunction(this);
        }
    },
    /**
     * The token toString is matched like any other name. The enum does not override Java's
     * toString, so TOSTRING.toString() still gives the constant identifier TOSTRING, not the
     * token.
     */
    TOSTRING("toString", true, FunctionGroups.CONV) {
        @Override
        public IOperand createFunction() {
            return new ToStringFunction(this);
        }
    },

    /* other functions */
    COLOR("color", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new ColorFunction(this);
        }
    },
    TEXTCOLOR("textColor", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new TextColorFunction(this);
        }
    },
    CONDITION("condition", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new ConditionFunction(this);
        }
    },
    FILTER("filter", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new FilterFunction(this);
        }
    },
    INPUT("input", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new InputFunction(this);
        }
    },
    /**
     * The token if is a Java keyword but here only a string value, so matching it needs no special
     * handling.
     */
    IF("if", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new IfFunction(this);
        }
    },
    MAP("map", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new MapFunction(this);
        }
    },
    /**
     * CPATH is the last constant, so its token cPath is the last one checked by getToken and
     * isFunction, which walk values() in declaration order.
     */
    CPATH("cPath", true, FunctionGroups.OTHER) {
        @Override
        public IOperand createFunction() {
            return new CPathFunction(this);
        }
    };

    /** The name of the token */
    public final String name;

    /** Indicates if the "function" has parameters. */
    public boolean hasParameters;

    /** Group this function belongs to. */
    public FunctionGroups group;

    /**
     * Create a new token.
     *
     * @param name
     *            the token's name
     * @param hasParameters
     *            indicates if the function has parameters
     * @param group
     *            group this function belongs to
     */
    Functions(final String name, final boolean hasParameters, final FunctionGroups group) {
        // The constructor runs once per constant when the enum class is initialised. name is
        // final, while hasParameters and group are plain public fields that start with the values
        // declared on each constant.
        this.name = name;
        this.hasParameters = hasParameters;
        this.group = group;
    }

    /**
     * Gets the information about available token "functions" by its name.<br>
     * See enumeration.
     *
     * @param name
     *            the token's name
     * @return the specific function-token's information
     */
    public static Functions getToken(final String name) {
        // A null name skips the scan and falls through to return null, so getToken does not throw
        // for null input.
        if (name != null) {
            for (final Functions token : Functions.values()) { // values() is a built-in "method"
                // The comparison is exact and case-sensitive against the bare token:
                // getToken("sum") returns SUM, while "sum(", "Sum" and " sum" all give null.
                // Because all tokens are distinct, at most one constant can match.
                if (name.equals(token.name)) {
                    return token;
                }
            }
        }
        // Null signals both a null argument and a name that matches no constant; the two cases
        // can't be told apart from the result.
        return null;
    }

    /**
     * Check if this is an operation token.
     *
     * @param name
     *            the token name
     * @return true if it is a token else false
     */
    public static boolean isFunction(final String name) {
        // Unlike getToken, there is no null guard here. name.equals is called on the argument, so
        // a null name throws NullPointerException on the first constant.
        for (final Functions token : Functions.values()) { // values() is a built-in "method"
            // The comparison is against the partition text, which is the token plus an opening
            // parenthesis. isFunction("sum(") is true, but isFunction("sum") is false, so the
            // caller must pass the text including the parenthesis, the reverse of what getToken
            // expects.
            if (name.equals(token.getPartitionText())) {
                return true;
            }
        }
        // Reached only when no constant's partition text matches, which includes an empty string
        // and any text without the trailing parenthesis.
        return false;
    }

    /**
     * @return the token's <b>name()</b> representation
     */
    public String getDescription() {
        // For SUM this gives sum(), the token followed by an empty argument list, whether or not
        // the function is flagged as taking parameters.
        return this.name + "()";
    }

    /**
     * @return the token's "reduced" <b>name(</b> representation
     */
    public String getPartitionText() {
        // For SUM this gives sum(, the exact string isFunction compares against. Leaving out the
        // closing parenthesis lets it match the start of a call whose arguments follow.
        return this.name + "(";
    }

    /**
     * Generate the function from its <code>Functions.createFunction()</code> method.
     *
     * @return the function instance
     */
    public IOperand createFunction() {
        // Every constant declared above overrides this method, so null comes back only for a
        // constant declared without its own body.
        return null;
    }
}
