/*
 * Turns model changes into targeted table refreshes. It takes three inputs: committed history
 * operations, loaded change records, and metamodel fixed-value changes. Each is reduced to sets of
 * touched types, properties and (property, related element) pairs, and all three go through
 * refreshCompositeChanges. That method decides whether line rules or the filterer are hit, and if
 * so runs a line refresh that a newer affecting change can stop and take over. It then clears
 * cached values of affected variables in every line and collects affected column headlines per
 * container type into a shared map, handed to the cell creator only when runLineRefresh returns
 * true. Listeners are registered in initialize and detached in dispose.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.collections.ListSet;
import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.core.utils.QueueingTrigger;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.history.entities.ChangeRecordChanges;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.DeletionEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.history.entities.transactions.PasteTextTransaction;
import de.evbenia.model.history.process.ChangeRecordUpdater;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMChangeEventKey;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.process.RuleAnalyser;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;

/**
 * Takes model change events and checks if lines, columns and variables are affected.
 */
public class ElementRefresher {
    
    private static final boolean PERFORMANCE_TEST = false;
    
    private TreeStructure tree;
    private TreeStructureRefresher refresher;
    
    /**
     * Created lazily by getColumnsMap and keyed by a container's type. It collects headlines whose
     * column rules match a change, and is copied and reset to null at hand-off under this object's
     * monitor.
     */
    private MapOfSets<TypeDefinition, HeadlineFacade> map;
    /**
     * Refilled on every refreshCompositeChanges call while its own monitor is held, then
     * snapshotted before lines are reset.
     */
    private final ListSet<VariableDefinition> vars = new ListSet<>();
    
    /**
     * Receives the operations of one commit; a null or empty list only ends editing mode.
     * Creations and deletions contribute their element's type. Property events contribute their
     * property. Relation events contribute their property plus a (property, related element) pair.
     * Paste transactions contribute their type and any pasted properties. Other operation kinds
     * add nothing.
     */
    private final QueueingTrigger.Listener<List<IChangeOperation>> changeListener = ops -> {
        if (ops == null || ops.isEmpty()) {
            tree.isEditing = false;
            return;
        }
        
        Set<TypeDefinition> types = new HashSet<>();
        Set<PropertyDefinition> props = new HashSet<>();
        // Arrays use identity equality, so two pairs with equal contents are both kept.
        Set<Object[]> rels = new HashSet<>();
            
        for (IChangeOperation op : ops) {
            if (op instanceof CreationEvent) {
                CreationEvent e = (CreationEvent) op;
                types.add(e.te.getType());
            } else if (op instanceof DeletionEvent) {
                DeletionEvent e = (DeletionEvent) op;
                types.add(e.te.getType());
            } else if (op instanceof PropertyEvent) {
                PropertyEvent e = (PropertyEvent) op;
                props.add(e.history.pd);
            } else if (op instanceof RelationEvent) {
                RelationEvent e = (RelationEvent) op;
                props.add(e.history.pd);
                rels.add(new Object[]{ e.history.pd, e.related });
            } else if (op instanceof PasteTextTransaction) {
                PasteTextTransaction e = (PasteTextTransaction) op;
                types.add(e.getType());
                if (e.pds != null) props.addAll(e.pds);
            }
        }
        
        tree.isEditing = false;
        refreshCompositeChanges(types, props, rels);
    };
    
    /**
     * Change records arrive with their type, property and relation sets already computed and are
     * passed on unchanged.
     */
    private final QueueingTrigger.Listener<ChangeRecordChanges> crListener = dto -> refreshCompositeChanges(dto.types, dto.props, dto.rels);
    
