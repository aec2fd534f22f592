package de.evbenia.importing.ui.facades;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ManagedObjectProperty;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.transactions.SetOrCreatePropertyJob;
import de.evbenia.importing.ui.transactions.SetOrCreateRelatedTypeJob;
import de.evbenia.importing.ui.transactions.SetPropertyTypeJob;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.PathFinder;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

/**
 * UI-Facade for PropertyMappings.
 *
 */
public class PropertyMappingFacade implements IChangeListener, IRuleFacade {

  public final ColumnMappingFacade column;
  public final TypeMappingFacade tm;

  public final PropertyMapping pm;
  public String nameToSet;
  private NavRuleManager ruleMgr;

  /**
   * Stays true until the constructor has finished, so that setting onlyShow during initialize()
   * does not trigger a mapping refresh.
   */
  private boolean loading = true;

  /**
   * Mirrors every change into pm.onlyShow. The controller refresh runs only once construction is
   * complete.
   */
  public BooleanProperty onlyShow = new SimpleBooleanProperty() {

    @Override
    public void set(boolean newValue) {
      super.set(newValue);
      pm.onlyShow = newValue;

      if(!loading) {
        getController().refreshMappingAssignment(false);
      }
    };
  };

  public final ManagedObjectProperty<TypeDefinition> type = new ManagedObjectProperty<>();

  /**
   * If PropertyPath starts at a new type that was just created on the fly
   * by this Facade.
   */
  public TypeFacade newlyCreatedType;
  /**
   * Set to true once the first rename OTF has taken place.
   */
  public BooleanProperty useTypeTextEditor = new SimpleBooleanProperty();

  /**
   * Binding to unify display text in TypeCells or PropertyMapping-Section Tabs.
   */
  public DisplayNameBinding forDisplay = new DisplayNameBinding();

  /**
   * An exceptionally held PM-, or TM-Facade can set
   * a newly created property within this rule. This property
   * is not part of the ruleManager. A binding wraps changes
   * in it representation.
   */
  private PropertyFacade newProp;

   /** Tracks existence of {@link PropertyFacade} newProp.
   */
  public BooleanBinding isNewProp = Bindings.createBooleanBinding(() -> newProp != null);

  /**
   * The target type or null, if any path is to be built or the target cannot be determined.
   * The value can be used to specifiy the type for MPs, IM_Fix or the target type for Cp.-Mappings (RM).
   */
  public final ObjectProperty<TypeDefinition> targetType = new SimpleObjectProperty<>();

  /**
   * Set while typeListener forwards the rule manager's resulting type. This keeps
   * typeChangeListener from treating that mirror update as a user edit.
   */
  private boolean internal;

  private ChangeListener<? super TypeDefinition> typeListener = (o, old, td) -> {

    internal = true;
    targetType.set(td);
    internal = false;
  };

  /**
   * Runs SetPropertyTypeJob only for targetType changes that did not come from the rule manager,
   * and only while a newly created property is held.
   */
  private ChangeListener<? super TypeDefinition> typeChangeListener = (o, old, td) -> {

    if(!internal && newProp != null) {
      JobContext ctx = new JobContext(this);
      ctx.data = td;

      SetPropertyTypeJob.COMMAND.execute(ctx);
    }
  };

  public PropertyMappingFacade(ColumnMappingFacade column, TypeMappingFacade tm) {
    this.column = column;
    this.tm = tm;

    forDisplay.bindDependencies(type, tm.tempName);

    ValidationContext ctx = tm.controller.getValidationCtx();
    // If the column has no mapping for this type mapping, an ad hoc PropertyMapping is built that
    // is not yet registered. setPermanent(true) registers it.
    PropertyMapping pm = column.mapping.pMappings.get(tm.tm);

    if(pm == null) { // ad hoc
      pm = new PropertyMapping();
      pm.initialize(tm.tm, ctx);
    }

    this.pm = pm;

    // ruleMgr must exist before initialize(), because initialize() registers listeners on it.
    ruleMgr = new NavRuleManager(ctx);
    initialize();

    loading = false;
  }

  public ImportController getController() {

    return tm.controller;
  }

  @Override
  public UndoManager getUndoManager() {

    return getController();
  }

  @Override
  public NavRuleManager getRuleManager() {

    return ruleMgr;
  }

  public TypeDefinition getBaseTd() {

    return tm.getType();
  }

  public TypeFacade getTempTypeFacade() {

    return tm.getTempTypeFacade();
  }

  /**
   * In open (== single) PM/FMTs the 'edited'-flag controls commits.
   * Otherwise multiple open slaves allow editing simultaneously and
   * would block each other - or that flag must be set each to each.
   * In this case edits are gated to only the first slave that is subject
   * of user interaction. MasterDetailTableViews reset their master-flags
   * afterwards (with FMT-Facades that might have whed to be implemented).
   *
   * @return null or (boolean)isChampion
   */
  public Boolean isChampion() {

    // Three states. null means no champion is registered yet, true means this facade is the
    // champion, and false means another facade is.
    return tm.champion != null ? tm.champion == this : null;
  }

