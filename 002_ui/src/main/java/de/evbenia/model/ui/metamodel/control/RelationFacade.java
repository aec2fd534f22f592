/*
 * Edits a relation between two type facades as one item covering both directions. Index 0 of each
 * per-direction array and name1Prop belong to pd1, which is owned by end1 and points to end2;
 * index 1 and name2Prop belong to pd2 on end2. initialize reads an existing definition pair, while
 * createNewRelations builds a new pair linked through reverse. Renames and deletes run as undoable
 * jobs with the controller as element manager.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.RelationChangeEvent;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Facade for managing (create, delete, modify) a metamodel relation.
 */
public class RelationFacade extends ManagedElement {

  public final MMEditorController controller;

  public RelationFacade(MMEditorController controller) {
    this.controller = controller;
    // Both directions start with the history default taken from the global capture flag.
    int hist = (ModelHistoryManager.captureHistory) ? PropertyDefinition.HIST_YES : PropertyDefinition.HIST_NO;
    history = new int[]{hist, hist};
  }

  /**
   * The codes are ordered, so a larger value means more targets; the composite facade relies on
   * this when it takes the maximum.
   */
  public static final int TO_NONE = 0;
  public static final int TO_ONE = 1;
  public static final int TO_MANY = 2;

  public TypeFacade end1, end2;

  public int[] cardinality = {TO_ONE, TO_ONE};
  public boolean[] copy = new boolean[2];
  public int[] history;

  /**
   * Setting a name also renames pd1 at once, once it exists.
   */
  public StringProperty name1Prop = new SimpleStringProperty("") {
    @Override
    public void set(String name) {
      super.set(name);
      if(pd1 != null) pd1.setName(name);
    }
  };
  public StringProperty name2Prop = new SimpleStringProperty("") {
    @Override
    public void set(String name) {
      super.set(name);
      if(pd2 != null) pd2.setName(name);
    }

  };
  public String desc = ""; //remark: use one info for both relation directions
  public String resp = "";

  private PropertyDefinition pd1, pd2;
  
  private boolean dontShow;

  /**
   * Both listeners run immediately, so the deleted state is correct straight after the call; both
   * ends must be non-null.
   */
  public void setTypes(TypeFacade type1, TypeFacade type2) {
    end1 = type1; end2 = type2;
    // The relation counts as deleted while either end is deleted.
    BindUtils.addAndRunListener(end1.deletedProp(), (InvalidationListener) o -> setDeleted(end1.isDeleted() || end2.isDeleted()));
    BindUtils.addAndRunListener(end2.deletedProp(), (InvalidationListener) o -> setDeleted(end1.isDeleted() || end2.isDeleted()));
  }

  /**
   * When end2 is already set and owns pd, pd is the reverse side of a known relation; otherwise pd
   * is pd1 and the ends come from its owner and type. It returns false, leaving names and settings
   * unread, when either end is hidden.
   */
  public boolean initialize(PropertyDefinition pd) {
    if(end2 != null && end2.td == pd.getOwner()) {
      //pd is no pd1 of existing relation -> reverse relation
      if (end1.dontShow || end2.dontShow) {
        return false;
      }
      pd2 = pd; pd1 = pd.reverse;
    } else {
      //pd is pd1 of new relation
      setTypes(controller.getTypeFacade(pd.getOwner()), controller.getTypeFacade(pd.getType()));
      if (end1.dontShow || end2.dontShow) {
        return false;
      }
      pd1 = pd; pd2 = pd.reverse;
    }

    // Three spaces mark a missing direction, the same placeholder setCardinality uses for TO_NONE;
    // createNewRelations trims it and so falls back to a default name.
    name1Prop.set(pd1 != null ? pd1.getName() :  "   ");
    cardinality[0] = pd1 == null ? TO_NONE : (pd1.isToMany() ? TO_MANY : TO_ONE);
    copy[0] = pd1 != null ? pd1.copy : false;
    history[0] = pd1 != null ? pd1.history : (ModelHistoryManager.captureHistory ? PropertyDefinition.HIST_YES : PropertyDefinition.HIST_NO);

    name2Prop.set(pd2 != null ? pd2.getName() :  "   ");
    cardinality[1] = pd2 == null ? TO_NONE : (pd2.isToMany() ? TO_MANY : TO_ONE);
    copy[1] = pd2 != null ? pd2.copy : false;
    history[1] = pd2 != null ? pd2.history : (ModelHistoryManager.captureHistory ? PropertyDefinition.HIST_YES : PropertyDefinition.HIST_NO);

    // Description and responsible come from pd1, and fall back to pd2 only while still empty.
    if(pd1 != null && pd1.info != null) desc = pd1.info;
    if(pd1 != null && pd1.responsible != null) resp = pd1.responsible;
    if(desc.isEmpty() && pd2 != null && pd2.info != null) desc = pd2.info;
    if(resp.isEmpty() && pd2 != null && pd2.responsible != null) resp = pd2.responsible;

    return true;
  }

