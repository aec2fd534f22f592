/*
 * Wraps a TypeMapping for the import UI: either the one passed in, or a new one initialized with
 * the controller's validation context and based on its single type. It also owns a container of
 * property-mapping facades over this mapping. Base-type changes go through setType, which then
 * resets tempName. A temporary TypeFacade, attached once, feeds tempName with its name only while
 * no base type is set, and blanks it when that facade is deleted.
 */
package de.evbenia.importing.ui.facades;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * UI-Facade for TypeMappings.
 *
 */
public class TypeMappingFacade extends ManagedElement implements IChangeListener {

  public final ImportController controller;
  public final TypeMapping tm;
  public final PropertyMappingContainerFacade container;
  /**
   * Holds the first property-mapping facade that registered as champion; it stays null until one
   * does.
   */
  public PropertyMappingFacade champion;

  public boolean settingBaseType;

  private TypeFacade tempTypeFacade;

  /**
   * Internal type name, if set.
   */
  public StringProperty tempName = new SimpleStringProperty("");

  public TypeMappingFacade(ImportController controller, TypeMapping tm) {
    this.controller = controller;

    if(tm != null) {
      this.tm = tm;

    } else {
      this.tm = new TypeMapping();
      this.tm.initialize(controller.getValidationCtx());
      this.tm.setType(controller.getMmm().getSingleType());
    }

    container = new PropertyMappingContainerFacade(controller, this);
  }

  public void dispose() {

    container.dispose();
  }

  public TypeDefinition getType() {

    return tm.getType();
  }

  /**
   * Set base type and potentially drop internal names.
   */
  public void setType(TypeDefinition td) {

    // The flag is true only while tm.setType runs, so listeners firing from that change can tell
    // it came from here.
    settingBaseType = true;
    tm.setType(td);
    settingBaseType = false;

    // Potentially clear internal names
    tempName.set(td != null ? "" : tempTypeFacade != null ? tempTypeFacade.getName() : "");
  }

  public String getTempName() {

    return tempName.get();
  }

  public TypeFacade getTempTypeFacade() {

    return tempTypeFacade;
  }

  public boolean isNewBase() {

    TypeDefinition baseTd = getType();

    // Example: a base type that is the temp facade's own td gives true, while a null base or any
    // other type gives false.
    if(baseTd == null || tempTypeFacade == null || baseTd != tempTypeFacade.td) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Set a TypeFacade for representation and enable internal name handlings.
   *
   * @param facade
   */
  public void setTempTypeFacade(TypeFacade facade) {

    // Only one temp facade may be attached, because the listeners added below are never removed
    // and would keep writing tempName.
    assert tempTypeFacade == null;

    // The listener also runs once right away, so tempName takes the facade's name immediately when
    // no base type is set.
    BindUtils.addAndRunListener(facade.name, (o, old, name) -> {

      tempName.set(getType() == null ? name : "");
    });

    facade.deletedProp().addListener((o, old, isDeleted) -> {

      tempName.set(isDeleted ? "" : getType() == null ? facade.getName() : "");
    });

    tempTypeFacade = facade;
  }

  @Override
  public void applyEdit(String old, String current) {}

  @Override
  public String toString() {

    return "TM: " + tm.getTdName();
  }
}
