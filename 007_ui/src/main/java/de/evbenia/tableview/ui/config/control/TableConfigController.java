/*
 * Keeps editable facade lists in step with a TableDescription so a table view's configuration can
 * be edited: line rules, headlines, column containers per line type, per-type colours and the
 * columns that use lower-level functions. initialize() sets mgr and ctx and then calls refresh(),
 * so getMmm() and every path through ctx need it to have run first. A line-rule change flows
 * through notifyLineRuleChanged into affected types, column containers, protection state and the
 * view context, and its repaint runs later through delayedNotification. Column moves and resizes
 * are recorded as undo jobs, and commitChanges() writes the facades back into desc before
 * persistTableDescription() has the manager store it.
 */
package de.evbenia.tableview.ui.config.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.actions.OnCellClickAction;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ListSet;
import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.IEventListener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.tabbedviews.process.CommonConfigController;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.evaluation.entities.functions.LineLevelBelowFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ui.variables.control.VariablesController;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.control.transactions.ColumnConfigurationEvent;
import de.evbenia.tableview.ui.config.control.transactions.LineConfigurationEvent;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.config.jobs.MoveColumnsJob;
import de.evbenia.tableview.ui.config.jobs.ResizeColumnJob;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

/**
 * Serves as the operand container for the view's rules: getPaths() reports every variable, line
 * and column path this controller holds.
 */
@SuppressWarnings("PMD.SingularField")
public class TableConfigController extends CommonConfigController<TableDescription> implements IOperandsContainer {
    public final StringProperty info = new SimpleStringProperty(""); //$NON-NLS-1$
    public final StringProperty responsible = new SimpleStringProperty(""); //$NON-NLS-1$

    public final TransactionalList<LineFacade> lineRules = new TransactionalList<>();
    public final TransactionalList<HeadlineFacade> headlines = new TransactionalList<>();
    public final ObservableList<HeadlineFacade> fixColumns;
    public final TransactionalList<ColumnsContainerFacade> containers;
    public final TransactionalList<TypeDefinition> affectedTypes;
    /**
     * Filled lazily by getColumnsContainer and emptied by refreshColumns; updateColumnContainers
     * reads it but never adds to it.
     */
    private final Map<TypeDefinition, ColumnsContainerFacade> containersPerType; // cache for better performance
    /**
     * Rebuilt by adaptColorsByType; a type is missing both when no line gives it a colour and when
     * its lines disagree.
     */
    public final Map<TypeDefinition, Color> colorsByType; // background color per line type, only for types with a unique color
    /**
     * Set to true only while handleRuleDrop runs handleVariableDrop.
     */
    private boolean dontNotify;
    /**
     * Rebuilt by checkChildFunctions, keyed by container type and holding the headlines of columns
     * whose path contains a lower-level function.
     */
    public final MapOfSets<TypeDefinition, HeadlineFacade> childElementsColumns; // columns per type that use lower level functions

    /**
     * Fired with a column by the Runnable cached in updateColumnContentActions, which runs through
     * delayedNotification.
     */
    public final ChangeTrigger<ColumnFacade> columnContentChanged = new ChangeTrigger<>();
    public final EventType COLUMN_ACTION_CHANGED = new EventType();
    /**
     * Fired with a line from delayed Runnables, and fired with no argument whenever the current
     * role changes.
     */
    public final ChangeTrigger<LineFacade> lineRuleChanged = new ChangeTrigger<>();
    public final EventType SUBVIEW_CLOSED = new EventType();

    /**
     * Notified with each container facade that columnsRefresher creates, before that facade is
     * added to containers.
     */
    public static final EventType ADAPT_COLUMN_CONTAINER = new EventType();

//  Operational Members
    public final VariablesController varController;
    /**
     * Child of the parent context, created in initialize; refreshLineRulesInViewContext rebuilds
     * its lineRules map.
     */
    public ValidationContext ctx;
    public TableDescription desc;

    /**
     * While this is true, registerWidth records nothing, so the width set on a new temporary
     * column never becomes an undo step.
     */
    private boolean creatingTemporaryColumn;

    /**
     * Created on the first call to getEditableProperty; protectionListener assumes that call has
     * already happened.
     */
    private BooleanBinding editable;
    private ChangeTrigger.Listener<Void> protectionListener= (v) -> {editable.invalidate();};

    /**
     * The same instance is passed to runCollectively on every persist request; it commits the
     * facades into desc before the manager stores desc.
     */
    private Runnable persistorJob = () -> {commitChanges(); mgr.persistViewDescription(desc);};

