/*
 * Holds the text of one navigation rule, parses it with a Parser built from the current validation
 * context and base type, and publishes the result as observable state. That state covers the
 * parsed rule, error and non-empty flags, the resulting type, the last non-base type, an optional
 * rule chain tree and a formatter chosen from the resulting type. Setting the text, the base type
 * or the context leads into refresh(). refresh() parses the pending text again, fills placeholders
 * into missing operands, parameters and filters, and moves a listener onto the variables the rule
 * uses. Edits are measured against an initial text, and applyEdit() passes old and new text to the
 * registered IChangeListeners.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.bindings.ManagedObjectProperty;
import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operations.AbstractVectorOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;

public class NavRuleManager {

  /**
   * String keys naming partition kinds; none of them is read by the code of this class itself.
   */
  public static final String TYPE = "type-partition";
  public static final String RELATION = "relation-partition";
  public static final String PROPERTY = "property-partition";
  public static final String VARIABLE = "variable-partition";
  public static final String TEXT = "text-partition";
  public static final String NUMBER = "number-partition";
  public static final String DECIMAL = "DECIMAL";
  public static final String FUNCTION = "function-partition";

  public final ObjectProperty<ValidationContext> ctx =
      new SimpleObjectProperty<ValidationContext>() {

        // Only a non-null context causes a parse; setting null keeps the last parse result and
        // flags as they are.
        @Override
        protected void invalidated() {
          if (get() != null) {
            refresh();
          }
        }
      };

  /**
   * Receivers of applyEdit(old, new); being a set, a listener added twice is notified once.
   */
  private Set<IChangeListener> listeners = new HashSet<>();
  /**
   * Baseline for isTextChanged() and applyEdit(); kept non-null because both null-returning paths
   * replace null by an empty string first.
   */
  private String initialText = "";

  /**
   * The constructor adds a listener here that calls refresh() on every change, so assigning
   * another base type parses the rule again.
   */
  public final ManagedObjectProperty<TypeDefinition> baseTd =
      new ManagedObjectProperty<TypeDefinition>() {
    // Renaming the current base type fires a change on baseTd, which triggers refresh() through
    // the listener added in the constructor. A correct path is parsed again from its current
    // names, as the text may still name a relation renamed earlier in the same meta model save.
    InvalidationListener listener = v -> {
      // getCorrectPath() yields null when the last parse failed; then the pending text is left as
      // it was typed.
      IOperand path = rule.getCorrectPath();
      if (path != null) {
        newText = path.toString();
      }
      // Fires even though the base type instance is unchanged, so the refresh() listener parses
      // newText again under the new type name.
      fireValueChangedEvent();
    };

        @Override
        public void set(TypeDefinition td) {
          TypeDefinition old = get();
          // Same instance: no name listener is moved and no change event is fired.
          if (old == td) {
            return;
          }
          // The name listener is moved from the old type to the new one before the value changes,
          // so only the current base type's renames reach this manager.
          if (old != null) {
            old.name.removeListener(listener);
          }
          if (td != null) {
            td.name.addListener(listener);
          }

          super.set(td);
        }
      };
  /**
   * Written only by refresh(); null whenever the text is blank, there is no context, nothing was
   * analyzed or the parse has errors.
   */
  private final ReadOnlyObjectWrapper<TypeDefinition> resultingType = new ReadOnlyObjectWrapper<>();
  private final ReadOnlyObjectWrapper<TypeDefinition> lastNonBaseType =
      new ReadOnlyObjectWrapper<>();
  /**
   * error mirrors ParsedRule.hasErrors(); notEmpty is true only for an analyzed rule without
   * errors.
   */
  private ReadOnlyBooleanWrapper error = new ReadOnlyBooleanWrapper();
  private ReadOnlyBooleanWrapper notEmpty = new ReadOnlyBooleanWrapper();

  /**
   * Created lazily by getRuleChainProperty(); while it is null, refresh() publishes no chain and
   * the text setter stores the text unindented.
   */
  private ObjectProperty<RuleChain> rootChainProperty;

  /**
   * Replaced as a whole by refresh() and setAnalyzed(), so callers holding an earlier ParsedRule
   * keep seeing the old result.
   */
  private transient ParsedRule rule = new ParsedRule(null);

  public static int count = 0;

  /**
   * With a context, setting ctx parses at once and registers the manager. Without one, a one-shot
   * listener registers the manager on the first non-null context and then removes itself.
   */
  public NavRuleManager(ValidationContext ctx) {
    super();
    count++;
    baseTd.addListener(v -> refresh());
    if (ctx != null) {
      this.ctx.set(ctx);
      ctx.registerRuleMgr(this);
    } else {
      this.ctx.addListener(new ChangeListener<ValidationContext>() {

        @Override
        public void changed(ObservableValue<? extends ValidationContext> observable,
            ValidationContext old, ValidationContext ctx) {
          if (ctx != null) {
            observable.removeListener(this);
            ctx.registerRuleMgr(NavRuleManager.this);
          }
        }
      });
    }
  }

  public ValidationContext getContext() {
    return ctx.get();
  }


  /**
   * A new Parser for each call, so every parse uses the context and base type current at that
   * moment.
   */
  protected Parser getParser() {
    return new Parser(getContext(), getBaseType());
  }


  /**
   * The first call parses once so the new property holds the chain for the current text right
   * away.
   */
  public ObjectProperty<RuleChain> getRuleChainProperty() {
    if (rootChainProperty == null) {
      rootChainProperty = new SimpleObjectProperty<>();
      refresh();
    }
    return rootChainProperty;
  }

  /**
   * Returns the indented form when the text parses without error, otherwise the text unchanged.
   */
  public String getTextForSave() {
    return adjust(getText());
  }

  /**
   * Uses the string form of the parsed path when the rule has no errors, otherwise the raw text;
   * each StringUtil.CRLF match becomes a backslash followed by n, and outer blanks are trimmed.
   */
  public String getOneLineText() {
    String txt = "";
    ParsedRule rule = getParsedRule();
    if (rule.hasErrors() || rule.path == null) {
      txt = getText();
    } else {
      txt = rule.path.toString();
    }
    return txt.replaceAll(StringUtil.CRLF, "\\\\n").trim();
  }

  /**
   * The baseline takes the text as passed, with null replaced by an empty string, not the indented
   * form the text property may store.
   */
  public void setInitialText(String text) {
    if (text == null) {
      text = "";
    }
    setText(text);
    initialText = text;
  }

  /**
   * Sets the text and at once commits it as the new baseline, notifying listeners if it differs
   * from the old one.
   */
  public void applyText(String text) {
    setText(text);
    applyEdit();
  }

  public void applyEdit() {
    String txt = getText();
    if (txt == null) {
      txt = "";
    }
    // Listeners are notified only on a real change; the baseline is updated first, and a copy of
    // the set is iterated so a listener may add or remove listeners while being notified.
    if (!initialText.equals(txt)) {
      String old = initialText;
      initialText = txt;
      for (IChangeListener l : new ArrayList<>(listeners)) {
        l.applyEdit(old, txt);
      }
    }
  }

  /**
   * @return whether the text differs from the last initial or applied text
   */
  public boolean isTextChanged() {
    String txt = getText();
    return !initialText.equals(txt != null ? txt : "");
  }

  public void addListener(IChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(IChangeListener listener) {
    listeners.remove(listener);
  }

  /**
   * Parses with a fresh parser and changes no state of this manager; only an analyzed, error-free
   * chain is reformatted.
   */
  public String adjust(String text) {
    RuleChain chain = getParser().scanAndParse(text);
    if (chain.operation != null && chain.operation.getAnalyzed() != null && !chain.hasErrors()) {
      return chain.toIndentedString();
    }
    return text;
  }

  /**
   * Produces a new operand by parsing the given path's string form without checks, against this
   * manager's context and base type.
   */
  public IOperand getCopy(IOperand path) {
    return getParser().parseUnchecked(path.toString());
  }

  /**
   * Inserting special texts (e.g., two brackets or quotation marks) may lead to additional inserts
   * adding the required closing part automatically in the correct position.
   * 
   * @param text rule text before adding input
   * @param pos position in the rule text where input should be added
   * @param input initially planned insert input
   * @return adapted insert input
   */
  public String insert(String text, int pos, String input) {
    // Example: text "f" at pos 1 with input "(" becomes "()" and the text becomes "f()"; the
    // caller gets the adapted input to place the caret.
    input = adaptSpecialInserts(text, pos, input);
    setText(text.substring(0, pos) +input +text.substring(pos));
    return input;
  }

  /**
   * Adapts single-character inserts only. Quotes: text ab at offset 2 is not inside a string, so
   * the input becomes two quotes. In "ab cd" at offset 3 the quote count before the offset is 1
   * (inside text) and a closing quote follows, so the input becomes quote, plus, quote, splitting
   * the literal into two concatenated ones.
   */
  private String adaptSpecialInserts(String text, int offset, String input) {
    if ((input.length() == 1)) {
      if ("\"".equals(input)) {
        String txt = text.substring(0, offset);
        int count = 0;
        int pos = txt.indexOf("\"");
        while (pos >= 0) {
          count++;
          pos = txt.indexOf("\"", pos + 1);
        }
        // An odd number of quotes before the offset means the caret is inside a string literal.
        boolean inText = (count % 2) != 0;
        // The search starts after the offset, so a quote directly at the caret is handled by the
        // next branch, not counted as a closing one.
        boolean closingExists = text.indexOf("\"", offset +1) > 0;
        // A quote right at the caret: inside a string it is stepped over (empty insert); outside,
        // an empty literal joined by plus is put in front of it.
        if (offset < text.length() && text.charAt(offset) == '"') {
          if (inText) {
            input = "";
          } else {
            input = "\"\"+";
          }
        } else if (!inText) {
          input = "\"\"";
        } else if (inText && closingExists && text.charAt(offset -1) != '\\')  {
          input = "\"+\"";
        }
      } else if (")".equals(input) && offset < text.length() && text.charAt(offset) == ')') {
        input = "";
      } else if ("]".equals(input) && offset < text.length() && text.charAt(offset) == ']') {
        input = "";
      } else if (text.length() == offset || text.charAt(offset) == ' ') {
        if ("(".equals(input)) {
          input = "()";
        } else if ("[".equals(input)) {
          input = "[]";
        }
      }
    }
    return input;
  }

  /**
   * mmChangeTrigger fires from takeOverActivatedIndentString(); varChangeTrigger passes on changes
   * of any variable the current rule uses.
   */
  public final ChangeTrigger<Void> mmChangeTrigger = new ChangeTrigger<>();
  public final ChangeTrigger<VariableDefinition> varChangeTrigger = new ChangeTrigger<>();

  /**
   * validating guards isValid() against re-entry while the path validates itself; testedValid
   * caches a positive result until the next refresh().
   */
  private boolean validating;
  private boolean testedValid;


  /**
   * Replaces text and baseline with the string form of the correct path; returns true and fires
   * mmChangeTrigger only when the text property ends up different.
   */
  public boolean takeOverActivatedIndentString() {
    String old = getText();
    IOperand path = rule.getCorrectPath();
    if (path != null) {
      setInitialText(path.toString());
    }
    boolean notify = !old.equals(getText());
    if (notify) {
      mmChangeTrigger.changed();
    }
    return notify;
  }

  /////////////////////////////////////////// TypeDefinition Properties/////////////////////////////////////////////////

  /**
   * The resulting type of the path maintained by this manager.
   */
  public ObservableObjectValue<TypeDefinition> getResultingTdProp() {
    return resultingType.getReadOnlyProperty();
  }

  /**
   * The resulting type of the path maintained by this manager.
   */
  public TypeDefinition getResultingType() {
    return resultingType.get();
  }

  /**
   * Type of the last relevant segment of the path, unless it is a base type; in that case the type
   * the segment is based on. Empty paths yield the base type of this manager.
   */
  public ObservableObjectValue<TypeDefinition> lastNonBaseTDProperty() {
    return lastNonBaseType.getReadOnlyProperty();
  }

  /**
   * Empty or null paths fall back to the base type of this manager.
   */
  private void setLastNonBaseType(IOperand path) {
    if (path == null) {
      lastNonBaseType.set(getBaseType());
    } else {
      IOperand last = path.getLastRelevantSegment();
      if (last == null) {
        lastNonBaseType.set(getBaseType());
      } else {
        TypeDefinition td = last.getSegmentType();
        // A non-base segment type is used as is; for a base-type segment the operand's base type
        // is taken, and if that is null its base element type.
        TypeDefinition lastTd = td != null && !td.isBaseType() ? td : last.getBaseType();
        if (lastTd == null && last != null) {
          lastTd = last.getBaseElementType();
        }
        lastNonBaseType.set(lastTd);
      }
    }
  }

  public TypeDefinition getBaseType() {
    return baseTd.get();
  }

  public void setBaseType(TypeDefinition td) {
    this.baseTd.set(td);
  }

  /**
   * Sets a new base type discovered from a given type name. This triggers the change of the
   * resulting type, if the new base type is different to the current one.
   * 
   * @param typeName new suggested base type name
   * @param doRefresh if set to false, the type change does not effect the rule
   * @return true if a type could be discovered or the name is blank, otherwise false
   */
  public boolean setBaseType(String typeName, boolean doRefresh) {
    // With doRefresh false the refresh caused by the type change is skipped once. Returns false
    // only for a non-blank name with no user type; an unknown name still sets the base type to
    // null.
    ValidationContext context = getContext();
    assert context != null : "The type can not be discovered from the metamodel until "
        + "a ValidationContext is set.";
    TypeDefinition td = context.getMmm().getUserType(typeName);
    if (td != getBaseType()) {
      // The flag is consumed by the next refresh(), which resets it to true and returns without
      // parsing.
      this.doRefresh = doRefresh;
      setBaseType(td);
    }
    if (td == null && !typeName.isBlank()) {
      return false;
    }
    return true;
  }

  /////////////////////////////////////////// Result analysis/////////////////////////////////////////////////

  public BooleanExpression error() {
    return error.getReadOnlyProperty();
  }

  public boolean hasError() {
    return error().get();
  }

  public BooleanExpression notEmpty() {
    return notEmpty.getReadOnlyProperty();
  }

  public boolean isEmpty() {
    return !notEmpty().get();
  }

  public ParsedRule getParsedRule() {
    return rule;
  }

  /**
   * The correct path of the currently parsed rule.
   */
  public IOperand getCorrectPath() {
    return rule.getCorrectPath();
  }

  /**
   * Calculated from {@link #getCorrectPath()}.
   */
  public boolean isValid() {
    // A re-entrant call during path.isValid() answers true; a positive result stays cached, while
    // a negative one is computed again on every call.
    if (validating || testedValid) {
      return true;
    }
    IOperand path = getCorrectPath();
    if (path == null) {
      return false;
    }
    validating = true;
    if (path.isValid()) {
      testedValid = true;
    }
    validating = false;
    return testedValid;
  }

  public void updateRuleFromTree() {
    String txt = getTextFromTree();
    setText(txt);
  }

  /**
   * Joins the partition texts of the current chain in order; empty when the tree property or its
   * chain is missing.
   */
  private String getTextFromTree() {
    if (rootChainProperty != null) {
      RuleChain ruleChain = rootChainProperty.get();
      StringBuilder sb = new StringBuilder();
      if (ruleChain != null) {
        for (RulePartition p : ruleChain.getPartitionChain()) {
          sb.append(p.text);
        }
      return sb.toString();
      }
    }
    return "";
  }

  /////////////////////////////////////////// Rule Text/////////////////////////////////////////////////

  public void setAnalyzed(IOperand analyzed) {
    // Replaces only the parsed rule; text, flags, resulting type and the tree stay as they are
    // until the next refresh().
    rule = new ParsedRule(analyzed, null);
  }

  /////////////////////////////////////////// Formatting/////////////////////////////////////////////////

  private String pattern = "";
  private IEvalResultFormatter formatter;
  private ObjectBinding<IEvalResultFormatter> formatterProp;

  public BooleanExpression enablement;
  public boolean no0Values;

  /**
   * The active formatter's pattern wins; the stored pattern is used only when no formatter exists.
   */
  public String getFormat() {
    IEvalResultFormatter f = getFormatter();
    return f != null ? f.getPattern() : pattern;
  }

  /**
   * Setting the format string sets the active formatter.
   */
  public void setFormat(String format) {
    // With no pattern set, the comparison is against the resulting property's default format.
    // Example: pattern empty and default "0.00": setFormat("0.00") changes nothing and keeps the
    // formatter.
    String old = pattern;
    if (old.isBlank()) {
      PropertyDefinition pd = rule.getResultingPropDef();
      old = pd != null ? pd.defltFormat : "";
    }
    if (!Objects.equals(old, format)) {
      pattern = format;
      formatterProperty().invalidate();
    }
  }

  public final ChangeTrigger<Void> formatChanged = new ChangeTrigger<>();

  /**
   * The property formatter the binding currently depends on, kept so it can be unbound when the
   * resulting property changes.
   */
  private ObjectExpression<IEvalResultFormatter> lastPdFormatter;

  /**
   * Returns the formatter of the current rule (considering default formatters of the augmented
   * path).
   */
  public synchronized IEvalResultFormatter getFormatter() {
    return formatterProperty().get();
  }

  /**
   * Created lazily; recomputed when text, base type, resulting type or the bound property
   * formatter changes. Integer and decimal types get number formatters, dates a date formatter and
   * other types a string formatter; a resulting property with values yields no formatter.
   */
  public ObjectBinding<IEvalResultFormatter> formatterProperty() {
    if (formatterProp == null) {
      formatterProp = new ObjectBinding<IEvalResultFormatter>(() -> {
        synchronized (NavRuleManager.this) {
          IEvalResultFormatter newFormatter = null;
          TypeDefinition td = getResultingType();
          PropertyDefinition pd = rule.getResultingPropDef();
          // A property with a value list leaves the formatter null, so getFormat() falls back to
          // the stored pattern.
          if (pd == null || !pd.hasValues()) {
            if (td == BaseTypeFactory.getIntegerType()) {
              newFormatter = new NumberFormatter(pattern, true, enablement);
            } else if (td == BaseTypeFactory.getDecimalType()) {
              newFormatter = new NumberFormatter(pattern, false, enablement);
            } else if (td == BaseTypeFactory.getDateType()) {
              newFormatter = new DateFormatter(pattern, enablement);
            } else {
              newFormatter = new ToStringFormatter(null, enablement);
              newFormatter.setPattern(pattern);
            }
          }
          if (newFormatter instanceof NumberFormatter) {
            ((NumberFormatter) newFormatter).setNo0Values(no0Values);
          }
          // The property's formatter becomes the parent, so a formatter can draw on the defaults
          // of the resulting property.
          if (pd != null && newFormatter != null) {
            newFormatter.setParent(pd.formatterProperty());
          }

          formatter = newFormatter;
        }
        if (formatter != null) {
          formatter.addListener(getFormatChangedListener());
        }
        // formatChanged fires on every recomputation, whether or not the formatter type changed.
        formatChanged.changed();
        return formatter;
      }, text, baseTd, resultingType);
    }
    return formatterProp;
  }

  /**
   * Moves the binding's dependency from the previous property formatter to the current one, so a
   * changed property format invalidates this binding.
   */
  private void bindFormatter(PropertyDefinition pd) {
    if (lastPdFormatter != null) {
      formatterProperty().unbind(lastPdFormatter);
    }
    if (pd != null) {
      formatterProperty().bind(lastPdFormatter = pd.formatterProperty());
    }
  }

  private InvalidationListener formatChangedListener;

  private InvalidationListener getFormatChangedListener() {
    if (formatChangedListener == null) {
      formatChangedListener = v -> formatChanged.changed();
    }
    return formatChangedListener;
  }

  /**
   * Sets the given formatter and returns the previously active one.
   */
  public IEvalResultFormatter resetFormatter(IEvalResultFormatter formatter) {
    // Invalidating makes the next get() recompute, and that computation assigns the formatter
    // field again from the resulting type and property.
    IEvalResultFormatter old = this.formatter;
    this.formatter = formatter;
    formatterProperty().invalidate();
    return old;
  }

  /**
   * Updates the formatter for a given state of this RuleManager.
   * 
   * @return true, if the formatter changed.
   */
  public boolean updateFormatter() {
    boolean changed = false;
    // Drops the formatter only when FormatterFactory rejects it for the current correct path; a
    // null formatter is left alone.
    if (formatter != null && !FormatterFactory.isValidFormatter(formatter, getCorrectPath())) {
      formatter.removeListener(getFormatChangedListener());
      formatter = null;
      changed = true;
    }
    if (changed) {
      formatterProperty().invalidate();
      // The listener ignores its argument; this fires formatChanged directly, in addition to the
      // invalidation.
      getFormatChangedListener().invalidated(null);
    }
    return changed;
  }

  ///////////////////////////////////////////// Text & Refresh of internal references /////////////////////////////////////////////////

  private boolean doRefresh = true;
  /**
   * Passed to the context as the initializing variable only while the parser runs.
   */
  public VariableDefinition variable;
  /**
   * Variables whose change triggers currently hold varListener; replaced by the new set after each
   * parse.
   */
  private Set<VariableDefinition> registeredVars = new HashSet<>();
  /**
   * Forwards the data of a variable change to varChangeTrigger.
   */
  private ChangeTrigger.Listener<VariableDefinition> varListener =
      trigger -> varChangeTrigger.changed(trigger.getData());

  /**
   * The text about to be parsed; set before the property value changes, so refresh() sees the new
   * text first.
   */
  private String newText = "";

  public final StringProperty text = new SimpleStringProperty("") {

    // The order matters: parse the new text first, then store the indented form of an error-free
    // chain instead of the raw input.
    @Override
    public void set(String newValue) {
      NavRuleManager.this.newText = newValue;
      NavRuleManager.this.refresh();
      if (NavRuleManager.this.rootChainProperty != null) {
        RuleChain chain = NavRuleManager.this.rootChainProperty.get();
        if (chain != null && chain.operation != null && chain.operation.getAnalyzed() != null
            && !chain.hasErrors()) {
          newValue = chain.toIndentedString();
        }
      }
      super.set(newValue);
    }

  };

  public String getText() {
    return text.get();
  }

  public void setText(String text) {
    if (text == null) {
      text = "";
    }
    this.text.set(text);
  }

  /**
   * The engine of the rule manager that parses its text.
   */
  public void refresh() {
    // A skip requested through setBaseType(name, false) applies to exactly one call.
    if (!doRefresh) {
      doRefresh = true;
      return;
    }
    // Any parse may change validity, so the cached positive result is dropped.
    testedValid = false;
    String text = newText != null ? newText : getText();
    // Blank text or no context clears all results and detaches the variable listener from every
    // registered variable.
    if (text.isBlank() || getContext() == null) {
      rule = new ParsedRule(null);
      error.set(false);
      notEmpty.set(false);
      resultingType.set(null);
      setLastNonBaseType(null);

      for (VariableDefinition var : registeredVars) {
        var.changeTrigger.removeListener(varListener);
      }
      registeredVars.clear();

      if (rootChainProperty != null) {
        rootChainProperty.set(null);
      }
      return;
    }
    ValidationContext ctx = getContext();
    // The variable is visible to the parser only during this call and is reset right after.
    ctx.initializingVariable = variable;
    RuleChain chain = getParser().scanAndParse(text);
    ctx.initializingVariable = null;

    // Placeholders go into the chain before it is published, so the tree shows the missing
    // operands and parameters.
    adaptParamPlaceholders(chain);
    IOperand analyzed = chain.operation != null ? chain.operation.getAnalyzed() : null;
    rule = new ParsedRule(analyzed, chain.getError());
    boolean hasErrors = rule.hasErrors();
    error.set(hasErrors);
    // A rule with errors counts as empty, and then no resulting type is published.
    notEmpty.set(!(analyzed == null || hasErrors));
    resultingType.set(notEmpty.get() ? analyzed.getResultingType() : null);
    bindFormatter(rule.getResultingPropDef());

    setLastNonBaseType(analyzed);

    // Variables still used are removed from the old set and keep their listener; new ones get a
    // weak listener. Example: old {a, b}, new {b, c}: c is added, a loses the listener, and the
    // set becomes {b, c}.
    Set<VariableDefinition> vars = RuleAnalyser.findVariables(analyzed);
    for (VariableDefinition var : vars) {
      if (!registeredVars.remove(var)) {
        var.changeTrigger.addWeakListener(varListener);
      }
    }
    for (Iterator<VariableDefinition> it = registeredVars.iterator(); it.hasNext();) {
      it.next().changeTrigger.removeListener(varListener);
      it.remove();
    }
    registeredVars = vars;

    // The chain is published last, after flags, types and listeners are current.
    if (rootChainProperty != null) {
      rootChainProperty.set(chain);
    }
  }

  private void adaptParamPlaceholders(RuleChain chain) {
    if (chain == null) {
      return;
    }
    adaptParamPlaceholders(chain.operation);
  }

  private void adaptParamPlaceholders(RuleOperation container) {
    if (container == null || container.entries == null) {
      return;
    }
    // An equation always ends up with entry 0 for the left operand and entry 1 for the right one.
    // A missing side gets an EQUATION placeholder typed by the other side's resulting type. An
    // unanalyzed entry is replaced; otherwise the placeholder is inserted.
    if (container.priority == OperationPriorities.EQUATION) {
      // The operator before the left operand is kept for its placeholder; the right one defaults
      // to a new EQUALS operator.
      EquationOperation operation = (EquationOperation) container.getAnalyzed();
      IOperand left = null;
      IOperand right = null;
      RuleOperator outerOperator = null;
      RuleOperator operator = createRuleOperator(Tokens.EQUALS);
      if (operation != null) {
        left = !operation.operands.isEmpty() ? operation.operands.get(0) : null;
        if (!operation.operators.isEmpty()) {
          outerOperator = operation.operators.get(0);
        }
        right = operation.operands.size() > 1 ? operation.operands.get(1) : null;
        if (operation.operators.size() > 1) {
          operator = operation.operators.get(1);
        }
      }
      // Entry 0 is the left side; a missing one is filled with a placeholder typed by the right
      // operand's resulting type.
      IRuleElement element = !container.entries.isEmpty() ? container.entries.get(0) : null;
      if (left == null || element == null) {
        Placeholder marker = new Placeholder(null, Placeholder.EQUATION);
        TypeDefinition td = right != null ? right.getResultingType() : null;
        marker.typeTester = ParamDefinition.getDef(td);
        marker.operator = outerOperator;
        marker.setContainer(container);
        if (element != null && element.getAnalyzed() == null) {
          container.entries.set(0, marker);
        } else {
          container.entries.add(0, marker);
        }
      }
      adaptEntryPlaceholders(element);
      // Entry 1 is read after the left side was adjusted, so an inserted left placeholder shifts
      // the entries it sees.
      element = container.entries.size() > 1 ? container.entries.get(1) : null;
      if (right == null || element == null) {
        Placeholder marker = new Placeholder(null, Placeholder.EQUATION);
        TypeDefinition td = left != null ? left.getResultingType() : null;
        marker.typeTester = ParamDefinition.getDef(td);
        marker.operator = operator;
        marker.setContainer(container);
        if (element != null && element.getAnalyzed() == null) {
          container.entries.set(1, marker);
        } else {
          container.entries.add(1, marker);
        }
      }
      adaptEntryPlaceholders(element);

    } else if (OperationPriorities.allOperations.contains(container.priority)) {

      // Each null operand gets an OPERATION placeholder carrying the operator at the same position.
      // index counts both real operands and placeholders, so it tracks the position in entries.
      AbstractVectorOperation operation = (AbstractVectorOperation) container.getAnalyzed();
      // All placeholders of the operation share the operation's resulting type as type tester.
      TypeDefinition td = operation.getResultingType();
      int index = 0;
      // Example: operands [a, null] with entries [a]: a moves index to 1, then a placeholder with
      // operator 1 is added at index 1.
      for (int i = 0; i < operation.operands.size(); i++) {
        IOperand op = operation.operands.get(i);
        // The entry is looked up by operand position i, while index counts the positions already
        // filled.
        IRuleElement element = i < container.entries.size() ? container.entries.get(i) : null;
        if (op != null) {
          index++;
        } else {
          Placeholder marker = new Placeholder(null, Placeholder.OPERATION);
          marker.typeTester = ParamDefinition.getDef(td);
          marker.operator = operation.operators.get(i);
          marker.setContainer(container);
          if (element != null && element.getAnalyzed() == null) {
            container.entries.set(index++, marker);
          } else {
            container.entries.add(index++, marker);
          }
        }
        adaptEntryPlaceholders(element);
      }
    } else {
      // Other containers only pass into their entries; existing placeholders are left untouched.
      for (IRuleElement entry : container.entries) {
        if (!(entry instanceof Placeholder)) {
          adaptEntryPlaceholders(entry);
        }
      }
    }
  }

  /**
   * Operations recurse as operations; other entries are treated as rule elements with brackets,
   * filter and next segment.
   */
  private void adaptEntryPlaceholders(IRuleElement entry) {
    if (entry instanceof RuleOperation) {
      adaptParamPlaceholders((RuleOperation) entry);
    } else {
      RuleElement element = (RuleElement) entry;
      if (element.getAnalyzed() instanceof Function) {
        OperationPriorities prio = element.inBrackets.operation != null
            ? element.inBrackets.operation.priority : null;
        // Bracket content that is an operation ranked above PARAMETER is adapted as an operation,
        // not as a parameter list.
        if (prio != null && prio.greater(OperationPriorities.PARAMETER)) {
          adaptParamPlaceholders(element.inBrackets.operation);
        } else {
          List<IRuleElement> parameters =
              element.inBrackets.operation != null ? element.inBrackets.operation.entries : null;
          Function fkt = (Function) element.getAnalyzed();
          IOperand parent = fkt.getParent();
          int index = 0;
          List<ParamDefinition> mandatories = fkt.getMandatoryParameters();
          int phIndex = 0;
          List<ParamDefinition> optionals = fkt.getOptionalParameter();
          int optIndex = 0;
          boolean ignoreFirst = false;
          // If the parent segment satisfies the first mandatory parameter, matching starts at the
          // second one and ignoreFirst is set.
          if (mandatories != null && !mandatories.isEmpty()) {
            ParamDefinition ph = mandatories.get(0);
            if (parent != null && ph.considerParent
                && ph.checkRequiredType(parent.getSegmentType())) {
              phIndex++;
              ignoreFirst = true;
            }
          }
          if (parameters != null) {
            for (; index < parameters.size(); index++) {
              IRuleElement param = parameters.get(index);
              // Only empty entries become placeholders: mandatory definitions are used first, then
              // optional ones.
              if (param instanceof RuleElement && ((RuleElement) param).getType() == Tokens.EMPTY) {
                if (phIndex < mandatories.size()) {
                  ParamDefinition ph = mandatories.get(phIndex);
                  Placeholder marker =
                      adaptParamPlaceholder(element, (RuleElement) param, index, ph, false);
                  parameters.set(index, marker);
                } else if (optIndex < optionals.size()) {
                  ParamDefinition ph = optionals.get(optIndex);
                  Placeholder marker =
                      adaptParamPlaceholder(element, (RuleElement) param, index, ph, true);
                  parameters.set(index, marker);
                  // Functions with repeatable optionals reuse the same optional definition;
                  // otherwise the next one is taken.
                  if (!fkt.canHaveMultipleOptionalParams()) {
                    optIndex++;
                  } else if (index == 0 && ignoreFirst && parameters.size() > 1) {
                    parameters.remove(1);
                  }
                }
              }
              // phIndex advances for each entry, filled or empty. Example: mandatories [A, B],
              // entries [x, empty]: x moves phIndex to 1, the empty entry gets a B placeholder,
              // and nothing is appended afterwards.
              phIndex++;
            }
          }
          if (mandatories != null) {
            // A single bracket item with several mandatory parameters is rebuilt as a PARAMETER
            // list holding that item first.
            boolean needTransfer = mandatories.size() > 1
                && element.inBrackets.operation != null
                && element.inBrackets.operation.priority == OperationPriorities.SINGLE_ITEM;
            if (parameters == null || needTransfer) {
              element.inBrackets.operation = new RuleOperation(OperationPriorities.PARAMETER);
              element.inBrackets.operation.setContainer(element.getContainer());
              element.inBrackets.operation.proposalBaseTd = element.getAnalyzed().getBaseType();
              if (needTransfer && parameters != null && !parameters.isEmpty()) {
                element.inBrackets.operation.add(parameters.get(0));
              }
              parameters = element.inBrackets.operation.entries;
            }
            // Mandatory parameters still unmatched are appended; index keeps counting, so each one
            // after position 0 gets a comma operator.
            for (; phIndex < mandatories.size(); phIndex++) {
              ParamDefinition ph = mandatories.get(phIndex);
              parameters.add(adaptParamPlaceholder(element, null, index++, ph, false));
            }
          }
        }
      } else if (element.inBrackets != null) {
        adaptParamPlaceholders(element.inBrackets.operation);
      }
      if (element.inFilter != null) {
        // An empty filter gets a single-item operation holding one Boolean FILTER placeholder,
        // proposed against the element's segment type or the manager's base type.
        if (element.inFilter.operation == null) {
          RuleChain filter = element.inFilter;
          // Marks the filter chain as created here, not parsed from the text.
          filter.isNew = true;
          filter.operation = new RuleOperation(OperationPriorities.SINGLE_ITEM);
          filter.operation.setContainer(element.getContainer());
          IOperand analyzed = element.getAnalyzed();
          filter.operation.proposalBaseTd =
              analyzed != null ? analyzed.getSegmentType() : getBaseType();

          Placeholder marker = new Placeholder(element, Placeholder.FILTER);
          marker.typeTester = ParamDefinition.Boolean;
          marker.setContainer(filter.operation);
          filter.operation.entries.add(marker);
        } else {
          adaptParamPlaceholders(element.inFilter.operation);
        }
      }
      // The next path segment is adapted the same way as the rest of the chain.
      if (element.nextSegment != null) {
        adaptParamPlaceholders(element.nextSegment.operation);
      }
    }
  }

  /**
   * An existing placeholder is reused when purpose and type tester match and its operator fits the
   * position: none at index 0 and a comma after it.
   */
  private Placeholder adaptParamPlaceholder(RuleElement element, RuleElement old, int index,
      ParamDefinition ph, boolean optional) {
    int purpose = optional ? Placeholder.OPTIONAL_PARAMETER : Placeholder.PARAMETER;
    if (old instanceof Placeholder) {
      Placeholder existing = (Placeholder) old;
      if (existing.purpose == purpose && existing.typeTester == ph
          && ((index == 0 && existing.operator == null)
              || (index > 0 && existing.operator != null
                  && existing.operator.token == Tokens.COMMA))) {

        return existing;
      }
    }
    Placeholder marker = new Placeholder(element, purpose);
    marker.typeTester = ph;
    // Parameter placeholders belong to the element's bracket operation, regardless of the
    // container of the replaced entry.
    marker.setContainer(element.inBrackets.operation);
    if (index > 0) {
      marker.operator = createRuleOperator(Tokens.COMMA);
    }
    return marker;
  }

  /**
   * Builds an operator with a matching partition carrying the token's own text.
   */
  public static RuleOperator createRuleOperator(Tokens token) {
    return new RuleOperator(token, createRulePartition(token));
  }

  public static RulePartition createRulePartition(Tokens token) {
    // The partition gets the token's text, no further data and 0 as its last argument.
    return new RulePartition(token, token.getText(), null, 0);
  }
}
