/*
 * Presents one metamodel property definition (pd) to the editor as JavaFX properties. refresh
 * copies the definition into these properties, and update writes them back. A target-type change
 * is written into the definition at once, but the type it replaced is kept so
 * aboutToImplementChanges can put it back. The display formatter is built lazily from the fixed
 * values, the target type and a pending pattern, and it is dropped whenever one of them changes.
 * The default-value rule facade is created on demand, creating the definition first if there is
 * none, and it sends edits through an undoable job.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.PropertyChangeEvent;

import java.util.List;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PropertyFacade extends ManagedElement implements IFacade<PropertyDefinition>{

  public final TypeFacade type;
  
  public PropertyDefinition pd;
  
  /**
   * Null or blank input is ignored. Otherwise the controller adapts the name, and the set is
   * dropped if the owning type already returns a property facade for the adapted name.
   */
  public final StringProperty name = new SimpleStringProperty(""){
    @Override
    public void set(String newValue) {
      if(newValue == null || newValue.isBlank()) return;
      newValue = type.controller.adaptPropertyName(newValue, type, PropertyFacade.this);
      if(type.getPropFacade(newValue) != null) return;
      super.set(newValue);
    }
  };

  @Override
  public PropertyDefinition getElement() { return pd; }

  /**
   * Type held before the first type change since the last aboutToImplementChanges; it is recorded
   * only outside refresh.
   */
  private TypeDefinition origType = null;
  
  /**
   * Pattern waiting for the next formatter build; getFormatter consumes it by setting it to null.
   */
  private String pattern;

  public final ObjectProperty<TypeDefinition> targetType = new SimpleObjectProperty<>(BaseTypeFactory.getStringType()) {
    @Override
    public void set(TypeDefinition td) {
      
      // Identity check, so setting the same type instance fires no update.
      if(td == null || get() == td) return;
      // During refresh the definition is the source, so nothing is written back and no original
      // type is recorded.
      if(!refreshing) {
        if(origType == null) origType = get();
        if(pd != null) {
          pd.setType(td);
          pd.resetFormatter();
        }
        // Carries a custom number pattern over to a number type, so a custom integer pattern
        // survives a switch to decimal. Dropping the formatter makes the next read rebuild it for
        // the new type.
        if(td instanceof IntegerTypeDefinition || td instanceof DecimalTypeDefinition) {
          if(formatter instanceof NumberFormatter && !formatter.isDefaultPattern())
            pattern = formatter.getPattern();
        }
        formatter = null;
      }
      super.set(td);
      // The visible format depends on the type, so format listeners are told even when only the
      // type changed.
      format.invalidate();
    }

  };
  public final StringProperty fixValues = new SimpleStringProperty();
  public final StringProperty defltHeading = new SimpleStringProperty();
  public final BooleanProperty copy = new SimpleBooleanProperty(true);
  public final StringExpression copyString = StringExpression.stringExpression(copy);
  public final IntegerProperty unique = new SimpleIntegerProperty();
  /**
   * The default history setting follows the global history-capture flag.
   */
  public final IntegerProperty history = new SimpleIntegerProperty(ModelHistoryManager.captureHistory ? PropertyDefinition.HIST_YES : PropertyDefinition.HIST_NO);
  public final StringProperty desc = new SimpleStringProperty();
  public final StringProperty responsible = new SimpleStringProperty();

  transient boolean hidden;
  public boolean dontShow;
  public transient boolean createdInGraphicMode;

  /**
   * True only while refresh runs; it stops targetType.set from writing back into the definition.
   */
  private boolean refreshing;

  public PropertyFacade(TypeFacade type) {
    this.type = type;
    // A definition not saved yet (id 0, e.g. made by the Default value cell, whose constructor adds
    // it to its type) is deleted with the property, which takes it out of its type's list while the
    // property is deleted or its creation undone (also by a Discard); undo or redo puts it back.
    deletedProp().addListener((o, old, deleted) -> { if(pd != null && pd.id == 0) pd.setDeleted(deleted); });
  }

  public String getName() { return name.get(); }
  public TypeDefinition getTargetType() { return targetType.get(); }

  /**
   * Requires pd to be non-null. The pattern is reset after the type is set, because a type set
   * during refresh neither clears the formatter nor stores a pattern.
   */
  public void refresh() {
    hidden = false;
    refreshing = true;
    name.set(pd.getName());
    targetType.set(pd.getType());
    defltHeading.set(pd.defltHeadline);
    desc.set(pd.info);
    responsible.set(pd.responsible);
    fixValues.set(pd.getValues());
    pattern = pd.defltFormat;
    formatter = null;
    format.invalidate();
    copy.set(pd.copy);
    history.set(pd.history);
    unique.set(pd.unique);
    // Makes sure the default-value facade exists; pd is already set here, so no definition is
    // created.
    getDfltValueFacade();
    refreshProtectionState();
    refreshing = false;
  }

  public void refreshProtectionState() {
    // Hidden when the definition has a protector that forbids reading.
    dontShow = pd != null && pd.getProtector() != null && !pd.getProtector().isReadEnabled();
  }

  /**
   * Requires pd to be non-null. It copies the edited values back into the definition, rebuilds the
   * formatter and saves its pattern as the default format.
   */
  public void update() {
    pd.defltHeadline = defltHeading.get();
    pd.info = desc.get();
    pd.responsible = responsible.get();
    pd.setValues(fixValues.get());
    // Forces a rebuild from the current fixed values, type and pending pattern, so the saved
    // format matches what is being edited. A pattern that an earlier build already consumed is
    // taken back from that formatter, so a second update (a new property is updated once for its
    // creation and once per further change) keeps it.
    if(pattern == null && formatter != null && !(formatter instanceof ToStringFormatter))
      pattern = formatter.getPattern();
    formatter = null;
    getFormatter();
    pd.resetFormatter();
    pd.setDefltFormat(formatter != null ? formatter.getPattern() : "");
    pd.copy = copy.get();
    pd.history = history.get();
    pd.unique = unique.get();
    // Saves the default value as the rule manager's save text, building the facade first if
    // needed.
    pd.dfltValue = getDfltValueFacade().getRuleManager().getTextForSave();
  }

  /**
   * Puts the recorded original type back on the definition and resets its formatter. Clearing
   * origType lets the next type change record again. If no type change was recorded, nothing
   * happens.
   */
  public void aboutToImplementChanges() {
    if(origType != null && pd != null){
      pd.setType(origType);
      pd.resetFormatter();
      origType = null;
    }
  }

  public final FormatProperty format = new FormatProperty();


  /**
   * The value is not stored: get reads the formatter's visible pattern, so invalidate must fire
   * change events by hand. set edits the pattern in the current formatter and keeps the result as
   * pending, so a later rebuild after a type change reuses it.
   */
  private class FormatProperty extends SimpleStringProperty{
    void invalidate() { fireValueChangedEvent(); }
    @Override
    public String get() {
    return getFormatter().getVisiblePattern();
  }

    @Override
    public void set(String text) {
      IEvalResultFormatter f = getFormatter();
      f.editPattern(text);
      pattern = f.getPattern();
    }
  }

  public String getPattern() { return getFormatter().getPattern(); }

  private IEvalResultFormatter formatter;

  /**
   * Non-blank fixed values always win and give a ToStringFormatter, whatever the type. Otherwise
   * the choice compares the type by identity with the factory's integer, decimal and date types.
   * Example: integer type, no fixed values, pending pattern "#,##0" gives NumberFormatter("#,##0",
   * true), and the pending pattern becomes null.
   */
  private IEvalResultFormatter getFormatter() {
    if(formatter == null) {
      String fixValues = this.fixValues.get();
      if(fixValues != null && !fixValues.isBlank())
        formatter = new ToStringFormatter(pd);
      else if(getTargetType() == BaseTypeFactory.getIntegerType())
        formatter = new NumberFormatter(pattern, true);
      else if(getTargetType() == BaseTypeFactory.getDecimalType())
        formatter = new NumberFormatter(pattern, false);
      else if(getTargetType() == BaseTypeFactory.getDateType())
        formatter = new DateFormatter(pattern);
      else formatter = new ToStringFormatter(pd);
      pattern = null;
    }
    return formatter;
  }

  /**
   * Built once, by getDfltValueFacade, and reused afterwards.
   */
  private IRuleFacade.RuleFacade dfltValueFacade;
  private ObjectProperty<IRuleFacade.RuleFacade> dfltValueCellProperty = null;

  public ObjectProperty<IRuleFacade.RuleFacade> getFacadeProperty(){
    // Stays empty for the not yet used line of a new property; once used, the property gets its
    // default-value facade, built on demand.
    if(dfltValueCellProperty == null) dfltValueCellProperty = new SimpleObjectProperty<>(dfltValueFacade);
    if(!isNew()) dfltValueCellProperty.set(getDfltValueFacade());
    return dfltValueCellProperty;
  }

  /**
   * The validation context is null when the controller has no validation manager. In that case the
   * rule manager is initialised without one.
   */
  private IRuleFacade.RuleFacade getDfltValueFacade() {
    if(dfltValueFacade == null) {
      ValidationContext ctx = type.controller.vmgr != null ? type.controller.vmgr.globalContext.validationCtx : null;

      if(pd == null) pd = new PropertyDefinition(type.td, getName(), getTargetType());
      // Points the global validation context at this definition before its default-value manager
      // is initialised.
      if(ctx != null) ctx.defaultPd = pd;
      NavRuleManager mgr = pd.initDfltValueMgr(ctx);

      // Undo goes to the type's controller. An edit runs EditNavRuleJob with the old text as its
      // parameter, the controller as element manager and the default-value-changed message. This
      // facade is set as the job's element only after the job has executed.
      dfltValueFacade = new IRuleFacade.RuleFacade(mgr) {

        @Override
        public UndoManager getUndoManager() {
          return type.controller;
        }

        @Override
        public void applyEdit(String old, String current) {
          JobContext ctx = new JobContext(this);
          ctx.params = old;
          ctx.properties.put(IElementManager.class, type.controller);
          ctx.msg = PropertyChangeEvent.defltValueChanged;
          EditNavRuleJob job = (EditNavRuleJob) EditNavRuleJob.COMMAND.execute(ctx);
          job.element = PropertyFacade.this;
        }
      };
    }
    return dfltValueFacade;
  }

  /**
   * Position of the target type in the base-type list, compared with equals; a type not in the
   * list maps to 0.
   */
  public int getTargetTypeIndex(){
    List<TypeDefinition> baseTypes = BaseTypeFactory.getBaseTypes();
    for(int i = 0; i < baseTypes.size();i++){
      if(baseTypes.get(i).equals(getTargetType())) return i;
    }
    return 0;
  }

  public boolean isNumberTarget(){ return isIntegerTarget() || BaseTypeFactory.getDecimalType().equals(getTargetType());  }
  public boolean isIntegerTarget(){ return BaseTypeFactory.getIntegerType().equals(getTargetType());  }
  public boolean isDateTarget(){ return BaseTypeFactory.getDateType().equals(getTargetType());  }

  /**
   * Any value other than HIST_YES or HIST_LAST, including HIST_NO, gives the "no" key.
   */
  public II18nMsg getHistKey(){
    switch (history.get()){
      case PropertyDefinition.HIST_YES: return I18NKeys.columnHistoryYes;
      case PropertyDefinition.HIST_LAST: return I18NKeys.columnHistoryLast;
    }
    return I18NKeys.columnHistoryNo;
  }

  /**
   * Returns null for any value other than the optional or mandatory unique codes.
   */
  public II18nMsg getUniqueKey() {
    switch (unique.get()){
      case PropertyDefinition.UNIQUE_OPTIONAL: return de.evbenia.model.I18NKeys.uniqueOptional;
      case PropertyDefinition.UNIQUE_MANDATORY: return de.evbenia.model.I18NKeys.uniqueMandatory;
    }
    return null;
  }

  public II18nMsg getDescription() {
    // Passes the concatenated type and property name expression as the message argument.
    StringExpression name = type.name.concat(".").concat(this.name);
    return new I18NMessage(de.evbenia.model.I18NKeys.property, name);
  }

  @Override
  public String toString() {
    return I18NMessages.getMessage(getDescription());
  }

}