    /**
     * Lets ListRefreshHelper build a facade for each headline description that has none yet.
     */
    private ListRefreshHelper<HeadlineDescription, HeadlineFacade> headlineRefresher = new ListRefreshHelper<HeadlineDescription, HeadlineFacade>() {
        @Override
        public HeadlineFacade createNewFacade(HeadlineDescription hl) {
            return new HeadlineFacade(hl, TableConfigController.this);
        }
    };
    /**
     * Types that already have a container facade in the current columns refresh; refreshColumns
     * empties it, which limits each type to one container.
     */
    private Set<TypeDefinition> doneTds = new HashSet<TypeDefinition>();
    private ListRefreshHelper<ColumnContainer, ColumnsContainerFacade> columnsRefresher = new ListRefreshHelper<ColumnContainer, ColumnsContainerFacade>() {
        @Override
        public ColumnsContainerFacade createNewFacade(ColumnContainer cont) {
            // A container whose type name is unknown, or whose type is already covered, yields
            // null, so no facade is built for it.
            TypeDefinition td = getMmm().getUserType(cont.typeName);
            if (td != null && !doneTds.contains(td)) {
                doneTds.add(td);
                ColumnsContainerFacade container = new ColumnsContainerFacade(cont, TableConfigController.this, td);
                Notifier.notify(ADAPT_COLUMN_CONTAINER, container);
                return container;
            }
            return null;
        }
        @Override
        protected boolean notifyChanged(ColumnsContainerFacade facade) {
            TypeDefinition td = facade.getTd();
            if (doneTds.contains(td)) {
                containers.remove(facade);
                return false;
            }
            doneTds.add(td);
            return true;
        }
    };

    /**
     * Holds one Runnable per line, so every notification for that line passes the same object to
     * runCollectively or to delayedNotifications.
     */
    private Map<LineFacade, Runnable> updateLineContentActions = new HashMap<LineFacade, Runnable>();
    /**
     * Snapshot of headlines taken in removeAdditionalColumns; applyTableChangesToConfig compares
     * against it to detect column moves made in view mode.
     */
    private LinkedList<HeadlineFacade> oldSequence;
    private Map<ColumnFacade, Runnable> updateColumnContentActions = new HashMap<>();
    private final IEventListener languageListener;

    /**
     * Records whether config mode was already on when the curtain opened, so that closing the
     * curtain only leaves a mode it entered itself.
     */
    private boolean configWasAlreadyOn;

    /**
     * Set by the 1500 ms timer in delayedNotification when a run has not finished; until
     * checkLongLastingUpdate clears it, notifications are queued rather than run.
     */
    private boolean longLastingUpdate;
    private ListSet<Runnable> delayedNotifications = new ListSet<>();


    public TableConfigController(TableDescription desc) {

      // Registered first in the constructor. Only changes with equal added and removed counts
      // count as moves: replacements and permutations. Plain inserts or deletes are ignored.
      headlines.addListener((ListChangeListener.Change<? extends HeadlineFacade> c) -> {
        c.next(); //we should only receive this changes during a single operation (which is moving several times within a drop or so).
        if (c.getAddedSize() == c.getRemovedSize()) {
            // This local list shadows the oldSequence field; the field is not touched here.
            List<HeadlineFacade> oldSequence = new LinkedList<>(c.getRemoved());
            List<HeadlineFacade> newSequence = new LinkedList<>(c.getList());
            int from = c.getFrom();
            // A reordering by setAll comes as a permutation, which removes nothing: the whole old
            // sequence is rebuilt from it, element i having moved to getPermutation(i).
            if (c.wasPermutated()) {
                oldSequence = new LinkedList<>(newSequence);
                // Example: [A,B,C] becomes [B,A,C], so getPermutation(0)=1 and
                // getPermutation(1)=0. Slot 0 gets new[1]=A and slot 1 gets new[0]=B, which
                // rebuilds [A,B,C].
                for (int i = c.getFrom(); i < c.getTo(); i++)
                    oldSequence.set(i, newSequence.get(c.getPermutation(i)));
                from = 0;
            }
            if (!CollectionsUtil.equals(oldSequence, newSequence)) {
                // Nothing is recorded outside config mode or while an undo is replaying, so
                // replaying a move does not record a new one.
                if (isInConfigMode() && UndoService.notInUndo())
                    MoveColumnsJob.registerSequence(this, from, oldSequence, newSequence);
            }
        }
      });

      fixColumns = FXCollections.observableArrayList();
      containers = new TransactionalList<>();
      affectedTypes = new TransactionalList<>();
      containersPerType = new HashMap<>();
      colorsByType = new HashMap<>();
      childElementsColumns = new MapOfSets<>();
      // Its boolean result is discarded; the listener is registered in hookOperationalListeners.
      languageListener = (data) -> updateFormat();

      this.desc = desc;
      this.varController = new VariablesController(this);
      // Runs last, after desc and varController are set, because the listeners it registers use
      // them.
      hookOperationalListeners();
    }

    /**
     * ctx is null until initialize() has run, so calling this earlier fails.
     */
    public MetaModelManager getMmm() {
        return ctx.getMmm();
    }

