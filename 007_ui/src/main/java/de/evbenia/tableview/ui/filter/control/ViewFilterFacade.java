/*
 * Keeps an editable copy of the filter group selected in the controller and writes it back on
 * request. The constructor builds a dirty flag fed by the name and the per-type sections, then
 * listens to the controller's selected group until the controller's facade moves away from this
 * one. For each non-null selection it loads the name, binds the sections and clears the dirty
 * state. update copies the name and the non-empty sections back into a given group.
 */
package de.evbenia.tableview.ui.filter.control;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

/**
 * ViewFilterFacade creates a facade of a NamedFilterGroup. The aim is to simply create a new filter
 * group while its link to the underlying model is handled inside this class.
 */
public class ViewFilterFacade extends ManagedElement implements IRelatable {
  public final StringProperty name = new SimpleStringProperty("");
  public final TransactionalList<ViewTypeFilterFacade>  typeFilters = new TransactionalList<>();

  /**
   * True when the name was edited or when the section list or any section reports itself dirty.
   */
  public final MappingBooleanBinding dirty;
  private ViewFilterController controller;
  private ChangeListener<? super NamedFilterGroup> refresher;

  public ViewFilterFacade(ViewFilterController controller) {
    dirty = new MappingBooleanBinding(this, "dirty", false);

    dirty.add(typeFilters.getDirty());

    // Changes from or to the empty string are ignored, so filling the name on first load ("" to
    // "Main") does not count as an edit.
    name.addListener((observable, was, is) -> {
      if (was.isEmpty() || is.isEmpty()) {
        return;
      }
      dirty.setSelf(true);
    });

    refresher = (observable, oldGroup, newGroup) -> {
      if (newGroup != null) {
        setName(newGroup.name);
        // Sections and type filters are matched by identity, so a section is reused only for the
        // exact TypeFilter instance it wraps.
        BiFunction<TypeFilter, ViewTypeFilterFacade, Boolean> mapper =
            (t, f1) -> t == f1.getFilter();
        Function<TypeFilter, ViewTypeFilterFacade> factory = (tf) -> {
          ViewTypeFilterFacade facade = new ViewTypeFilterFacade(controller);
          facade.setFilter(tf);
          return facade;
        };
        // The dialog adds and deletes sections in typeFilters itself, so the group's changes are
        // mapped onto the whole list instead of by index.
        ListBinding.bind(newGroup.typeFilters, typeFilters, factory, mapper).setTargetChangesAllowed();
        typeFilters.entriesDirtyExtractor = f -> f.dirty;
        // Runs after setName and the binding so the changes made while loading are not reported as
        // edits.
        resetDirty();
      }
    };

    // Must be assigned before hookListeners, which reads this field to register the refresher.
    this.controller = controller;

    hookListeners();
  }

  public ViewTypeFilterFacade getTypeFilter(TypeDefinition td) {
    for (ViewTypeFilterFacade filter : typeFilters) {
      if (filter.getTd() == td) {
        return filter;
      }
    }
    return null;
  }

  public String getName() {
    return name.get();
  }

  public void setName(String name) {
    this.name.set(name);
  }

  public void resetDirty() {
    for (ViewTypeFilterFacade filter : typeFilters) {
      filter.resetDirty();
    }
    typeFilters.resetDirty();
    dirty.setSelf(false);
  }


  private void hookListeners() {
    controller.filter.addListener(refresher);
    // Once the controller switches to another facade, the refresher is detached so later group
    // selections no longer overwrite this one.
    controller.facade.addListener((observable, oldFacade, newFacade) -> {
      if (oldFacade == this) {
        controller.filter.removeListener(refresher);
      }
    });
  }

  /**
   * Each section updates the group's existing TypeFilter for its type, or a new one; sections that
   * are empty or have no type are dropped, and setAll replaces the whole list, so types no longer
   * present disappear.
   */
  public void update(NamedFilterGroup group, boolean isNew) {
    group.name = name.get();
    Function<ViewTypeFilterFacade, TypeFilter> reverseMapper = (facade) -> {
      if (facade.isEmpty()) {
        return null;
      }
      TypeDefinition td = facade.getTd();
      if (td == null) {
        return null;
      }
      TypeFilter filter = group.getTypeFilter(td);
      if (filter == null) {
        filter = new TypeFilter();
        filter.setTd(td);
      }
      facade.update(filter, isNew);
      return filter;
    };
    List<TypeFilter> temp = typeFilters.stream().map(reverseMapper)
                                       .filter(e -> e != null)
                                       .collect(Collectors.toList());
    group.typeFilters.setAll(temp);
  }
}