  /**
   * @see #isChampion()
   * @return true if PM is now (first) champion
   */
  public boolean registerAsChampion() {

    // The first caller wins. Later calls return false until tm.champion is cleared.
    boolean doit = tm.champion == null;

    if(doit) {
      tm.champion = this;
    }

    return doit;
  }

  public String getFullPath() {

    return pm.getPropertyPath();
  }

  private void initialize() {

    ruleMgr.addListener(this);
    NavRuleManager pMgr = pm.getRuleManager();

    BindUtils.addAndRunListener(pMgr.lastNonBaseTDProperty(), (o, oldValue, newValue) -> {

      TypeDefinition old = oldValue;
      TypeDefinition td = newValue;

      if(old == td) {
        return;
      }

      // While TypeMappingFacade.setType is running, a cleared last type falls back to the tab's
      // base type. In that case the text editor flag and the initial text are left untouched.
      if(tm.settingBaseType && td == null) {
        td = tm.getType();
        getRuleManager().setBaseType(td);

        type.set(td);
        return;
      }

      type.set(td);
      useTypeTextEditor.set(false);

      IOperand path = pm.getPath();

      // For a multi-cascaded path, ruleMgr mirrors the whole path's base type and text. Otherwise
      // it is rebased on td and shows only the last segment's property name, and only when that
      // segment is base-typed.
      if(path != null && path.isMultiCascaded()) {

        ruleMgr.setBaseType(pMgr.getBaseType());
        ruleMgr.setInitialText(pMgr.getText());
      } else {

        ruleMgr.setBaseType(td);

        if(path != null) {

          try {
            IOperand lastSegment = path.getLastRelevantSegment();

            ruleMgr.setInitialText(lastSegment.getSegmentType().isBaseType()
                ? lastSegment.getResultingPropDef().getName() : "");
          } catch(NullPointerException ignore) {}
        }
      }
    });

    // Renaming the current type must refresh the tab and cell display text.
    type.addPropertyInvalidationListener(td -> td.name, o -> {
      forDisplay.invalidate();
    });

    pMgr.formatChanged.addListener(v -> {

      getController().refreshMappingAssignment(true);
    });

    ruleMgr.getResultingTdProp().addListener(typeListener);
    targetType.addListener(typeChangeListener);

    // Runs while loading is still true, so it only copies pm.onlyShow into the property.
    onlyShow.set(pm.onlyShow);
  }

  public List<PropertyMappingFacade> getSiblingList() {

    return tm.container.mappings;
  }

  public void applyEdit(String old, String current) {

    ExecutionEngine.runInNewThread(() -> {
      JobContext ctx = new JobContext(PropertyMappingFacade.this);
      ctx.params = old;

      SetOrCreatePropertyJob.COMMAND.execute(ctx);
    });
  }

  /**
   * Makes this tentatively produced PM undoable, in ad-hoc FMTs.
   *
   * @param doit
   * @return isTemp
   */
  public boolean setPermanent(boolean doit) {

    // Computed before any change, so the return value reports the state on entry. With doit false,
    // the mapping is removed whether or not it was temporary.
    boolean isTemp = !tm.tm.mappings.contains(pm);
    if(isTemp && doit) {
      tm.tm.mappings.add(pm);
      column.mapping.addPropertyMapping(tm.tm, pm);
    } else if(!doit) {
      tm.tm.mappings.remove(pm);
      column.mapping.pMappings.remove(tm.tm);
    }

    return isTemp;
  }

  /**
   * @return true if first PM of tab that has a set PropertyPath.
   */
  public boolean isFirstPropertyThatIsSet() {

    if(getBaseTd() == null) {
      return true;
    }

    // Only other mappings whose rule manager holds text count as set.
    for(PropertyMappingFacade pm : tm.container.mappings) {
      if(pm != this && !pm.getRuleManager().isEmpty()) {
        return false;
      }
    }

    return true;
  }

  public boolean isStillOneBaseType() {

    TypeDefinition base = getBaseTd();

    if(base == null) {
      return true;
    }

    // True while another mapping still has the base type as its type, or when there is no base
    // type.
    for(PropertyMappingFacade pm : tm.container.mappings) {
      if(pm != this && pm.getType() == base) {
        return true;
      }
    }

    return false;
  }

  /**
   * Set as target type of PropertyPathMapping or other type index Operands.
   *
   * @param td
   */
  public void setNewBaseType(TypeDefinition td) {

    tm.setType(td);
  }

  public void undoBaseTypeSetting() {

    tm.setType(null);
  }

  public void setBaseTypeFacade(TypeFacade facade) {

    assert getTempTypeFacade() == null;
    tm.setTempTypeFacade(facade);
  }

  public TypeDefinition getType() {

    return type.get();
  }

  public ObjectExpression<TypeDefinition> getBaseTypeProperty() {

    return type;
  }