    @Override
    public TableDescription getViewDescription() {
      return desc;
    }

    /**
     * The described view; a controller presenting another kind of view as a table returns that
     * view's description.
     */
    public IViewDescription getDesc() {
      return desc;
    }

    public String getInfo() {
        return info.get();
    }

    public String getResponsible() {
        return responsible.get();
    }

    /**
     * Paths are collected in order: variables without the new placeholder, then the rule of each
     * line facade in lineRules, then each column of each container.
     */
    public List<IOperand> getPaths() {
        List<IOperand> paths = new ArrayList<>();
        paths.addAll(CollectionsUtil.map(varController.variables.getElementsWithoutNew(), var -> var.getCorrectPath()));
        paths.addAll(CollectionsUtil.map(lineRules, line -> line.getParsedRule().getCorrectPath()));
        CollectionsUtil.loop(containers, container -> {
            paths.addAll(CollectionsUtil.map(container.columns, column -> {return column.getPath(); }));
        });
        return paths;
    }

    public BooleanBinding getEditableProperty() {
        // The protector listener is added only once, when the binding is first created. The
        // binding recomputes when currentRole changes, and protector changes invalidate it through
        // protectionListener.
        if (editable == null) {
            ((IViewProtector) getDesc().getProtector()).addChangeListener(protectionListener);
            editable = Bindings.createBooleanBinding(() -> getDesc().getProtector().isEditEnabled(), AccessControlObservables.currentRole);
        }
        return editable;
    }

    public boolean hasLineType(TypeDefinition td) {
        // Types are compared by identity, not by equals.
        return CollectionsUtil.has(lineRules, line -> {return line.getResultingType() == td;});
    }
    public boolean hasAnyLineRule() {
        return CollectionsUtil.has(lineRules, line -> {return line.getResultingType() != null;});
    }

    public ColumnFacade getColumn(TypeDefinition td, HeadlineFacade headline) {
        ColumnsContainerFacade container = getColumnsContainer(td);
        return container != null ? container.getColumn(headline) : null;
    }
    public ColumnsContainerFacade getColumnsContainer(TypeDefinition td) {
        // On a cache miss, containers is searched by type identity and a hit is cached; a miss
        // stays uncached and is searched again on the next call.
        ColumnsContainerFacade container = containersPerType.get(td);
        if (container == null) {
            container = CollectionsUtil.getFirst(containers, candidate -> {return td == candidate.getTd();}); //we can go back to the CFs!
            if (container != null)
                containersPerType.put(td, container);
        }
        return container;
    }


    public void initialize(ValidationContext parentCtx) {
        // The manager is fetched by component name and stored in the inherited mgr field, which
        // persistorJob uses later.
        this.mgr = (TableDescriptionManager)parentCtx.env.getComponent("TableViewsManager");
        // Unless desc.state equals 2, the manager loads the description before its fields are
        // copied into the properties.
        if (desc.state != 2)
                ((TableDescriptionManager) this.mgr).load(desc);

        info.set(desc.info);
        responsible.set(desc.responsibility);

        ctx = new ValidationContext(parentCtx);
        varController.initialize(desc.getVariables(), ctx);
        // Supplies the factory for the placeholder line that lineRules offers for new input; this
        // lambda's ctx parameter shadows the field.
        lineRules.enableNewElement(ctx -> new LineFacade(this));

        refresh();
    }


    /**
     * Lines must be rebuilt before colours and view-context rules are derived from them, and
     * containers before child functions are checked against their columns.
     */
    protected void refresh() {
        refreshHeadlines();
        refreshLines();
        refreshColumns();
        adaptColorsByType();
        refreshLineRulesInViewContext();
        checkChildFunctions();
    }

    private void refreshHeadlines() {
        headlineRefresher.refresh(desc.headlines, headlines);
        // Gives ids to headline facades that the refresh has just created.
        assignIds();
    }

    private void refreshLines() {
        // The whole rebuild is one transaction, so listeners see a single change when it is
        // committed.
        lineRules.startTransaction();
        // Index 0 holds the root line only when the root path is non-empty, and an existing facade
        // is reused only when it wraps the very same description object.
        if (!"".equals(desc.rootLine.path)) {
            LineFacade line = null;
            if (!lineRules.isEmpty()) {
                LineFacade oldRoot = lineRules.get(0);
                if (oldRoot.desc == desc.rootLine)
                    line = oldRoot;
            }
            if (line == null) {
                line = new LineFacade(this);
                lineRules.add(line);
            }
            refreshRootLine(line);
        }
        for(int i = 0; i < desc.childLines.size(); i++) {
            LineDescription childDesc = desc.childLines.get(i);
            LineFacade childLine = null;
            if (lineRules.size() > i + 1) {  //+1 because of root line!
                LineFacade oldLine = lineRules.get(i + 1);
                if (oldLine.desc == childDesc)
                    childLine = oldLine;
            }
            if (childLine == null) {
                childLine = new LineFacade(this);
                lineRules.add(childLine);
            }
            // A reused facade and a newly built one are both refreshed from the current child
            // description.
            childLine.refresh(childDesc);
        }
        lineRules.commitTransaction();
    }

