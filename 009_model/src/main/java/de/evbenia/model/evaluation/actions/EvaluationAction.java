package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.IActionHandler;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.util.Date;
import java.util.List;

/**
 * Baseclass for evaluation actions.
 * Provides methods to create a rule parser and evaluate rules.
 *
 */
public abstract class EvaluationAction implements IActionHandler {

    /**
     * The parser to evaluate the rule
     */
    private Parser parser;

    /**
     * The rule to be evaluated.
     */
    private String rule = "";

    /**
     * The parsed rule.
     */
    private ParsedRule parsed;

    /**
     * Own reference on environment
     */
    protected Environment env;

    /**
     * As usually cached.
     */
    private VariablesManager vMgr;
    
    /**
     * Helper field holding the actual context for evaluation
     */
    private EvaluationContext ctx;

    /**
     * Reference to the {@link ElementEditingManager} used for 
     * change evaluation.
     */
    private ElementEditingManager editor;

    /**
     * To be overwritten by subtypes.
     */
    public String getActionDescription() {
        return "";
    }

    /**
     * To be called by subclasses to set up the environment, the global
     * context and the element editor.
     */
    protected void initialize() {

        // A subclass may set env before calling this. Otherwise the default environment is used.
        if (env == null) {
            this.env = StartUpManager.getDefault().getEnv();
        }
        this.vMgr = (VariablesManager) this.env.getComponent("VariablesManager");
        this.ctx = this.vMgr.globalContext;
        
        // Binds the parser to the global validation context.
        setContext(this.ctx.validationCtx);
        this.editor = (ElementEditingManager) this.env.getComponent(
                "ElementEditor");
    }

    /**
     * Sets a new rule to be parsed and evaluated and immediately sets the basetype.
     * @param baseType the base type for parsing the next rule(s)
     * @param rule the rule to evaluate last.
     */
    public void setRule(TypeDefinition baseType, String rule) {
        // If no parser exists yet, this creates one with a null context, and getPath() will not
        // parse until setContext() is called.
        getParser().baseTd = baseType;
        this.parsed = null;
        setRule(rule);
    }

    /**
     * Updates the rule for this action. A null rule is stored as empty string.
     * @param rule to be set
     */
    public void setRule(String rule) {
        // this.rule is never null, so equals is safe. A null argument differs from it, clears the
        // cached parse, and is then stored as "".
        if (!this.rule.equals(rule)) {
            this.rule = rule;
            this.parsed = null;
        }
        if (rule == null) {
             this.rule = "";
        }
    }

    /**
     * Sets the context for the parser. If the given context is different 
     * from the parsers ctx then the parser will be updated. 
     * If the parser is null it will be initialized.
     * @param ctx to be set
     */
    protected void setContext(ValidationContext ctx) {
        // A different context invalidates the cached parse. The same context keeps it.
        if (this.parser == null) {
            this.parser = new Parser(ctx);
        } else if (this.parser.ctx != ctx) {
            this.parser.setCtx(ctx);
            this.parsed = null;
        }
    }

    /**
     * Returns the parser. Initialize a parser if there is none.
     * @return the current set parser
     */
    private Parser getParser() {
        if (this.parser == null) {
            this.parser = new Parser(null);
        }

        return this.parser;
    }

    /**
     * Returns the parsed rule to the current rule and behavior.
     * @return the operand for the current rule
     * @throws EvaluationException if the rule could not be parsed without errors
     */
    public IOperand getPath() throws EvaluationException {
        // Parses lazily and at most once per rule or context. Without a parser or a context,
        // nothing is parsed and the exception below follows.
        if (this.parsed == null) {
            if (this.parser != null && this.parser.ctx != null) {
                // Serializes parsing on the shared parser instance.
                synchronized (this.parser) {
                    this.parsed = this.parser.parseAndTest(this.rule);
                }
            }
        }
        
        if (this.parsed != null && !this.parsed.hasErrors()) {
            return this.parsed.getCorrectPath();
        }
        // Reached when there is no context, the parse failed, or the rule has errors.
        throw new EvaluationException(EvaluationMessage.WrongPath);
    }

    /**
     * Easy access to rule expression intended for the action's description.
     * @return Path as String or the rule expression if the path cannot be evaluated.
     */
    protected String getRuleText() {
        // Errors are swallowed so a description can always be built.
        IOperand path = null;
        try {
            path = getPath();
        } catch (EvaluationException e) {
        }
        return path != null ? path.toString() : this.rule + " (but has errors!)";
    }


    /**
     * Convert the given segment to an EvaluationResultSegment. If the
     * parameter is already a EvaluationResultSegment it will be cast.
     * @param parent the element to convert
     * @return the segment or null if it is not possible
     */
    protected EvaluationResultSegment getEvaluationResult(IElement parent) {
        // A TypedElement gets a new wrapper on each call. Any other element kind yields null.
        return parent instanceof EvaluationResultSegment
                ? (EvaluationResultSegment) parent
                : parent instanceof TypedElement
                    ? new EvaluationResultSegment((TypedElement) parent)
                    : null;
    }
    
    /**
     * Convert the given IElement to a TypedElement or null if it is not possible.
     * @param element the element to convert
     * @return the typed element or null
     */
    protected TypedElement getTypedElement(IElement element) {
        return element instanceof EvaluationResultSegment
                ? ((EvaluationResultSegment) element).getTypedElement()
                : element instanceof TypedElement
                    ? (TypedElement) element : null;
    }

