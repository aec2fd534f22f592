/*
 * Runs the column-rule table of a view configuration: one row per headline of the
 * TableConfigController and one heading column, followed by rule columns. In single-type mode
 * there is one rule column for the type of the selected line; otherwise there is one per affected
 * type, bound through ListBinding. initialize must run first: it stores the template columns,
 * fills the rows and hooks listeners on headlines, line-rule changes, containers and the mode
 * property. unbind removes those hooks. Per-type listeners on each container's ColumnFacade list
 * copy each facade into the row of its headline.
 */
package de.evbenia.tableview.ui.config.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxProperty;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.config.view.ColumnRuleField;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

public class ColumnTableController {
    /**
     * Id set on every ColumnRuleField cell template built by columnFactory.
     */
    private static final String COLUMN_RULE_FIELD_ID = "columnRuleField";

    public final TableConfigController controller;
    /**
     * Type of the selected line; each invalidation rebuilds the single rule column through
     * setSingleColumn.
     */
    private final ObjectProperty<TypeDefinition> selectedType = new SimpleObjectProperty<>();

    /** List of lines, each linked to a headline, for the TableView. */
    public final TransactionalList<ColumnLineElement> lineItems = new TransactionalList<>();
    /** List of columns, for the TableView. */
    public final TransactionalList<TableColumn<ColumnLineElement, ?>> columns = new TransactionalList<>();
    /** The actual columns relating to the affected types. 
     * If there is only one single type, there's also only one column.*/
    private final TransactionalList<Column> ruleColumns = new TransactionalList<>();
    /**
     * True shows only the selected type's column; starts true and is bound to the caller's
     * property in initialize.
     */
    public final BooleanProperty singleType = new SimpleBooleanProperty(true);
    private TableColumn<ColumnLineElement, HeadlineFacade> headingColumn;
    private TableColumn<ColumnLineElement, ColumnFacade> ruleColumn;
    /**
     * Message key taken from the rule column's text in initializeColumns; each per-type heading
     * combines it with the type's name.
     */
    private II18nMsg headingKey;

    /**
     * Last non-null line passed to setSelectedLine; lineRuleListener compares against it by
     * identity.
     */
    private LineFacade selectedLine;