    /**
     * A subclass can override this to refresh its root line in another way.
     */
    protected void refreshRootLine(LineFacade line) {
        line.refresh(desc.rootLine);
    }

    private void refreshColumns() {
        // Both are cleared before the refresh, so the cache cannot return containers from a
        // previous refresh and doneTds starts empty.
        doneTds.clear();
        containersPerType.clear();
        columnsRefresher.refresh(desc.columns, containers);
    }


    /**
     * Example: lines of type A red, A red and B blue, B green give {A: red}. B is dropped because
     * its colours differ, and a single colour for a type is kept.
     */
    public void adaptColorsByType() {
        colorsByType.clear();
        Set<TypeDefinition> doubleColors = new HashSet<>();
        for (LineFacade line: lineRules.getElementsWithoutNew()) { //we need to refresh that from top to bottom
            if (line == null)
                continue;
            if (line.getBGColor() == null)
                continue;
            TypeDefinition td = line.getResultingType();
            if (td == null)
                continue;
            if (!colorsByType.containsKey(td))
                colorsByType.put(td, line.getBGColor());
            else if (!colorsByType.get(td).equals(line.getBGColor()))
                doubleColors.add(td); //we cannot use type as key if the user has more than one color for a specific type
        }
        for (TypeDefinition td: doubleColors)
            colorsByType.remove(td);
    }


    /**
     * Each pass also rebuilds every line's relEditability and then maps its parsed rule to its
     * editability, in list order.
     */
    public void refreshLineRulesInViewContext() {
        ctx.lineRules.clear();
        for (LineFacade line: lineRules.getElementsWithoutNew()) { //we need to refresh that from top to bottom
            if (line == null)
                continue;
            updateLineRelatedTypes(line);
            ParsedRule rule = line.getParsedRule();
            ctx.lineRules.put(rule, line.isEditable());
        }
    }

    public boolean hasChildFunctions() {
        return !childElementsColumns.isEmpty();
    }

    /**
     * Each container's columns are tested for lower-level functions in their path, and their
     * headlines are stored under the container's type.
     */
    private void checkChildFunctions() {
        childElementsColumns.clear();
        CollectionsUtil.loop(containers, container -> {
            List<HeadlineFacade> affected = CollectionsUtil.map(container.columns, column -> {
                return LineLevelBelowFunction.checkLowerLevelFunctions(column.getPath()) ? column.getHl() : null;
            });
            if (!affected.isEmpty())
                childElementsColumns.getList(container.getTd()).addAll(affected);
        });
    }


//  per view changes of the format (on language change)
    protected boolean updateFormat() {
        return !CollectionsUtil.filter(containers, container -> {
            return !CollectionsUtil.filter(container.columns, column -> {
                return column.getRuleManager().updateFormatter();
            }).isEmpty();
        }).isEmpty();
    }


    public void persistTableDescription() {
        // The delay of 200 is passed to runCollectively, together with the same job instance on
        // every call.
        ExecutionEngine.runCollectively(200, persistorJob);
    }

    /**
     * Hides each line (the new placeholder excluded) and each column whose path the current role
     * may not see, and shows the rest.
     */
    public void refreshProtectionState() {
        for (LineFacade line: lineRules.getElementsWithoutNew()) {
            refreshProtectionState(line);
        }
        CollectionsUtil.loop(containers, container -> {
            CollectionsUtil.loop(container.columns, column -> {
                refreshProtectionState(column);
            });
        });
    }


    protected void refreshProtectionState(LineFacade line) {
        line.setDontShow(!AccessControlObservables.canShow(line.getPath()));
    }

    protected void refreshProtectionState(ColumnFacade column) {
        column.setDontShow(!AccessControlObservables.canShow(column.getPath()));
    }



    /**
     * Existing non-zero ids are collected first. Each headline still at 0 draws from 0 to 254
     * until it gets an unused non-zero value, and the id is then copied into the wrapped headline.
     * Example: used {3,7}, a draw of 7 is retried and 12 is taken.
     */
    protected void assignIds() {
        Set<Integer> ids = new HashSet<>(CollectionsUtil.map(headlines, hl -> {return hl.id != 0 ? hl.id : null;}));
        CollectionsUtil.loop(headlines, hl -> {
            while (hl.id == 0) {
                int id = (int)(Math.random() * 255); //byte
                if (!ids.contains(id) && id != 0) {
                    ids.add(id);
                    hl.id = id;
                }
            }
            if (hl.headline != null)
                hl.headline.id = hl.id;
        });
    }


//  Add / Delete / Adapt
    public void notifyChildLineVisibilityChanged() {
        refreshLineRulesInViewContext();
        updateVarController();
    }