  /**
   * Create or set base type. Clear path and rebase on this type
   *
   * @param td
   */
  public void setType(TypeDefinition td) {

    if(getType() == td) {
      return;
    }

    String txt = this.getTextAsIs();

    // A dotted path is dropped entirely, and only a single segment is carried over. Example: with
    // relation "address", "street" becomes "address.street", while "a.b" becomes just "address".
    if(txt.contains(".")) {
      txt = "";
    }

    // Append relation name
    PropertyDefinition rel = PathFinder.getRelation(getBaseTd(), td);

    String append = rel != null ? rel.getName() + (!txt.isBlank() ? "." : "") : "";

    pm.getRuleManager().setInitialText(append + txt);

    // A refresh is forced only when the new text does not validate.
    boolean refresh = pm.getRuleManager().hasError();

    if(refresh) {
      pm.getRuleManager().refresh();
    }
  }

  public void registerNewType(TypeFacade type) {

    newlyCreatedType = type;
    setType(type.td);
  }

  public void setOrCreateType(String txt) {

    ExecutionEngine.runInNewThread(() -> {

      JobContext ctx = new JobContext(PropertyMappingFacade.this);
      ctx.params = txt;

      SetOrCreateRelatedTypeJob.COMMAND.execute(ctx);
    });
  }

  public List<String> getTypeProposals() {

    TypeDefinition baseTd = getBaseTd();
    Boolean champion = isChampion();

    // With no champion registered, this facade is treated as the champion.
    boolean isChampion = champion != null ? champion : true;

    List<String> types;
    // Non-champions on existing types get only the base type plus the types of its non-base
    // properties, de-duplicated and sorted.
    if(!isChampion && !isNewType() && !tm.controller.isNewType(baseTd)) {

      Set<String> rels = new HashSet<>();
      rels.add(baseTd.getName());

      for(PropertyDefinition pd : baseTd.propDefs) {
        TypeDefinition rtd = pd.getType();

        if(!rtd.isBaseType()) {
          rels.add(rtd.getName());
        }
      }

      types = new ArrayList<>(rels);
      Collections.sort(types);
    } else {
      types = getController().getTypes().stream().map(td -> td.getName()).collect(Collectors.toList());
    }

    if(tm.controller.getMMEditorController().isEditEnabled()) {

      // The on-the-fly command goes first. It offers rename when the type is new and this facade
      // is the champion or has already created a type, and create otherwise.
      if(isNewType() && (isChampion || newlyCreatedType != null)) {
        types.add(0, I18NKeys.renameTypeOnTheFly.getText());
      } else {
        types.add(0, I18NKeys.newTypeOnTheFly.getText());
      }
    }

    return types;
  }

  public List<String> getPropertyProposals() {

    // Requires a type to be set.
    var props = getType().getSimpleProperties();
    var texts = props.stream().map(pd -> pd.getName()).collect(Collectors.toList());

    if(tm.controller.getMMEditorController().isEditEnabled()) {

      if(newProp != null) {
        texts.add(0, I18NMessages.getMessage(I18NKeys.renamePropOnTheFly));
      } else {
        texts.add(0, I18NMessages.getMessage(I18NKeys.newPropOnTheFly));
      }
    }

    return texts;
  }

  public boolean isNewType() {

    // In a new metamodel, every type counts as new.
    if(tm.controller.getMmm().isNew) {
      return true;
    }

    TypeDefinition td = getType();
    if(td == null) {
      TypeFacade tf = getTempTypeFacade();
      if(tf != null) {
        td = tf.td;
      }
    }

    return tm.controller.isNewType(td);
  }

  public boolean isPropCreatingChoice(String name) {

    // Matches only the exact localized command texts offered by getPropertyProposals().
    String newProp = I18NMessages.getMessage(I18NKeys.newPropOnTheFly);
    String renameProp = I18NMessages.getMessage(I18NKeys.renamePropOnTheFly);

    if(!newProp.equals(name) && !renameProp.equals(name)) {
      return false;
    }
    return true;
  }

  public PropertyFacade getNewProp() {

    return newProp;
  }

  public void setNewProp(PropertyFacade prop) {

    // isNewProp declares no dependencies, so it must be invalidated by hand whenever newProp
    // changes.
    if(newProp != prop) {
      newProp = prop;

      isNewProp.invalidate();
    }
  }

  @Override
  public String toString() {

    IOperand path = getPath();
    TypeDefinition td = getType();

    return "PM-Facade: {" + (td != null ? td.getName() : "noType") + "}." + (path != null ? path
        : (hasErrors() ? "(wrong)" : "(empty)") + getRuleManager().getOneLineText());
  }

  private class DisplayNameBinding extends StringBinding {

    public void bindDependencies(Observable... dependencies) {

      super.bind(dependencies);
    }

    @Override
    protected String computeValue() {

      // Falls back to the tab's temporary name while no type is set.
      TypeDefinition td = type.get();

      return td != null ? td.getName() : tm.getTempName();
    }
  }

}