    /**
     * Stores the listener attached to each container so removal detaches exactly that instance.
     */
    private Map<ColumnsContainerFacade, CellSequenceRefresher> cellSequenceRefreshers = new HashMap<>();
    /**
     * Keeps one CellSequenceRefresher on the columns list of each container in the configuration,
     * creating it when a container is added and removing it when the container goes away.
     */
    private ListChangeListener<ColumnsContainerFacade> columnsContainerListener = new ListChangeListener<ColumnsContainerFacade>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends ColumnsContainerFacade> c) {
            while (c.next()) {
                for (ColumnsContainerFacade cont : c.getAddedSubList()) {
                    CellSequenceRefresher listener = new CellSequenceRefresher(cont);
                    cellSequenceRefreshers.put(cont, listener);
                    cont.columns.addListener(listener);
                }
                for (ColumnsContainerFacade cont : c.getRemoved()) {
                    CellSequenceRefresher listener = cellSequenceRefreshers.remove(cont);
                    if (listener != null) {
                        cont.columns.removeListener(listener);
                    }
                }
            }
        }
    };
    
    /**
     * Metamodel changes are filtered by checkMMChanges before anything is refreshed.
     */
    private ChangeTrigger.Listener<List<MMHistoryDataRecord>> mmChecker = t -> checkMMChanges(t.getData());
    
    /**
     * sync1 guards the stop handshake (stoppingThread, stopLineRefresh, wait/notify); sync2 guards
     * claiming refreshThread. The empty arrays serve only as monitors.
     */
    private Object[] sync1 = new Object[0];
    private Object[] sync2 = new Object[0];
    /**
     * Raised by a thread that wants to pre-empt the running refresh; read and reset by the
     * refreshing thread.
     */
    private boolean stopLineRefresh = false;
    /**
     * Thread currently inside doRefreshLines, or null when none is. stoppingThread is the single
     * thread waiting for that refresh to stop.
     */
    private Thread refreshThread = null;
    private Thread stoppingThread = null;
    private static final boolean LINE_DEBUG = false;
    
    
    
    public ElementRefresher(TreeStructure tree) {
        this.tree = tree;
        this.refresher = new TreeStructureRefresher(tree);
    }
    
    
    
    /**
     * Must run after construction for any change to reach this object.
     */
    public void initialize() {
        hookListeners();
    }
    
    
    
    /**
     * Undoes hookListeners and disposes the structure refresher, detaching every column listener
     * still recorded in cellSequenceRefreshers.
     */
    public void dispose() {
        ModelHistoryManager mgr = (ModelHistoryManager) tree.ctx.getEnv().getComponent("HistoryManager");
        mgr.commitNotifier.removeListener(changeListener);
        ChangeRecordUpdater.crLoaded.removeListener(crListener);
        
        refresher.dispose();
        tree.config.containers.removeListener(columnsContainerListener);
        for (ColumnsContainerFacade container : cellSequenceRefreshers.keySet()) {
            container.columns.removeListener(cellSequenceRefreshers.get(container));
        }
        
        MetaModelManager mmm = (MetaModelManager) tree.ctx.getEnv().getComponent("MetaModelManager");
        mmm.changeTrigger.removeListener(mmChecker);
    }
    
    
    
    private void hookListeners() {
        ModelHistoryManager mgr = (ModelHistoryManager) tree.ctx.getEnv().getComponent("HistoryManager");
        mgr.commitNotifier.addListener(changeListener);
        ChangeRecordUpdater.crLoaded.addListener(crListener);
        
        BindUtils.addAndRunListener(tree.config.containers, columnsContainerListener);
        
        MetaModelManager mmm = (MetaModelManager) tree.ctx.getEnv().getComponent("MetaModelManager");
        mmm.changeTrigger.addListener(mmChecker);
    }
    
    
    
    /**
     * Only records keyed propFixedValuesChanged matter; their properties are treated as property
     * changes with no types and no relation pairs, and nothing runs when none are found.
     */
    private void checkMMChanges(List<MMHistoryDataRecord> records) {
        Set<PropertyDefinition> pds = new HashSet<>();
        for (MMHistoryDataRecord record : records) {
            if (record.msg.key == MMChangeEventKey.propFixedValuesChanged) {
                pds.add(record.getPd());
            }
        }
        
        if (!pds.isEmpty()) {
            refreshCompositeChanges(Collections.emptySet(), pds, Collections.emptySet());
        }
    }
    
    
    
    /**
     * Runs four steps in a fixed order: detect whether lines are affected, run or skip the line
     * refresh, reset affected variables, and collect affected columns. Collected columns reach the
     * cell creator only if the refresh step returned true.
     */
    @SuppressWarnings("unchecked")
    private void refreshCompositeChanges(Set<TypeDefinition> types, Set<PropertyDefinition> props, Set<Object[]> rels) {
        
        // Types are checked first and the loop stops at the first match. For example, with types
        // {A} where a line rule contains A, affected becomes true and the property loop is
        // skipped.
        boolean affected = false;
        for (TypeDefinition td : types) {
            if (td != null) {
                if (checkLinesAffected(td)) {
                    affected = true;
                    break;
                }
            }
        }
        
        if (!affected) {
            for (PropertyDefinition pd : props) {
                // Picks the related elements paired with this property by identity. For property P
                // and pairs {(P,x),(Q,y)} this yields [x].
                List<TypedElement> values = new ArrayList<>();
                for (Object[] pair : rels) {
                    if (pd == pair[0]) values.add((TypedElement) pair[1]);
                }
                if (checkLinesAffected(pd, values)) {
                    affected = true;
                    break;
                }
            }
        }
        
        // The refresh runs before variables and columns are collected, and its result decides the
        // hand-off at the end.
        boolean didRefresh = runLineRefresh(affected);
        
        // Variables are checked whether or not any line was affected.
        synchronized (vars) {
        
            vars.clear();
            for (TypeDefinition td : types) {
                if (td == null) continue;
                checkVariableAffected(td);
            }
            for (PropertyDefinition pd : props) {
                List<TypedElement> values = new ArrayList<>();
                for (Object[] pair : rels) {
                    if (pd == pair[0]) values.add((TypedElement) pair[1]);
                }
                checkVariableAffected(pd, values);
            }
            if (!vars.isEmpty()) {
                Set<VariableDefinition> vCopy = new HashSet<>();
                vCopy.addAll(vars);
                runVariableReset(vCopy);
            }
            
        }
        
        // Columns are collected even when no refresh happened. If didRefresh is false the map
        // keeps its entries, and they are handed over together with those of a later successful
        // call.
        for (TypeDefinition td : types) {
            if (td == null) continue;
            fillAffectedColumnRules(td);
        }
        for (PropertyDefinition pd : props) {
            List<TypedElement> values = new ArrayList<>();
            for (Object[] pair : rels) {
                if (pd == pair[0]) values.add((TypedElement) pair[1]);
            }
            fillAffectedColumnRules(pd, values);
        }
        if (!didRefresh) return;
        
        // Copying and then nulling means headlines matched by later calls go into a fresh map.
        synchronized (this) {
            if (map != null) {
                MapOfSets<TypeDefinition, HeadlineFacade> copy = map.getCopy();
                map = null;
                
                if (!copy.isEmpty()) {
                    tree.cellCreator.refreshCells(copy);
                }
            }
        }
    }
    
    
    
    private synchronized MapOfSets<TypeDefinition, HeadlineFacade> getColumnsMap() {
        if (map == null) map = new MapOfSets<>();
        return map;
    }
    
    
    
    /**
     * Returns true on the first line rule whose path contains the type, and in that case also
     * empties the filterer's column filter candidates.
     */
    private boolean checkLinesAffected(TypeDefinition td) {
        for (LineFacade line : tree.config.lineRules.getElementsWithoutNew()) {
            if (RuleAnalyser.containsType(line.getPath(), td, tree.ctx)) {
                tree.filterer.columnFilterCandidates.clear();
                return true;
            }
        }
        return false;
    }
    
    
    
    /**
     * Unlike the type variant, this checks every line rule without stopping early and also asks
     * the filterer; the candidates are cleared if any of them matches.
     */
    private boolean checkLinesAffected(PropertyDefinition pd, List<TypedElement> values) {
        boolean affected = false;
        
        for (LineFacade line : tree.config.lineRules.getElementsWithoutNew()) {
            affected |= RuleAnalyser.containsProperty(line.getPath(), pd, values, tree.ctx);
        }
        
        affected |= tree.filterer.containsProperty(pd, values, tree.ctx);
        if (affected) tree.filterer.columnFilterCandidates.clear();
        
        return affected;
    }
    
    
    
    /**
     * Checks every headline and container pair that has a column. A matching column is dropped
     * from the filter candidates and its headline recorded under the container's type. For
     * example, with headlines H1 and H2 and container C of type T where only C's H2 column
     * matches, the map gains T -> [H2].
     */
    private void fillAffectedColumnRules(TypeDefinition td) {
        
        CollectionsUtil.loop(tree.config.headlines, hl -> {
            CollectionsUtil.loop(tree.config.containers, container -> {
                ColumnFacade facade = container.getColumn(hl);
                if (facade != null) {
                    if (RuleAnalyser.containsType(facade.getPath(), td, tree.ctx)) {
                        tree.filterer.columnFilterCandidates.remove(facade);
                        
                        getColumnsMap().getList(container.getTd()).add(hl);
                    }
                }
            });
        });
    }
    
    
    
    private void fillAffectedColumnRules(PropertyDefinition pd, List<TypedElement> values) {
        
        CollectionsUtil.loop(tree.config.headlines, hl -> {
            CollectionsUtil.loop(tree.config.containers, container -> {
                ColumnFacade facade = container.getColumn(hl);
                if (facade != null) {
                    if (RuleAnalyser.containsProperty(facade.getPath(), pd, values, tree.ctx)) {
                        tree.filterer.columnFilterCandidates.remove(facade);
                        
                        getColumnsMap().getList(container.getTd()).add(hl);
                    }
                }
            });
        });
    }
    
    
    
    /**
     * Adds each variable whose corrected path contains the type.
     */
    private void checkVariableAffected(TypeDefinition td) {
        for (VariableDefinition var : tree.ctx.validationCtx.getAllVariables()) {
            if (RuleAnalyser.containsType(var.getCorrectPath(), td, tree.ctx)) {
                vars.add(var);
            }
        }
    }
    
    
    
    private void checkVariableAffected(PropertyDefinition pd, List<TypedElement> values) {
        for (VariableDefinition var : tree.ctx.validationCtx.getAllVariables()) {
            if (RuleAnalyser.containsProperty(var.getCorrectPath(), pd, values, tree.ctx)) {
                vars.add(var);
            }
        }
    }
    
    
    
    /** Returns false, if the refresh was stopped by another thread or another refresh is running. **/
    private boolean runLineRefresh(boolean affected) {
        // If this change affects lines, another thread is refreshing, and nobody is stopping it
        // yet, this thread becomes the stopper. It raises the flag and waits on sync1 until the
        // refreshing thread reports it stopped. A second affected caller finds stoppingThread set
        // and does not wait.
        if (affected) {
            synchronized (sync1) {
                if (refreshThread != null && stoppingThread == null) {
                    stoppingThread = Thread.currentThread();
                    stopLineRefresh();
                    try {
                        sync1.wait();
                        stoppingThread = null;
                    } catch (InterruptedException e) {
                        stoppingThread = null;
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        
        // Only an affected call that finds no refresh running claims the refresh. Any other call
        // returns at once: true when idle, so columns are handed over, and false while another
        // refresh is still running.
        synchronized (sync2) {
            if (refreshThread == null && affected) {
                refreshThread = Thread.currentThread();
            } else {
                return refreshThread == null;
            }
        }
        
        // Reached only by the claiming thread. A stop request raised after the claim skips
        // doRefreshLines altogether.
        if (refreshThread == Thread.currentThread()) {
            if (!stopLineRefresh) {
                refresher.doRefreshLines(false);
            }
            boolean stopped;
            // Releasing under sync1 lets a waiting stopper see the flag reset and refreshThread
            // null. Example: A is refreshing and B arrives affected, so B sets the flag and waits.
            // A finishes, sees stopped, resets, notifies and returns false. B wakes, claims the
            // refresh, runs it and returns true.
            synchronized (sync1) {
                stopped = stopLineRefresh;
                
                stopLineRefresh = false;
                refreshThread = null;
                if (stopped) {
                    sync1.notifyAll();
                }
            }
            
            return !stopped;
        }
        
        return true;
    }
    
    

    /**
     * Called while sync1 is held; the flag is set before the tree is asked to stop.
     */
    private void stopLineRefresh() {
        stopLineRefresh = true;
        tree.stopRefreshing();
    }
    
    
    
    /**
     * Walks every line from the root and clears the given variables' cached values in each line's
     * context.
     */
    private void runVariableReset(Set<VariableDefinition> vars) {
        TreeLineIterator it = new TreeLineIterator(tree.getRoot());
        while (it.hasNext()) {
            TreeLine line = (TreeLine) it.next();
            resetVariables(line, vars);
        }
    }
    
    
    
    private void resetVariables(TreeItem<LineElement> line, Set<VariableDefinition> vars) {
        LineElement element = line.getValue();
        // Lines without an element or context hold no variable values and are skipped.
        if (element == null || element.ctx == null) return;
        
        element.ctx.clearVariableValues(vars);
    }
    
    
    
    
    /**
     * On any invalidation of one container's columns list, it hands
     * ExecutionEngine.runCollectively a 200 ms interval and a task. The task applies the current
     * column order to every line of the container's type.
     */
    private class CellSequenceRefresher implements InvalidationListener {
        private ColumnsContainerFacade container;
        public CellSequenceRefresher(ColumnsContainerFacade cont) {
            this.container = cont;
        }
        @Override
        public void invalidated(Observable observable) {
            ExecutionEngine.runCollectively(200L, () -> {
                // The copy is taken when the task runs, not when the list was invalidated, so the
                // latest order is used.
                ArrayList<ColumnFacade> newSeq = CollectionsUtil.getArrayListCopy(container.columns);
                System.currentTimeMillis();
                List<TreeItem<LineElement>> affectedLines = tree.findLinesOfType(container.getTd());
                for (TreeItem<LineElement> line : affectedLines) {
                    // Stops part-way if the tree is disposed meanwhile.
                    if (tree.isDisposed()) return;
                    line.getValue().exchangeColumnSequence(tree.config.headlines, newSeq);
                }
            });
        }
    }

    
}