    /**
     * A move that isSameTypeWithOtherLine accepts is added to the top transaction, so undo reverts
     * it together with the earlier moves; any other move opens and commits its own transaction.
     */
    public void lineMoved(LineFacade line, int oldIndex, int newIndex) {
        if (oldIndex == newIndex)
            return;
        LineConfigurationEvent event = new LineConfigurationEvent(line, ViewConfigUndoEventKey.lineMoved, oldIndex);
        ITransaction last = getTopTransaction();
        if (last instanceof LineConfigurationEvent && ((LineConfigurationEvent)last).isSameTypeWithOtherLine(event))
                last.add(event);
        else
                addAndCommitTransaction(event);
        notifyChildLineVisibilityChanged();
    }

    /**
     * Puts the line back at the index without recording an undo step, then refreshes the view
     * context.
     */
    public void moveLineBack(LineFacade line, int index) {
        lineRules.remove(line);
        lineRules.add(index, line);
        notifyChildLineVisibilityChanged();
    }

    /**
     * Affected types must be updated first, because updateColumnContainers builds containers from
     * them; the repaint comes last and is delayed.
     */
    public void notifyLineRuleChanged(LineFacade lineFacade) {
        updateAffectedTypes();
        updateColumnContainers();
        refreshProtectionState(lineFacade);
        updateVarController();
        refreshLineRulesInViewContext();
        updateLineContent(lineFacade);
    }

    public void updateLineContent(LineFacade lineFacade) {
        delayedNotification(getUpdateLineContentAction(lineFacade));
    }

    private Runnable getUpdateLineContentAction(LineFacade line) {
        Runnable action = updateLineContentActions.get(line);
        if (action == null)
            updateLineContentActions.put(line, action = () -> {lineRuleChanged.changed(line);});
        return action;
    }

    /**
     * Rebuilds the map of related types to their editability, keeping earlier values. The first
     * pass covers the result types of non-root lines whose base type is this line's type,
     * defaulting to 0. The second covers the segment types of direct navigation columns in this
     * type's container, defaulting to 1 when the column is editable and 0 otherwise.
     */
    private void updateLineRelatedTypes(LineFacade facade) {
        if (facade == null)
            return;
        Map<TypeDefinition, Integer> old = new HashMap<>();
        for (TypeDefinition td: facade.relEditability.keySet()) {
            old.put(td, facade.relEditability.get(td));
        }
        facade.relEditability.clear();

        //we also have to set the types of all rules which have the same base type as this rule!
        TypeDefinition lineTd = facade.getResultingType();
        // Starts at 1, so the line at index 0, the root, is never counted as related.
        for (int i = 1; i < lineRules.size(); i++) {
            LineFacade line = lineRules.get(i);
            ParsedRule rule = line != null ? line.getParsedRule() : null;
            if (rule == null || lineTd != rule.getBaseType())
                continue;
            TypeDefinition td = rule.getResultingType();
            if (td != null && !td.isBaseType() && (!facade.relEditability.containsKey(td))) {
                    Integer oldValue = old.get(td);
                    facade.relEditability.put(td, oldValue !=  null ? oldValue : 0);
            }
        }



        ColumnsContainerFacade container = getColumnsContainer(lineTd);
        if (container != null) {
            CollectionsUtil.loop(container.columns, (column) -> {
                IOperand path = column.getPath();
                // Only plain navigation segments without a variable are used; all other column
                // paths are skipped.
                if (!(path instanceof NavigationSegment && ((NavigationSegment) path).var == null)) //we only care for segments of the orig type.
                    return;
                TypeDefinition segmentType = path.getSegmentType();
                if (segmentType != null && !segmentType.isBaseType() && !facade.relEditability.containsKey(segmentType)) {
                    Integer oldEditability = old.get(segmentType);
                    if (oldEditability == null)
                        oldEditability = column.isEditable() ? 1 : 0;
                    facade.relEditability.put(segmentType, oldEditability);
                }
            });
        }
    }


    /**
     * Only when there are no lines and the metamodel has exactly one type does this fill the new
     * placeholder with that type's name and make it editable; it returns whether it did so.
     */
    public boolean setSingleRootRuleType() {
        if (lineRules.getElementsWithoutNew().isEmpty() && getMmm().getMetaModel().types.size() == 1) {
            LineFacade newLine = lineRules.getNewElement();
            newLine.use(newLine.controller);
            newLine.getRuleManager().applyText(getMmm().getMetaModel().types.get(0).getName());
            newLine.setEditEnabled(true, false);
            return true;
        }
        return false;
    }