    /**
     * Evaluate the rule related to the given element.
     * @param base The element with the type the rule is related to.
     * @param path the rule to evaluate
     * @return the resulting elements
     * @throws EvaluationException
     */
    protected List<IElement> evaluateList(EvaluationResultSegment base, String path)
        throws EvaluationException {
        return evaluateList(base, getOperand(base, path));
    }

    /**
     * Evaluate the rule searching for a single element.
     * @param base The element with the type the rule is related to.
     * @param path the rule to evaluate
     * @return The first element in the result or null.
     * @throws EvaluationException
     */
    protected EvaluationResultSegment evaluateElement(EvaluationResultSegment base, String path)
        throws EvaluationException {
        final List<IElement> list = evaluateList(base, path);
        return !list.isEmpty() ? (EvaluationResultSegment) list.get(0) : null;
    }
    
    /**
     * Evaluate the given rule operand with the base path.
     * @param base the base element
     * @param op the operand to evaluate
     * @return the resulting elements
     */
    protected List<IElement> evaluateList(EvaluationResultSegment base, IOperand op)
        throws EvaluationException {
        // A segment's line context takes precedence over the global context. The global context is
        // only set by initialize().
        return Evaluator.evaluateElement(base, op, base != null && base.lineContext != null ? base.lineContext : this.ctx);
    }

     /**
     * Parse the given rule with the type of the given element as base type.
     * @param base
     * @param path
     * @return the parsed rule
     */
    protected ParsedRule getRule(EvaluationResultSegment base, String path) {
        final TypeDefinition td = base != null ? base.getType() : null;
        return getRule(td, path);
    }

    /**
     * Parse the given rule with the given type as base type.
     * @param td
     * @param path
     * @return the parsed rule
     */
    protected ParsedRule getRule(TypeDefinition td, String path) {
        // Overwrites the parser's base type, which also applies to later parses of this action's
        // own rule. The parser must already exist.
        this.parser.baseTd = td;
        return this.parser.parseAndTest(path);
    }

    /**
     * Parse the given rule with the type of the given element as base type.
     * @param base
     * @param path
     * @return the operand of the parsed rule
     */
    protected IOperand getOperand(EvaluationResultSegment base, String path) {
        final ParsedRule rule = getRule(base, path);
        return rule.getCorrectPath();
    }

    /**
     * Evaluate the given path with the base element.
     * @param base
     * @param path
     * @return the string value of the first element or an empty string
     * @throws EvaluationException
     */
    protected String evaluateString(EvaluationResultSegment base, String path) throws EvaluationException {
        List<IElement> list = evaluateList(base, path);
        // Only the first result counts; an empty result gives "".
        return !list.isEmpty() ? list.get(0).getStringValue() : "";
    }

    /**
     * Evaluate the given rule searching for an integer element. <br>
     * An empty result will be always 0.
     * @param base Context element
     * @param path
     * @return The number of the first element or 0.
     * @throws EvaluationException
     */
    protected int evaluateInteger(EvaluationResultSegment base, String path) throws EvaluationException {
        List<IElement> list = evaluateList(base, path);
        // The first result's number is truncated to int; for example 2.9 gives 2.
        return !list.isEmpty() ? list.get(0).getNumberValue().intValue() : 0;
    }

    /**
     * Evaluate the given rule searching for a boolean element. <br>
     * An empty result will be false.
     * @param base Context element
     * @param path
     * @return The boolean value of the first element or false.
     * @throws EvaluationException
     */
    protected boolean evaluateBoolean(EvaluationResultSegment base, String path)
        throws EvaluationException {
        List<IElement> list = evaluateList(base, path);
        return !list.isEmpty() ? list.get(0).getBooleanValue() : false;
    }

    /**
     * Evaluate the given rule searching for a date element. <br>
     * An empty result will be 0.
     * @param base Context element
     * @param path
     * @return The time of the first element's date or 0.
     * @throws EvaluationException
     */
    protected long evaluateDate(EvaluationResultSegment base, String path) throws EvaluationException {
        List<IElement> list = evaluateList(base, path);
        // The first result's value must be a Date, or a ClassCastException is thrown.
        return !list.isEmpty() ? ((Date) list.get(0).getValue()).getTime() : 0;
    }

    /**
     * Set an element value using the element editor mechanic.
     * @param element
     * @param rule
     * @param value
     * @return If the value could be set
     * @throws EvaluationException
     */
    protected boolean setElementValue(EvaluationResultSegment element, IOperand rule, Object value)
        throws EvaluationException {
        // editor is only set by initialize(), so subclasses must call it before using this method.
        return this.editor.setElementValue(element, rule, value, this.ctx);
    }

    /**
     * Creates a new element using the element editor mechanic.
     * @param parent
     * @param path
     * @return The new element or null if it is not required.
     * @throws EvaluationException
     */
    protected EvaluationResultSegment newElement(EvaluationResultSegment parent, String path)
        throws EvaluationException {
        IOperand rule = getOperand(parent, path);
        // The path is parsed with the parent's type as the base type.
        return this.editor.newElement(parent, rule, null, null, this.ctx);
    }
}
