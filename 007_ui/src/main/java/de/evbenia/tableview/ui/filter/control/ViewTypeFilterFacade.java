/*
 * Wraps one TypeFilter for editing: its column conditions as condition facades, its type, its
 * cascade setting and, when the conditions cannot express it, a free-form rule edited through a
 * NavRuleManager. Setting the filter binds the condition list and decides whether the filter is
 * complex, and turning the complex flag on lazily creates the rule manager. A listener on the
 * configuration's line rules tracks whether any rule cascades for this type. update writes
 * conditions, path and cascade type back, then binds to the written filter.
 */
package de.evbenia.tableview.ui.filter.control;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.filters.entities.SimpleFilterCondition;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ViewTypeFilterFacade implements IRuleFacade {
  public final ViewFilterController controller;
  protected ListBinding<SimpleFilterCondition, ColumnConditionFacade> binding;
  /**
   * Setting a filter binds the conditions and derives type, complex flag and cascade type from it;
   * setting null only unbinds.
   */
  private final ObjectProperty<TypeFilter> typeFilter = new SimpleObjectProperty<TypeFilter>() {
    @Override
    protected void invalidated() {
      TypeFilter filter = get();
      if (filter != null) {
        setTd(filter.td);
        BiFunction<SimpleFilterCondition, ColumnConditionFacade, Boolean> mapper =
            (cond, f) -> cond == f.getCondition();
        Function<SimpleFilterCondition, ColumnConditionFacade> factory = (cond) -> {
          ColumnConditionFacade column = new ColumnConditionFacade(ViewTypeFilterFacade.this);
          column.setCondition(cond);
          return column;
        };
        binding = ListBinding.bind(filter.conditions, conditions, factory, mapper);
        // The dialog adds and deletes conditions in its own list, so the filter's changes are
        // mapped onto the whole list instead of by index.
        binding.setTargetChangesAllowed();

        //check if the condition facades have headlines mapped
        boolean hasAllHeadlines = true;
        // Skips the placeholder entry; a condition without a headline cannot be shown as a simple
        // column condition.
        for (ColumnConditionFacade col : conditions.getElementsWithoutNew()) {
          if (col.headline.get() == null) {
            hasAllHeadlines = false;
            break;
          }
        }
        String conditionPath = getConditionString();
        // An empty stored path is filled with the generated one when every condition has a
        // headline, so the two compare equal below.
        if ("".equals(filter.path) && hasAllHeadlines) {
          filter.path = conditionPath;
        }
        // Complex when a condition lacks a headline or the stored path differs from the generated
        // one, e.g. conditions giving "a & b" against a stored "a | b".
        boolean complex =
            !hasAllHeadlines || (!"".equals(filter.path) && !conditionPath.equals(filter.path));
        complexProp.set(complex);
        // Without cascading rules the type is 0; otherwise a stored value of 0 or less becomes 1.
        cascadeType.set(hasCascadingRules.get()
            ? (filter.cascadeType > 0 ? filter.cascadeType : 1)
            : 0);

      } else {
        if (binding != null) {
          binding.unbind();
        }
      }
      dirty.add(conditions.resetDirty());
    }
  };
  /**
   * Created only once the filter turns complex and a type is known, so it can be null.
   */
  private NavRuleManager ruleMgr;
  public final ObjectProperty<TypeDefinition> type = new SimpleObjectProperty<TypeDefinition>();
  public final IntegerProperty cascadeType = new SimpleIntegerProperty(0);
  /**
   * When turned on, creates the rule manager for the current type seeded with the stored path, and
   * seeds it with the generated condition string if its text is still empty.
   */
  public final BooleanProperty complexProp = new SimpleBooleanProperty() {
    @Override
    protected void invalidated() {
      if (get()) {
        TypeDefinition td = getTd();
        if (ruleMgr == null && td != null) {
          ValidationContext ctx = controller.tree.ctx.validationCtx;
          ruleMgr = new NavRuleManager(ctx);
          ruleMgr.setBaseType(td);
          TypeFilter filter = getFilter();
          if (filter != null && !"".equals(filter.path)) {
            ruleMgr.setInitialText(filter.path);
          }
        }
        if (ruleMgr != null && ruleMgr.getText().isEmpty()) {
          String path = getConditionString();
          if (!path.isEmpty()) {
            ruleMgr.setInitialText(path);
          }
        }
      }
    }
  };
  public final TransactionalList<ColumnConditionFacade> conditions = new TransactionalList<>();
  public final MappingBooleanBinding dirty;
  public final BooleanProperty hasCascadingRules = new SimpleBooleanProperty();
  private InvalidationListener hasCascadingRulesListener;

  public ViewTypeFilterFacade(ViewFilterController controller) {
    this.controller = controller;

    dirty = new MappingBooleanBinding(this, "dirty", false);

    updateHasCascadingRules();
    hookListeners();
  }

  /**
   * Empty means no conditions besides the placeholder and no rule text; ViewFilterFacade.update
   * drops such sections.
   */
  public synchronized boolean isEmpty() {
    if (!conditions.isEmptyExceptNew()) {
      return false;
    }
    return (ruleMgr == null || "".equals(ruleMgr.getText()));
  }

  public TypeDefinition getTd() {
    return type.get();
  }

  public void setTd(TypeDefinition td) {
    type.set(td);
    // Recomputes hasCascadingRules at once for the new type; relies on the listener created in the
    // constructor before any filter is set.
    hasCascadingRulesListener.invalidated(null);
  }

  public TypeFilter getFilter() {
    return typeFilter.get();
  }

  public void setFilter(TypeFilter filter) {
    typeFilter.set(filter);
  }

  public void resetDirty() {
    for (ColumnConditionFacade o : conditions) {
      o.resetDirty();
    }
    dirty.clear();
    dirty.add(conditions.resetDirty());
  }

  public UndoManager getUndoManager() {
    return null;
  }

  /**
   * Keeps only the configured headlines whose column for this type has a path.
   */
  public List<HeadlineFacade> getHeadlines() {
    TypeDefinition td = getTd();
    ColumnsContainerFacade container = controller.tree.config.getColumnsContainer(td);
    return CollectionsUtil
        .filter(controller.tree.config.headlines, hl -> container.getColumn(hl).getPath() != null);
  }

  public boolean isComplex() {
    return complexProp.get();
  }

  public String getComplexString() {
    return ruleMgr.getTextForSave();
  }

  public void setComplexString(String path) {
    if (ruleMgr != null) {
      ruleMgr.setInitialText(path);
    }
  }

  public NavRuleManager getRuleManager() {
    return ruleMgr;
  }

  /**
   * Replaces the rule text with the generated condition string, marking dirty when it differs from
   * the manager's correct path; an empty generated string leaves the rule untouched.
   */
  public void resetComplexRule() {
    String path = getConditionString();
    if (!path.isEmpty()) {
      if (!path.equals(ruleMgr.getCorrectPath().toString())) {
        dirty.setSelf(true);
      }
      ruleMgr.setInitialText(path);
    }
  }

  /**
   * Joins the conditions' strings, skipping nulls; the separator before each condition follows
   * that condition's grouping, so A, B (AND), C (other) yield "A & B | C".
   */
  private String getConditionString() {
    if (isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (ColumnConditionFacade facade : conditions.getElementsWithoutNew()) {
      String str = facade.getConditionString();
      if (str == null) {
        continue;
      }
      if (!first) {
        sb.append(facade.getGrouping() == ColumnConditionFacade.GROUPING_AND ? " & " : " | ");
      } else {
        first = false;
      }
      sb.append(str);
    }
    return sb.toString();
  }

  private void updateHasCascadingRules() {
    // A line rule cascades for this type when its path has a further segment, starts at this type
    // and ends in a property of this same type; the first match also forces cascadeType to 1.
    hasCascadingRulesListener = (o) -> {
      TypeDefinition td = getTd();
      //need to check if line rules are cascading
      for (LineFacade line : controller.tree.config.lineRules) {
        IOperand path = line.getPath();
        if (path != null) {
          TypeDefinition base = path.getBaseType();
          PropertyDefinition pd = path.getResultingPropDef();
          if (path.getNextSegment() != null && base == td && pd != null && base == pd.getType()) {
            hasCascadingRules.set(true);
            cascadeType.set(1);
            return;
          }
        }
      }
      hasCascadingRules.set(false);
    };
    // Held weakly by the configuration list; the field keeps the listener alive as long as this
    // facade.
    controller.tree.config.lineRules
        .addListener(new WeakInvalidationListener(hasCascadingRulesListener));
  }


  /**
   * Choice index 0 becomes 1, keeping 0 for no cascading.
   */
  public void setCascadeType(int index) {
    cascadeType.set(index + 1);
  }

  public ColumnConditionFacade getConditionFacade(HeadlineFacade hl) {
    for (ColumnConditionFacade cond : conditions.getElementsWithoutNew()) {
      if (cond.headline.get() == hl) {
        return cond;
      }
    }
    return null;
  }

  public void deleteCondition(ColumnConditionFacade condition) {
    conditions.remove(condition);
  }

  public void delete() {
    controller.deleteTypeFilter(this);
  }

  /**
   * Unbinds before emptying the conditions, and resets dirty last so the cleared state counts as
   * unchanged.
   */
  public void clear() {
    setFilter(null);
    cascadeType.set(0);
    setComplexString("");
    complexProp.set(false);
    conditions.clear();
    resetDirty();
  }

  private void hookListeners() {
    InvalidationListener dirtyListener = (o) -> {
      dirty.setSelf(true);
    };
    type.addListener(dirtyListener);
    cascadeType.addListener(dirtyListener);
    complexProp.addListener(dirtyListener);

    // Keeps a placeholder entry for adding a new condition, which getElementsWithoutNew leaves
    // out.
    conditions.enableNewElement(ctx -> new ColumnConditionFacade(this));
    conditions.entriesDirtyExtractor = cond -> cond.dirty;
  }

  public void update(TypeFilter filter, boolean isNew) {
    //first update simple
    Function<ColumnConditionFacade, SimpleFilterCondition> reverseMapper =
        (facade) -> facade.update(isNew);
    List<SimpleFilterCondition> temp =
        conditions.getElementsWithoutNew().stream().map(reverseMapper)
                  .filter(e -> e != null)
                  .collect(Collectors.toList());
    filter.conditions.setAll(temp);

    //update complex
    String path = "";
    // A simple filter stores the generated string, a complex one the rule manager's save text, or
    // "" when no manager exists.
    if (!complexProp.get()) {
      path = getConditionString();
    } else if (ruleMgr != null) {
      path = ruleMgr.getTextForSave();
    }
    filter.path = path;

    // Normalised as on load: 0 without cascading rules, otherwise at least 1.
    cascadeType.set(
        hasCascadingRules.get() ? (cascadeType.get() > 0 ? cascadeType.get() : 1) : 0);
    filter.cascadeType = cascadeType.get();

    // Binds to the written filter; setting the instance already held does not fire invalidated, so
    // the binding stays as it is.
    setFilter(filter);
  }
}