    private void updateAffectedTypes() {
        // Unique non-base result types of the lines, in line order; lines without a type add
        // nothing.
        affectedTypes.setAll(CollectionsUtil.mapUnique(lineRules.getElementsWithoutNew(), line -> {
            ParsedRule rule = line.getParsedRule();
            TypeDefinition td = rule.getResultingType();
            return td != null && !td.isBaseType() ? td : null;
        }));
    }

    /**
     * Rebuilds containers in the order of affectedTypes. A facade cached for a type is reused;
     * otherwise one is built from the column container whose type name matches, or from null if
     * none matches, and then refreshed.
     */
    public void updateColumnContainers() {
        containers.setAll(CollectionsUtil.map(affectedTypes, td -> {
            ColumnsContainerFacade facade = containersPerType.get(td);
            if (facade == null) {
                ColumnContainer container = desc != null ? CollectionsUtil.getFirst(desc.columns, cand -> {return td.getName().equals(cand.typeName);}) : null;
                facade = new ColumnsContainerFacade(container, this, td);
                facade.refresh();
            }
            return facade;
        }));
    }

    /**
     * Example: the reference at index 2 with count 2 gives new columns at 2 and 3, and the
     * reference moves to 4. An unknown or null reference appends instead. Ids are assigned after
     * each insert.
     */
    public List<HeadlineFacade> insertColumn(HeadlineFacade ref, int count) {
        List<HeadlineFacade> hls = new LinkedList<>();
        int pos = headlines.indexOf(ref);
        if (pos < 0) //no or unknown reference: append at the end
                pos = headlines.size();
        synchronized(headlines) {
            headlines.startTransaction();
            for (int i = 0; i < count; i++) {
                HeadlineFacade hl = new HeadlineFacade(null, this);
                hl.setKey(I18NKeys.tempColumnName);
                hl.setWidth(100);
                if (pos < headlines.size())
                        headlines.add(pos, hl);
                else
                        headlines.add(hl);
                    hls.add(hl);
                pos = pos + 1;
                assignIds();
            }
        }
        headlines.commitTransaction();
        return hls;
    }

    public void registerWidth(HeadlineFacade hl, int oldWidth) {
        // Records the old width only in config mode, outside undo replay and outside
        // temporary-column creation.
        if (isInConfigMode() && !creatingTemporaryColumn && UndoService.notInUndo())
            ResizeColumnJob.registerWidth(hl, oldWidth);
    }

    public void columnFixChanged(HeadlineFacade hl) {

    }


//  Use in view mode
    public void addAdditionalColumns( int width) { //adds temporary columns until the width is filled
        if (desc.getProtector().isEditEnabled()) {
            applyTableChangesToConfig();
            int cWidth = 0;
            synchronized(headlines) {
                for (HeadlineFacade hl: headlines) {
                    if (hl != null)
                        cWidth += hl.getWidth();
                }

                headlines.startTransaction();
                do {
                    HeadlineFacade hl = createTemporaryColumn();
                    cWidth += hl.getWidth();
                } while (cWidth < width);
            }
            headlines.commitTransaction();
        }
    }

    /**
     * A temporary column with non-blank content in any container becomes permanent. One still
     * carrying the default temporary name is removed, and a renamed one is kept as permanent.
     */
    public void removeAdditionalColumns() {
        synchronized(headlines) {
            headlines.startTransaction();
            Iterator<HeadlineFacade> it = headlines.iterator();
            while (it.hasNext()) {
                HeadlineFacade hl = it.next();
                if (hl == null || !hl.isTemporary)
                    continue;
                for (ColumnsContainerFacade container: containers) {
                    if (container == null)
                        continue;
                    ColumnFacade column = container.getColumn(hl);
                    if (column != null && !"".equals(column.getRuleManager().getText().trim())) {
                        hl.isTemporary = false;
                        break;
                    }
                }

                if (hl.isTemporary && I18NMessages.getMessage(I18NKeys.tempColumnName).equals(hl.getName()))
                    it.remove();
                else if (hl.isTemporary)
                    hl.isTemporary = false;
            }
            headlines.commitTransaction();
            // Widths are remembered after the temporary columns are gone, so their widths are not
            // taken as original widths.
            rememberOrigWidths(); //do that so that we do not store the information of new headlines...
            // The sequence snapshot excludes temporary columns, so the next comparison records only
            // real moves. It is taken under the lock, so no other thread changes the list meanwhile.
            oldSequence = new LinkedList<>(headlines); //we have to destroy the old sequence (but not for temporary columns)
        }
    }

    /**
     * The flag stays set only around setWidth and add, so registerWidth skips just this column's
     * setup.
     */
    private HeadlineFacade createTemporaryColumn() {
        creatingTemporaryColumn = true;
        HeadlineFacade hl = new HeadlineFacade(null, this);
        hl.setKey(I18NKeys.tempColumnName);
        hl.setWidth(100);
        hl.isTemporary = true;
        headlines.add(hl);
        creatingTemporaryColumn = false;
        return hl;
    }

