/*
 * Holds one imported cell of a line for one column and keeps three values apart: the imported
 * element converted to the property type of the column's mapping for the line's type mapping, the
 * current value the user edits through the text property, and the original value read from
 * existing data through the cascade wrapper. Text set on the text property goes through the same
 * conversion as imported values and is accepted only when that conversion yields an element, after
 * which the status is refreshed. The status object is created lazily and can be frozen into a
 * plain id. The comparison methods decide whether a cell differs from imported or original data,
 * comparing formatted texts for base types.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class CellWrapper {
  
  /**
   * Longer texts are cut to 60 characters and "..." is appended, so a shown text has at most 63
   * characters.
   */
  private static final int MAX_TXT_LENGTH = 60;
  
  public final LineWrapper line;
  public final ColumnMapping cm;
  /**
   * When set, getOriginal returns this cell's imported value instead of evaluating existing data,
   * and that result is not cached.
   */
  public CellWrapper related;
  /**
   * Wrapper of the value this cell maps to; when it wraps a base-type value, its parent is the
   * wrapper of the owning element (see getElementWrapper).
   */
  private ImportElementWrapper cascade;
  
  private EvaluationContext ctx;
  
  public CellWrapper(LineWrapper line, ColumnMapping cm, IElement imported, EvaluationContext ctx) {
    this.line = line;
    this.cm = cm;
    this.ctx = ctx;
    // importedProp receives the converted value, which is null when the mapping can't convert it;
    // asImported keeps the raw element so updateCurrent can convert it again later; bypass sets
    // the text without running the conversion.
    current = adaptElement(imported); importedProp.set(current);
    asImported = imported;
    textProp.bypass(getImportedString());
  }
  
  /**
   * The binding's value is the cell itself, so invalidate only notifies listeners that something
   * in the cell changed.
   */
  public final ObjectBinding<CellWrapper> observable = new ObjectBinding<>(() -> this);
  
  public void invalidate() {
    observable.invalidate();
  }
  
  private IElement current;
  
  public IElement getCurrentConverted() {
    return current;
  }
  
  public boolean isNotImportedValue() {
    return !equals(current, importedProp.get());
  }
  
  /**
   * Converts the raw imported element again, for example after the mapping changed, and overwrites
   * any value the user had entered.
   */
  public void updateCurrent() {
    if (asImported != null) {
      current = adaptElement(asImported); importedProp.set(current);
      textProp.bypass(getImportedString());
    }
  }
  
  public ImportElementWrapper getCascade() {
    return cascade;
  }
  
  public void setCascade(ImportElementWrapper cascade) {
    this.cascade = cascade;
    if (cascade != null) {
      ImportElementWrapper w = (cascade != null && cascade.isBaseType()) ? cascade.parent : cascade;
      // The listener is registered on the element wrapper, so toggling "don't relate" refreshes
      // this cell's status, but only once a status exists.
      w.dontRelateProperty.addListener(o -> { if (status != null) { status.updateStatus(); } });
    }
  }
  
  /**
   * set converts the text and updates the status; bypass stores display text directly without
   * conversion or status update.
   */
  class BypassStringProperty extends SimpleStringProperty {
    public void bypass(String text) {
      super.set(text);
    }
    
    @Override
    public void set(String value) {
      // The trimmed text is converted like an imported value; if the conversion returns null the
      // edit is dropped, so both current and the shown text stay unchanged.
      IElement element = adaptElement(new StringElement(value.trim()));
      if (element != null) {
        current = element;
        super.set(value);
        updateStatus();
      }
    }
    
    @Override
    public String get() {
      // Cells of deleted lines always show the formatted original value, whatever text was stored.
      return (line.deleted || line.wasDeleted) ? getFormattedOriginal() : super.get();
    }
  }
  
  public BypassStringProperty textProp = new BypassStringProperty();
  
  public String getText() {
    return textProp.get();
  }
  
  public void setText(String text) {
    textProp.set(text);
  }
  
  private ObjectProperty<IElement> importedProp = new SimpleObjectProperty<>();
  private IElement asImported;
  
  private IElement original;
  
  private CellStatus status;
  public String statusId;
  
  public String getImportedString() {
    IElement imported = getImported();
    // Falls back to the raw string when conversion failed, and to an empty string when nothing was
    // imported.
    String txt = (imported != null) ? getFormatter().format(imported) :
                 ((asImported != null) ? asImported.getStringValue() : "");
    if (txt.length() > MAX_TXT_LENGTH)
      txt = "" + txt.substring(0, MAX_TXT_LENGTH) + "...";
    return txt;
  }
  
  public IElement getImported() {
    IElement imported = importedProp.get();
    return (imported != null) ? imported : asImported;
  }
  
  /**
   * Convert the element, if necessary. The operand (from property mapping) defines the expected type.
   * If a string is given for a base type, it is parsed with the formatter of the mapping. For other
   * types the string value is evaluated as a path. If no conversion is necessary (type is correct
   * already) the given element is returned. Without a usable mapping null is returned.
   */
  private IElement adaptElement(IElement element) {
    PropertyMapping pm = cm.getPropertyMapping(line.getTM());
    // Without a mapping, without a path, or for a to-many path no single converted element exists,
    // so the caller gets null.
    if (pm == null || pm.getPath() == null || pm.getPath().isToManyRelationPath()) {
      return null;
    }
    
    IElement converted = null;
    IOperand path = pm.getPath();
    TypeDefinition ptd = path.getResultingType();
    TypeDefinition etd = element.getType();
    
    // Same type definition: the given instance is returned unconverted.
    if (ptd==etd) return element;
    
    if (ptd.isBaseType()) {
      try {
        if (etd == BaseTypeFactory.getStringType()) {
          IEvalResultFormatter formatter = pm.getRuleManager().getFormatter(); // parse imported text
          String text = element.getStringValue();
          // Without a formatter the raw text is handed to adaptValue, which then does the parsing
          // and type check.
          Object parsed = (formatter!=null) ? formatter.parse(text) : text;
          PropertyDefinition pd = path.getResultingPropDef();
          if (pd != null) {
            converted = (IElement) pd.adaptValue(parsed); // type check and parse existing formatted value (and type check now) 
            // A non-empty text that adapts to the date type's default value is treated as a failed
            // parse, so only an empty text can yield the default date.
            if (ptd == BaseTypeFactory.getDateType() && !element.getStringValue().isEmpty() &&
                ((IElement) ptd.getDefaultValue()).equals(converted)) {
              converted = null;
            }
          } else {
            converted = (IElement) path.getResultingType().adaptValue(parsed);
          }
        } else {
          converted = (IElement) ptd.adaptValue(element);
        }
      } catch (Exception e) {
        e.printStackTrace();;
      }      
    } else {
      // For non-base types the text is evaluated as a path to an existing object.
      converted = getTypedElement(element.getStringValue());
    }
    // Date elements get the mapping's formatter property, so their display follows the mapping's
    // format.
    if (converted instanceof DateElement)
      ((DateElement) converted).formatter = pm.getRuleManager().formatterProperty();
    return converted;
  }
  
  /**
   * Convert the text to an object by evaluating it as a path.
   * @param txt imported text
   * @return the first result or null if the text can't be evaluated
   */
  private IElement getTypedElement(String txt) {
    // Round brackets become square ones before parsing, e.g. "a(1)" is parsed as "a[1]".
    txt = txt.replace('(', '[').replace(')', ']');
    try {
      IOperand path = new Parser(ctx.validationCtx).parseAndTest(txt).getCorrectPath();
      // An empty result makes get(0) throw, which the catch turns into null, just like a parse
      // failure.
      return ((EvaluationResultSegment) Evaluator.evaluateElement(null, path, ctx).get(0)).getElement();
    } catch (Exception e) {
      return null;
    }
    
  }
  
  public void resetToImportedValue() {
    // The converted imported value may be null when the import couldn't be converted.
    current = importedProp.get();
    textProp.bypass(getImportedString());
    updateStatus();
  }
  
  public String getFormattedOriginal() {
    return format(getOriginal());
  }
  
  private String format(IElement element) {
    String txt = getFormatter().format(element);
    if (txt.length() > MAX_TXT_LENGTH)
      txt = "" + txt.substring(0, MAX_TXT_LENGTH) + "..."; 
    return txt;    
  }

  public IElement getOriginal() {
    // Once computed, the original is cached; only the related shortcut below is evaluated on every
    // call.
    if (original != null) return original;
    
    if (related != null) return related.getImported();
    
    // For a line whose base isn't connected, the element held by the cascade wrapper serves as
    // original.
    if (line.base.isNotConnected() && cascade != null && cascade.getElement() != null)
      return original = cascade.getElement();
    
    List<IElement> origs = null;
    if (cascade != null && cascade.isBaseType()) {
      try {
        ImportElementWrapper wrapper = getElementWrapper();
        // For a relation with merge criteria, the mapping path is evaluated from the line's base
        // segment; otherwise the cascade operand is evaluated from the owning element's segment.
        if (isRelation() && hasMergeCriteria()) {
          PropertyMapping pm = getPropertyMapping();
          IOperand path = (pm != null) ? pm.getPath() : null;
          origs = (path != null) ? Evaluator.evaluateElement(line.base.segment, path, ctx) : Collections.emptyList();
        } else if (wrapper != null && wrapper.hasElement()){
          origs = Evaluator.evaluateElement(wrapper.segment, cascade.segment.operand, ctx);
        }
      } catch (EvaluationException e) {
        ;
      }
    }
    return original = getJoinedElement(origs, getFormatter());
  }

  /**
   * Join the elements to one text. A single element is returned unchanged.
   * @param elements
   * @param formatter
   */
  public static IElement getJoinedElement(List<? extends IElement> elements, IEvalResultFormatter formatter) {
    // No elements gives an empty string element, one gives that element itself, and several (e.g.
    // two names) are joined into one formatted string element.
    if (elements == null || elements.isEmpty()) {
      return new StringElement("");
    } if (elements.size()==1) {
      return elements.get(0);
    } else {
      return new StringElement(FormatterFactory.formatText(elements, formatter));
      
    }
  }

  public void resetToOriginalValue() {
    current = getOriginal();
    textProp.bypass(format(current));
    updateStatus();
  }
  
  public Object getStatusId() {
    // A frozen id from fixStatus takes precedence over the live state property.
    if (statusId != null) return statusId;
    else return getStatus().stateProp;
  }
  
  /**
   * Without a status, a temporary one computes the state, which is stored in statusId; status is
   * then reset so later updateStatus calls do nothing.
   */
  public void fixStatus() {
    if (status==null) {
      status = new CellStatus(this, ctx);
      updateStatus();
      statusId = status.stateProp.get();
      status = null;
    }
    else
      statusId = status.stateProp.get();
  }
  
  /**
   * Created on first access and updated once so its state is current right away.
   */
  public CellStatus getStatus() {
    if (status==null) {
      status = new CellStatus(this, ctx);
      updateStatus();
    }
    return status;
  }
  
  public void unconnectStatus() {
    status = null;
  }

  public void updateStatus() {
    if (status != null)
      status.updateStatus();
  }
  
  
  /***********************
   *   generic methods   *
   ***********************/
  
  
  public boolean isNotOriginalValue() {
    // For a relation with a direct merge criterion the imported value is compared with the
    // original, and only when the owning wrapper differs from existing data; an empty original on
    // a line without element never counts as changed.
    ImportElementWrapper wrapper = getElementWrapper();
    if (isRelation() && hasDirectMergeCriteria()) {
      IElement original = getOriginal();
      if ("".equals(original.getStringValue()) && !line.hasElement()) return false;
      if (wrapper != null && wrapper.isDifferent(ctx)) {
        if (!equals(original, getImported()))
          return true;
      }
      return false;
    } else {
      PropertyMapping pm = getPropertyMapping();
      // Otherwise show-only mappings and wrappers without element never count as changed, and the
      // converted current value is compared with the original.
      if ((wrapper != null && !wrapper.hasElement()) || (pm != null && pm.onlyShow)) return false;
      IElement original = getOriginal();
      return !equals(original, getCurrentConverted());
    }
  }

  public PropertyMapping getPropertyMapping() {
    return cm.getPropertyMapping(line.getTM());
  }

  public boolean hasMergeCriteria() {
    PropertyMapping pm = getPropertyMapping();
    if (pm != null && !pm.mergeCriteria.isEmpty()) return true;
    return false;
  }
  
  public boolean hasDirectMergeCriteria() {
    ImportElementWrapper wrapper = getElementWrapper();
    PropertyMapping pm = getPropertyMapping();
    if (wrapper != null && pm != null && 
        wrapper.mergeCriterion != null && wrapper.mergeCriterion.propertyMappings.contains(pm)) return true;
    return false;
  }

  public ImportElementWrapper getElementWrapper() {
    // For a base-type cascade, the wrapper of the element owning that value; otherwise the cascade
    // itself.
    return (cascade != null && cascade.isBaseType()) ? cascade.parent : cascade;
  }
  
  public void commitChanges() {
    // Notifies listeners only when the cascade's element binding has been invalidated.
    if (cascade != null && !cascade.elementBinding.isValid())
      observable.invalidate();
  }
  
  public boolean isRelation() {
    // A cell counts as a relation when its cascade hangs below a wrapper other than the line's
    // base wrapper.
    if ((cascade != null && cascade.parent != line.base)) return true;
    return false;
  }
  
  public boolean isShowOnly() {
    PropertyMapping pm = getPropertyMapping();
    // Without a mapping the cell also counts as show-only.
    if (pm != null && !pm.onlyShow) return false;
    return true;
  }
  
  
  /********************
   *   test methods   *
   ********************/
  
  
  public boolean isTextChanged(EvaluationContext ctx) {
    if ((cascade != null && !equals(getOriginal(), getCurrentConverted()))) return true;
    return false;
  }
  
  public boolean isTextChangedForNew() {
    // Compares with the cell of the same column on line.orig.
    if (cascade != null && !equals(line.orig.getCell(cm).getCurrentConverted(), getCurrentConverted())) return true;
    return false;
  }
  
  public boolean hasNoOrOtherRelation(EvaluationContext ctx) {
    if (isRelation()) {
      ImportElementWrapper w = getElementWrapper();
      // True for a relation whose owning wrapper has no element while existing data are present.
      if (w != null && !w.hasElement() && w.isDifferent(ctx)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Compare the available elements. For base types the formatted texts are compared,
   * otherwise the elements themselves.
   * @param original original or existing element
   * @param current current element
   */
  private boolean equals(IElement original, IElement current) {
    Object cValue = (current != null) ? current.getValue() : null;
    // Both missing counts as equal.
    if (original == null && cValue == null) return true;
    // The cascade operand's type decides the comparison; without cascade the elements are compared
    // by StringUtil.equal.
    TypeDefinition type = (cascade != null) ? cascade.getOperand().getResultingType() : null;    
    if (type != null && type.isBaseType()) {
      // An evaluated segment is unwrapped to its element so both sides are formatted alike.
      if (original instanceof EvaluationResultSegment)
        original = ((EvaluationResultSegment) original).getElement();
      // For base types a null current never equals a non-null original.
      if (current != null && equalsFormatted(original, current))
        return true;
      return false;
    }
    return StringUtil.equal(original, current);
  }
  
  /**
   * Compare the formatted texts of the elements.
   * 
   * @param original
   * @param current element (not null)
   */
  private boolean equalsFormatted(IElement original, IElement current) {
    IEvalResultFormatter formatter = getFormatter();
    String text1 = formatter.format(original);
    String text2 = formatter.format(current);
    return text1.equals(text2);
  }
  
  public IEvalResultFormatter getFormatter() {
    PropertyMapping pm = getPropertyMapping();
    IEvalResultFormatter formatter = (pm != null) ? pm.getRuleManager().getFormatter() : null;
    // The default formatter is used when the mapping has none or is missing.
    return (formatter != null) ? formatter : FormatterFactory.DEFAULT;
  }

  @Override
  public String toString() {
    return "Cell: " + ((cascade != null) ? cascade.toString() : getImportedString());
  }
}