  /**
   * Initializes the parent/children relation of the given type.
   */
  public void initializeNewPrntChld(TypeFacade type) {
    end1 = type; end2 = type;
    name2Prop.set("children");
    cardinality[1] = TO_MANY;
    name1Prop.set("parent");
    cardinality[0] = type.prntChld;
  }

  /**
   * Blank names default to StringUtil.decapitalize of the other type's name. Both names are
   * checked before either definition is built, so a clash throws InternalError before any
   * definition is created.
   */
  public void createNewRelations() {
    if (pd1 != null) return; //relation has already been created
    TypeDefinition td1 = end1.td, td2 = end2.td;

    String relName1 = "".equals(name1Prop.get().trim()) ? StringUtil.decapitalize(td2.getName()) : name1Prop.get().trim();
    if(td1.containsPropDef(relName1)) {
      throw new InternalError("a second relation wants to be created with the same name: " + td1.getName() + "." +relName1);
    }

    String relName2 = "".equals(name2Prop.get().trim()) ? StringUtil.decapitalize(td1.getName()) : name2Prop.get().trim();
    if(td2.containsPropDef(relName2)) {
      throw new InternalError("a second relation wants to be created with the same name: " + td2.getName() + "." +relName2);
    }

    pd1 = new PropertyDefinition(td1, relName1, td2);
    pd2 = new PropertyDefinition(td2, relName2, td1);
    pd1.reverse = pd2;
    pd2.reverse = pd1;
    if(cardinality[0] == TO_MANY) pd1.setToMany(true);
    if(cardinality[1] == TO_MANY) pd2.setToMany(true);
    MetaModelModifier.moveBeforeFirstBaseProp(pd1);
    MetaModelModifier.moveBeforeFirstBaseProp(pd2);
  }

  public void setProperty(boolean reverse, PropertyDefinition pd) {
    if(reverse) pd2 = pd;
    else pd1 = pd;
  }

  /**
   * The definitions are swapped before the names, so each name setter writes a definition its own
   * name back.
   */
  public void reverse() {
    TypeFacade etemp = end1;
    end1 = end2;
    end2 = etemp;
    PropertyDefinition ptemp = pd1;
    pd1 = pd2;
    pd2 = ptemp;
    String ntemp = name1Prop.get();
    name1Prop.set(name2Prop.get());
    name2Prop.set(ntemp);

    int sTemp = cardinality[1];
    cardinality[1] = cardinality[0];
    cardinality[0] = sTemp;
    boolean cTemp = copy[1];
    copy[1] = copy[0];
    copy[0] = cTemp;
    int hTemp = history[1];
    history[1] = history[0];
    history[0] = hTemp;
  }

  public void refreshProtectionState() {
    // Hidden when either side's protector forbids reading.
    dontShow = (pd1 != null && pd1.getProtector() != null && !pd1.getProtector().isReadEnabled()) ||
        (pd2 != null && pd2.getProtector() != null && !pd2.getProtector().isReadEnabled());
  }

  public boolean isEditEnabled() { return controller.isEditEnabled(); }

  public boolean isProtected(){ return dontShow; };

  public PropertyDefinition  getPd1() { return pd1; }
  public PropertyDefinition getPd2() { return pd2; }

  public int getCardinality(boolean reverse) {
    return reverse ? cardinality[1] : cardinality[0];
  }