    /**
     * Records a move when the headline order differs from the snapshot. Width changes are recorded
     * between registerCover and commitCover, and only for headlines with a description whose width
     * differs from the remembered one.
     */
    private void applyTableChangesToConfig() {
        if (oldSequence != null && !CollectionsUtil.equals(oldSequence, headlines))
            MoveColumnsJob.registerSequence(this, 0, oldSequence, headlines);
        ResizeColumnJob.registerCover(this);
        CollectionsUtil.loopOnce(headlines, hl -> {
            if (hl.headline != null && !hl.isOrigWidth()) { //we need to check if the hl is new (just added from addtional-column)!
                ResizeColumnJob.registerWidth(hl, hl.headline.width);
            }
        });
        ResizeColumnJob.commitCover(this);
    }

    private void rememberOrigWidths() {
        // Only for an editable view, matching addAdditionalColumns, which only records the widths
        // remembered here when editing is enabled.
        if (desc.getProtector().isEditEnabled()) {
            CollectionsUtil.loopOnce(headlines, hl -> hl.rememberWidth());
        }
    }

    /**
     * The action change is recorded and committed first; when an action is set, editing is
     * switched off before the transaction is committed again.
     */
    public void columnActionChanged(ColumnFacade column, OnCellClickAction old) {
        addAndCommitTransaction(new ColumnConfigurationEvent(column, ViewConfigUndoEventKey.columnActionChanged, old));
        if (column.action != null)
                column.setEditEnabled(false, false); //this may not be set if we have an action...
        commitTransaction();
        column.isTemplateChange = true;
    }

    public void updateColumnContent(ColumnFacade column, boolean withChildFunctions) {
        // Columns with lower-level functions are recomputed before the repaint notification is
        // queued.
        if (withChildFunctions)
                checkChildFunctions();
        delayedNotification(getUpdateColumnContentAction(column));
    }

    private Runnable getUpdateColumnContentAction(ColumnFacade column) {
        Runnable action = updateColumnContentActions.get(column);
        if (action == null)
            updateColumnContentActions.put(column, action = () -> {columnContentChanged.changed(column);});
        return action;
    }

    public void notifyColumnLinkChanged(ColumnFacade column) {
        Notifier.notify(COLUMN_ACTION_CHANGED, column);
    }


    private void updateVarController() {

    }



    /**
     * Opens a transaction when properties or variables were dropped, but only variables are
     * applied; without a column to mark, the transaction is rolled back.
     */
    public ColumnFacade handleRuleDrop(ColumnsContainerFacade container, ColumnFacade facade, List<PropertyDefinition> pds, List<VariableDefinition> vars, boolean copy) { //returns the column to be marked, or null
        ColumnFacade tobeMarked = null;
        boolean didSomething = !pds.isEmpty() || !vars.isEmpty();
        if (didSomething)
                addTransaction(new ColumnConfigurationEvent(this, ViewConfigUndoEventKey.columnRuleDrop, null));
        dontNotify = true;
        if (!vars.isEmpty())
                tobeMarked = handleVariableDrop(container, facade, vars, copy);
        dontNotify = false;
        if (didSomething) {
            if (tobeMarked == null)
                    rollbackCurrentTransaction();
            else
                    commitTransaction();
        }
        return tobeMarked;
    }



    /**
     * Removes the variables from the caller's list one by one and fills consecutive columns, up to
     * the last column, where the rest stay in the list. When copying, a new column is inserted first
     * for each variable. Returns the column after the last filled one, or the last column if it was
     * filled, and null as soon as a column rejects its variable.
     */
    private ColumnFacade handleVariableDrop(ColumnsContainerFacade container, ColumnFacade facade, List<VariableDefinition> vars, boolean copy) {
        while (!vars.isEmpty()) {
            if (copy) { //we need to create a new column
                // With no target facade the new column is appended at the end; the column for the
                // inserted headline is then taken from the same container.
                List<HeadlineFacade> hls = insertColumn(facade != null ? facade.getHl() : null, 1);
                facade = container.getColumn(hls.get(0));
            }
            VariableDefinition var = vars.remove(0);
            // The variable is already removed from the list, and the remaining variables stay in
            // it for the caller.
            if (!facade.setVariableDefinition(var))
                    return null;
            ColumnFacade next = getNextFacade(facade);
            if (next == null)
                    break;
            facade = next;
        }
        checkChildFunctions();
        return facade;
    }

    /**
     * Returns the column of the next headline in the same container, or null when the facade's
     * headline is the last one.
     */
    ColumnFacade getNextFacade(ColumnFacade facade) {
        int index = headlines.indexOf(facade.getHl());
        if (index == headlines.size() - 1)
                return null;
        HeadlineFacade newHl = headlines.get(index + 1);
        return facade.container.getColumn(newHl);
    }