    /**
     * Synchronizes the list of lines, when the headlines list changes.
     */
    Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // Existing rows are looked up by headline and reused, so their per-type column
            // properties survive. Example: headlines A,B become B,C: B keeps its row, C gets a new
            // one from lineFactory, A's row is dropped.
            Map<HeadlineFacade, ColumnLineElement> cache = new HashMap<>();
            for (ColumnLineElement column : lineItems) {
                cache.put(column.hl, column);
            }
            lineItems.setAll(CollectionsUtil.map(controller.headlines, hl -> {
                ColumnLineElement column = cache.get(hl);
                return column != null ? column : lineFactory.apply(hl);
            }));
        }
    };

    /**
     * The actual refreshes of headlines are very costly,
     * sometimes one individual change will cause a 
     * large series of changes. To avoid unnecessary
     * processing work, the actual creation of new
     * headlines is delayed until no more new changes arrive.
     */
    InvalidationListener hlListener = o -> {
        ExecutionEngine.runCollectively(500L, refresher);
    };

    private Function<HeadlineFacade, ColumnLineElement> lineFactory = hl -> new ColumnLineElement(hl);
    /** There is only one specific column for every type, so the types are used as the keys for the column Pairs. */
    private BiFunction<TypeDefinition, Column, Boolean> columnMapper = (td, col) -> {
        return td == col.td;
    };
    private Function<TypeDefinition, Column> columnFactory = (TypeDefinition td) -> {
        Column column = new Column(td);
        // Each cell shows the row's property for this column's type, created on first use from
        // controller.getColumn.
        column.setCellValueFactory(cellData -> {
            return cellData.getValue().getColumnFacadeProperty(td);
        });
        column.setCellFactory(TableViewSupport.forTemplate(facade -> {
            ColumnRuleField template = new ColumnRuleField();
            template.setId(COLUMN_RULE_FIELD_ID);
            return template;
        }));
        // Needs headingKey and ruleColumn, which initializeColumns assigns before anything can
        // call this factory.
        // Kept under the column's "I18N" property as ContributionAdapter keeps contributed
        // headings, since the language listeners hold the message only weakly.
        I18NMessage heading = new I18NMessage(headingKey, td.getName());
        column.getProperties().put("I18N", heading);
        column.textProperty().bind(heading.text());
        // Every generated column takes the id of the template rule column passed to initialize.
        column.setId(ruleColumn.getId());
        column.setSortable(false);
        return column;
    };
    private ListBinding<TableColumn<ColumnLineElement, ?>, TableColumn<ColumnLineElement, ?>> columnsBinding;
    private ListBinding<TypeDefinition, Column> ruleColumnsBinding;

    /**
     * Re-running setSelectedLine picks up a new resulting type of the selected line; changes to
     * other lines are ignored. It is registered weakly, so this field holds the only strong
     * reference.
     */
    private ChangeTrigger.Listener<LineFacade> lineRuleListener = c -> {
        LineFacade line = c.getData();
        if (line != null && line == selectedLine) {
            setSelectedLine(line);
        }
    };

    InvalidationListener ruleColumnsListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable o) {
            // Read once so both branches act on the same value.
            boolean single = singleType.get();

            if (single) {
                if (ruleColumnsBinding != null) {
                    ruleColumnsBinding.unbind();
                }
                // Releasing the binding first stops affectedTypes changes from overwriting the
                // single column.
                setSingleColumn();
            } else {
                // Each switch to multi-type mode binds anew, mapping every affected type to a
                // column through columnFactory and columnMapper. The mode is also invalidated
                // without a switch (when the display menu binds it anew), so a binding still in
                // place is released first.
                if (ruleColumnsBinding != null)
                    ruleColumnsBinding.unbind();
                ruleColumnsBinding = ListBinding.bind(controller.affectedTypes, ruleColumns, columnFactory, columnMapper);
            }
        }
    };

    /**
     * A removed container loses its type's listener. An added one gets the listener, created if
     * absent, added and run at once. Listeners stay in columnListeners, so a later container of
     * the same type reuses the same instance.
     */
    private ListChangeListener<ColumnsContainerFacade> colContainerListener = c -> {
        while (c.next()) {
            for (ColumnsContainerFacade container : c.getRemoved()) {
                ListChangeListener<ColumnFacade> l = getColumnListener(container.getTd(), false);
                if (l != null) {
                    container.columns.removeListener(l);
                }
            }
            for (ColumnsContainerFacade container : c.getAddedSubList()) {
                BindUtils.addAndRunListener(container.columns, getColumnListener(container.getTd(), true));
            }
        }
    };

    /**
     * One listener per type, created lazily by getColumnListener and never removed from the map.
     */
    private Map<TypeDefinition, ListChangeListener<ColumnFacade>> columnListeners = new HashMap<>();

    /** Rebuilds the table columns from the heading column and the current rule columns. */
    private InvalidationListener columnsListener = o -> {
        // The heading column always comes first, followed by the rule columns in their list order.
        columns.startTransaction();
        columns.clear();
        columns.add(headingColumn);
        columns.addAll(ruleColumns);
        columns.commitTransaction();
    };

    /**
     * Only stores the controller; nothing is listened to until initialize runs.
     */
    public ColumnTableController(TableConfigController controller) {
        this.controller = controller;
    }

    /**
     * A null line is ignored. A line without a resulting type becomes selected but leaves
     * selectedType unchanged. Setting the same type instance again does not invalidate
     * selectedType, so the column is not rebuilt.
     */
    public void setSelectedLine(LineFacade line) {
        if (line != null) {
            selectedLine = line;
            TypeDefinition type = line.getResultingType();
            if (type != null) {
                selectedType.set(type);
            }
        }
    }

    public void initialize(TableColumn<ColumnLineElement, HeadlineFacade> headingColumn,
                    TableColumn<ColumnLineElement, ColumnFacade> ruleColumn,
                    BooleanProperty singleTypeProp,
                    ObservableList<TableColumn<ColumnLineElement, ?>> columnItems) {

        // Must come first: it sets headingKey and ruleColumn, which columnFactory reads. Its
        // immediate run of ruleColumnsListener builds nothing while no type is selected.
        initializeColumns(headingColumn, ruleColumn);

        // Initial rows are built directly rather than through the delayed refresher, so they exist
        // as soon as initialize returns.
        lineItems.setAll(controller.headlines.stream()
                            .map(col -> lineFactory.apply(col))
                            .collect(Collectors.toList()));

        controller.headlines.addListener(hlListener);
        controller.lineRuleChanged.addWeakListener(lineRuleListener);
        BindUtils.addAndRunListener(controller.containers, colContainerListener);

        // If the bound value differs from the default true, this invalidates singleType and
        // ruleColumnsListener switches modes.
        singleType.bind(singleTypeProp);

        // Keeps the caller's column list in step with columns from now on.
        columnsBinding = ListBinding.bindFx(columns, columnItems);
    }

    /**
     * Undoes the hooks set up by initialize and initializeColumns. Per-type listeners are only
     * looked up here, never created.
     */
    public void unbind() {
        singleType.unbind();
        controller.headlines.removeListener(hlListener);
        if (columnsBinding != null) {
            columnsBinding.unbind();
        }
        controller.lineRuleChanged.removeListener(lineRuleListener);
        controller.containers.removeListener(colContainerListener);
        for (ColumnsContainerFacade container : controller.containers) {
            ListChangeListener<ColumnFacade> l = getColumnListener(container.getTd(), false);
            if (l != null) {
                container.columns.removeListener(l);
            }
        }
        if (ruleColumnsBinding != null) {
            ruleColumnsBinding.unbind();
            // Reset to null so a later ruleColumnsListener run finds nothing left to release.
            ruleColumnsBinding = null;
        }
        ruleColumns.removeListener(columnsListener);
    }

    private void initializeColumns(TableColumn<ColumnLineElement, HeadlineFacade> headingColumn,
                    TableColumn<ColumnLineElement, ColumnFacade> ruleColumn) {
        this.headingColumn = headingColumn;
        this.ruleColumn = ruleColumn;

        columns.add(headingColumn);

        // Heading cells are edited as free text on the headline's name, and each edit is recorded
        // under hlNameChanged.
        TableViewSupport.prepareColumnForFreeTextCellBased(headingColumn, cle -> cle.hlProp,
                        hl -> new FxProperty(hl.name), ViewConfigUndoEventKey.hlNameChanged);

        headingKey = ContributionAdapter.getKey(ruleColumn.getText(), null);
        // Registered before ruleColumnsListener first runs, so the first filling of ruleColumns
        // already rebuilds columns.
        ruleColumns.addListener(columnsListener);

        selectedType.addListener((InvalidationListener) o -> {
            // setSingleColumn itself ignores the change in multi-type mode.
            setSingleColumn();
        });

        BindUtils.addAndRunListener(singleType, ruleColumnsListener);
    }

    /**
     * Does nothing without a selected type or in multi-type mode. Otherwise it replaces the rule
     * columns with a freshly built Column, even when the type has not changed.
     */
    private void setSingleColumn() {
        TypeDefinition td = selectedType.get();
        if (td != null) {
            if (singleType.get()) {
                ruleColumns.setAll(columnFactory.apply(td));
            }
        }
    }

    /**
     * With create false this returns null for a type without a listener; with true it creates and
     * stores one.
     */
    private ListChangeListener<ColumnFacade> getColumnListener(TypeDefinition td, boolean create) {
        ListChangeListener<ColumnFacade> listener = columnListeners.get(td);
        if (listener == null && create) {
            columnListeners.put(td, listener = c -> {
                while (c.next()) {
                    // Each sub-change rebuilds from the container's whole current list. Example:
                    // rows A,B,C and facades for A and C: A and C get their facade, B is set to
                    // null. Facades whose headline has no row are skipped.
                    Map<HeadlineFacade, ColumnLineElement> temp = new HashMap<>();
                    for (ColumnLineElement line : lineItems) {
                        temp.put(line.hl, line);
                    }
                    for (ColumnFacade f : c.getList()) {
                        ColumnLineElement line = temp.remove(f.getHl());
                        if (line != null) {
                            line.setColumn(td, f);
                        }
                    }
                    for (ColumnLineElement line : temp.values()) {
                        line.setColumn(td, null);
                    }
                }
            });
        }
        return listener;
    }

    public void switchSingleType() {
        singleType.set(!singleType.get());
    }

    /**
     * Maps every headline to the column rules of the row
     * using each type as a key.
     */
    public class ColumnLineElement {
        /**
         * Headline this row stands for; it is the key used by refresher and the column listeners.
         */
        private final HeadlineFacade hl;
        /**
         * Its value is always the same headline, but it is invalidated when hl.name changes, so
         * the heading cell refreshes on rename.
         */
        private final ObjectBinding<HeadlineFacade> hlProp;
        /**
         * Column facade per type for this row's headline, created lazily.
         */
        private final Map<TypeDefinition, ObjectProperty<ColumnFacade>> colProps = new HashMap<>();

        public ColumnLineElement(HeadlineFacade hl) {
            this.hl = hl;
            hlProp = Bindings.createObjectBinding(() -> hl, hl.name);
        }

        public ObjectProperty<ColumnFacade> getColumnFacadeProperty(TypeDefinition td) {
            ObjectProperty<ColumnFacade> col = colProps.get(td);
            if (col == null) {
                // Initial value comes from the controller's lookup for this type and headline.
                ColumnFacade facade = controller.getColumn(td, hl);
                colProps.put(td, col = new SimpleObjectProperty<>(facade));
            }
            return col;
        }

        /**
         * Creates the property first if this type has none yet.
         */
        public void setColumn(TypeDefinition td, ColumnFacade column) {
            getColumnFacadeProperty(td).set(column);
        }
    }

    /**
     * Keeps its type so columnMapper can match it against affected types; cells are not editable.
     */
    public static class Column extends TableColumn<ColumnLineElement, ColumnFacade> {
        public TypeDefinition td;

        public Column(TypeDefinition td) {
            this.td = td;
            setEditable(false);
        }
    }
}