  /**
   * Switching to TO_NONE sets the placeholder name; leaving TO_NONE passes "", which setName
   * replaces with a default. Example: index 1 going from TO_NONE to TO_ONE sets name2Prop to the
   * adapted, decapitalized end1 name.
   */
  public void setCardinality(boolean reverse, int cardinality) {
    int index = reverse ? 1 : 0;
    int old = this.cardinality[index];
    if(old != cardinality) {
      if(cardinality == TO_NONE) setName("   ", reverse);
      if(old == TO_NONE) setName("", reverse);
      this.cardinality[reverse ? 1 : 0] = cardinality;
    }

  }

  public String getName(boolean reverse) {
    // With reverse it returns name1Prop when index 0 has a cardinality; otherwise it returns
    // name2Prop when index 1 has one. If the matching cardinality is TO_NONE it returns "".
    return reverse ? cardinality[0] > TO_NONE ? name1Prop.get() : "" : cardinality[1] > TO_NONE ? name2Prop.get() : "";
  }

  public String getFullName(boolean reverse){
    return reverse ? end1.getName() + "." + name1Prop.get() : end2.getName() + "." + name2Prop.get();
  }


  /**
   * The stored name is decapitalized, while the message shows the text as typed. The job sets the
   * chosen property, so its override also renames the definition.
   */
  public void renameRelation(String text, boolean reverse) {
    SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(this);
    StringProperty prop = reverse ? name2Prop : name1Prop;
    ctx.prop = prop;
    ctx.value = StringUtil.decapitalize(text);
    ctx.msg = new I18NMessage(RelationChangeEvent.nameChanged, text);
    ctx.properties.put(IElementManager.class, controller);
    SetValueJob.COMMAND.execute(ctx);
  }

  public void deleteRelation() {
    JobContext ctx = new JobContext(this);
    ctx.properties.put(IElementManager.class, controller);
    DeleteElementJob.COMMAND.execute(ctx);
  }

  public void setName(String text, boolean reverse) {
    // Empty text falls back to the decapitalized name of the other end. The controller adapts the
    // name against end2 when reverse, else end1, and the property is set only when the result
    // differs.
    if(text == null || "".equals(text)) text = StringUtil.decapitalize(reverse ? end1.getName() : end2.getName());
    String name = controller.adaptRelationName(text, this, reverse ? end2 : end1);
    String oldName = reverse ? name2Prop.get() : name1Prop.get();
    if(!name.equals(oldName)) {
      if(reverse) name2Prop.set(name);
      else name1Prop.set(name);
    }
  }

  public String getTypeName(boolean reverse) {
    return reverse ? end2.getName() : end1.getName();
  }

  public boolean isDependent(boolean reverse){
    TypeFacade owner = reverse ? end2 : end1, other = reverse ? end1 : end2;
    // True when the owner's type is the other end's host type.
    return owner.td.equals(other.hostType.get());
   }

  public boolean isCopy(boolean reverse) {
    if(!canCopy(reverse)) return false;
    return reverse ? copy[1] : copy[0];
  }
  public boolean canCopy(boolean reverse) {
    // Copying depends on the opposite direction. Example: reverse false, cardinality[1] TO_ONE and
    // not dependent gives false.
    int s = getCardinality(!reverse);
    return isDependent(!reverse) || s == TO_NONE || s == TO_MANY;
  }

  public void setCopy(boolean copy, boolean reverse){
  }

  public int getHistory(boolean reverse){
    return reverse ? history[1] : history[0];
  }


  public void saveHistory(int hist, boolean reverse){
  }


  public II18nMsg getHistKey(boolean reverse){
    // Any value other than HIST_NO or HIST_YES gives the "last" key.
    switch (getHistory(reverse)){
      case PropertyDefinition.HIST_NO: return I18NKeys.columnHistoryNo;
      case PropertyDefinition.HIST_YES: return I18NKeys.columnHistoryYes;
    }
    return I18NKeys.columnHistoryLast;
  }

  @Override
  public String toString() {
    return I18NMessages.getMessage(
        new I18NMessage(de.evbenia.model.I18NKeys.relation,name1Prop.get(), name2Prop.get()));
  }
}