    /**
     * The first non-deleted line whose commit succeeds becomes rootLine and the rest become child
     * lines. Example: a deleted first line makes the second line the root. Temporary headlines are
     * left out, and ids are assigned so new headlines get one.
     */
    public boolean commitChanges() {
        desc.info = getInfo();
        desc.responsibility = getResponsible();

        desc.variables.clear();
        if (varController.validationCtx != null)
                desc.getVariables().addAll(varController.validationCtx.variables);


        desc.childLines.clear();
        boolean first = true;
        for (LineFacade facade: lineRules.getElementsWithoutNew()) {
            if (!facade.isDeleted() && facade.commitChanges()) {
                if (first) {
                    desc.rootLine = facade.desc;
                    first = false;
                } else
                        desc.childLines.add(facade.desc);
            }
        }

        desc.headlines.clear();
        //similar to the line controller we have to remove temporary columns.
        desc.headlines.addAll(CollectionsUtil.map(headlines, headlineFacade -> {
            if (!headlineFacade.isTemporary) {
                headlineFacade.update();
                return headlineFacade.headline;
            } else
                return null;
        }));
        assignIds();//persists "random" assigned ids.

        desc.columns.clear();;
        // Each container commits its own changes before its element is stored.
        desc.columns.addAll(CollectionsUtil.map(containers, containerFacade -> {
            containerFacade.commitChanges();
            return containerFacade.getElement();
        }));
        return true; //all (most) of the checking for valid values is done in the sub-facades
    }

//  Hooks


    private void hookOperationalListeners() {
            // Role changes update visibility and fire lineRuleChanged with no argument; any change
            // to lineRules recomputes affectedTypes.
            AccessControlObservables.currentRole.addListener((ov) -> {refreshProtectionState(); lineRuleChanged.changed();});
            lineRules.addListener((ListChangeListener.Change<? extends LineFacade> c) -> {updateAffectedTypes();});
            I18NMessages.languageListeners.addListener(languageListener);
    }

    /**
     * Opening the curtain enters config mode only when editing is enabled. Closing it leaves
     * config mode only when the curtain entered it, that is, when config mode was off before.
     */
    public void toggleConfigFromCurtain(boolean show) {
            if (show) {
                if (desc.getProtector().isEditEnabled()) {
                    configWasAlreadyOn = isInConfigMode();
                    setInConfigMode(true);
                }
            } else if (!configWasAlreadyOn) {
                setInConfigMode(false);
                configWasAlreadyOn = false;
            }
    }


    /**
     * Switches to config mode and makes sure at least one temporary column exists when editing is
     * enabled.
     */
    public void openedConfigFromDialog() {
            if (desc.getProtector().isEditEnabled()) {
                setInConfigMode(true);
                if (!CollectionsUtil.has(headlines, hl -> {return hl != null && hl.isTemporary;}))
                        createTemporaryColumn();
            }
    }

    protected void configActivated() {
    }

    /**
     * Temporary columns are removed on a new thread, and notifications queued during a long update
     * are flushed.
     */
    protected void configDeactivated() {
        ExecutionEngine.runInNewThread(() -> removeAdditionalColumns());
        checkLongLastingUpdate();
    }


    /**
     * A daemon timer checks after 1500 ms whether runCollectively has returned; if not,
     * longLastingUpdate is set, and from then on runnables are queued in delayedNotifications.
     */
    private void delayedNotification(Runnable runnable) {
        if (!longLastingUpdate) {
            boolean[] stillUpdating = { true };
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                     public void run() {
                        if (stillUpdating[0])
                                longLastingUpdate = true;
                        timer.cancel();
                      }
            }, 1500);

            ExecutionEngine.runCollectively(50, runnable);
            stillUpdating[0] = false;
        } else
                delayedNotifications.add(runnable);
    }

    /**
     * The queue is swapped for a new one before its runnables are run on a new thread, so
     * notifications queued meanwhile go to the fresh list.
     */
    public void checkLongLastingUpdate() {
        if (longLastingUpdate) {
            longLastingUpdate = false;
            if (!delayedNotifications.isEmpty()) {
                List<Runnable> list = delayedNotifications;
                delayedNotifications = new ListSet<Runnable>();
                ExecutionEngine.runInNewThread(() -> {
                    for (Runnable r: list)
                            r.run();
                });
            }
        }
    }

    public void dispose() {
        // Removes this controller from the Notifier; the role, line-rule and language listeners
        // stay registered.
        Notifier.removeListener(this);
    }

    @Override
    public void unregisterUndoManager() {
        super.unregisterUndoManager();
        for (ColumnsContainerFacade container: containers) {
        }
    }

}
