/*
 * Builds cell factories and sizing helpers for JavaFX TreeViews. Each factory installs TreeCells
 * that render an item as text (plain, formatted, through fix-value or proposal converters, or as a
 * reusable template node). Where the cells are editable, a popup editor's committed value is
 * written through SetValueJob, and only after that job's context reports it enabled. Converters
 * for fix-value and proposal cells live in two static maps shared across trees, keyed by item
 * identity and tree, so the display code and the editor use the same converter. Click,
 * double-click and drag-and-drop behaviour is looked up by the tree's id when a cell is created,
 * and addSizeFitter resizes the tree to its expanded rows, retrying for a while until cells have
 * skins.
 */
package de.evbenia.core.ui.controls.table;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.ProposingEditor;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.TreeCellSkin;
import javafx.scene.control.skin.TreeViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Used only through static members; state lives in the two converter maps and in per-factory
 * editor maps captured by the returned callbacks.
 */
public class TreeViewSupport {

    /**
     * Shared by all trees built through this class. Entries are keyed by item and tree, created on
     * first display and removed when a cell's index goes negative or a fix-value cell changes its item.
     */
    public static Map<ConverterKey<?>, FixValueConverter<?>> converters = new HashMap<>();
    /**
     * Counterpart of converters for proposal cells, with the same keys; entries leave this map
     * only when a cell's index goes negative.
     */
    public static Map<ConverterKey<?>, ProposalConverter<?>> proposalConverters = new HashMap<>();

    /**
     * With no updater each cell shows item.toString(), or no text when it is empty.
     */
    public static <R> void prepareCellFactory(TreeView<R> table) {
        
        prepareCellFactory(table, (Consumer<TreeCell<R>>) null);
    }
    
    /**
     * Every update also sets the cell id from idProvider, which is called with a null item for
     * empty cells and so must accept null.
     */
    public static <R> void prepareCellFactory(TreeView<R> table, Function<R, String> idProvider) {
        
        Consumer<TreeCell<R>> updater = cell -> {
            R item = cell.getItem();
            if (item != null)
                cell.setText(item.toString());
            else 
                cell.setText(null);
            cell.setId(idProvider.apply(item));
        };
        
        prepareCellFactory(table, updater);
    }
    
    /**
     * The public prepareCellFactory forms end here. A non-null updater fully replaces the default
     * text logic in updateItem, and the cells edit by treating each item as a StringProperty.
     */
    private static <R> void prepareCellFactory(TreeView<R> table, Consumer<TreeCell<R>> updater) {
    
        table.setCellFactory(view -> {
            
            TreeCell<R> cell = new TreeCell<R>() {
                
                // Screen position of the last mouse press, passed to the editor as its click
                // point; null until the first press.
                Point2D lastClick;
                
                // prepateFactory
                {
                    addEventHandler(MouseEvent.MOUSE_PRESSED, e -> lastClick = new Point2D(e.getScreenX(), e.getScreenY()));
                }
                
                @Override
                protected void updateItem(Object item, boolean empty) {
                    
                    super.updateItem((R) item, empty);
                    
                    // The updater runs after super.updateItem, so it reads the new item through
                    // getItem().
                    if (updater != null)
                        updater.accept(this);
                    else if (item != null && !empty)
                        setText(item.toString());
                    else
                        setText(null);
                }
                
                /*
                 * EditSupport 
                 */
                @Override
                public void startEdit() {
                
                    // A second startEdit while the popup is open is ignored, so one cell has at
                    // most one editor.
                    if (isEditing())
                        return;
                    
                    // The whole tree's context is asked whether SetValueJob may run; when it is
                    // disabled the cell never enters editing state.
                    JobContext ctx = JobContextProvider.getContext(table);
                    
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (!ctx.isEnabled())
                        return;
                    
                    // Editing state is set before the editor opens because the commit handler
                    // checks isEditing() and drops commits otherwise.
                    super.startEdit();
                    
                    FreeTextEditor editor = new FreeTextEditor();
                    
                    editor.setOnCommit(text -> {
                        
                        // The value reaches the item only through the job; cancelEdit then leaves
                        // edit mode rather than commitEdit.
                        if (isEditing()) {
                            sendValue(getItem(), text);
                            cancelEdit();
                        }
                    });
                    
                    editor.setOnHide(o -> {
                        // Closing the popup in any way ends editing, so the next startEdit is not
                        // blocked by isEditing().
                        cancelEdit();
                    });
                    
                    editor.show(this, getText(), lastClick);
                }
                
                // A null text is sent as an empty string and non-string values are dropped. The
                // item must be a StringProperty: it is cast to one and becomes the property the
                // job writes, with this cell as anchor.
                private void sendValue(Object item, Object txt) {
                    
                    if (txt == null)
                        txt = "";
                    
                    if (txt instanceof String) {
                        
                        SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<String>(item);
                        ctx.prop = (ObservableValue<String>) ((StringProperty)item);
                        ctx.value = (String) txt;
                        ctx.anchor = this;
                        
                        SetValueJob.COMMAND.execute(ctx);
                    }
                }
            };
            
            return cell;
        });
    }
    
    public static <R, C> Callback<TreeView<R>, TreeCell<R>> forFixValueEditor(Function<R, Property<C>> property,
                                                                              Function<R, List<C>> filteredValues,
                                                                              List<C> values,
                                                                              Function<C, Object> formatter) {
        
        // Delegates with no labels, so the editor shows values through the formatter.
        return forFixValueEditor(property, filteredValues, values, null, formatter);                                                                          
    }
    
    /**
     * Returns a factory whose cells show the item's property through a shared FixValueConverter
     * and edit it with a FixValueEditor over values, narrowed per item by filteredValues. labels
     * take precedence over formatter when both are given.
     */
    public static <R, C> Callback<TreeView<R>, TreeCell<R>> forFixValueEditor(Function<R, Property<C>> property,
                                                                              Function<R, List<C>> filteredValues,
                                                                              List<C> values,
                                                                              II18nMsg[] labels,
                                                                              Function<C, Object> formatter) {
        
        Map<TreeView<R>, FixValueEditor<R, C>> editors = new HashMap<>();
        
        return view -> {

            TreeCell<R> cell = new TreeCell<R>() {
                
                public void updateIndex(int newIndex) {
                
                    // Index -1 means the cell is taken out of use, so its converter entry is
                    // dropped. With no item the key's hashCode throws NullPointerException, which
                    // is silenced; any other exception is printed, and the index update still
                    // happens.
                    if (newIndex < 0)
                        try {
                            converters.remove (getConverterKey(getItem(), view));
                        }
                        catch (Exception e) {
                            if (! (e instanceof NullPointerException))
                                e.printStackTrace();
                        }
                    
                    super.updateIndex(newIndex);
                };
                
                @Override
                protected void updateItem(Object item, boolean empty) {

                    // The previous item's entry is removed before the new item is set, so the map
                    // tracks items being shown; a cell re-showing the same object keeps its entry.
                    R oldItem = getItem();
                    if (oldItem != null && oldItem != item)
                        converters.remove(getConverterKey(oldItem, view));

                    super.updateItem((R) item, empty);

                    if (item != null && !empty) {
                        
                        // Items that are already string expressions skip the converter and show
                        // their own string.
                        if (item instanceof StringExpression) {
                            
                            setText( ((StringExpression)item).get());
                            return;
                        }
                        
                        // The converter is created on first display and found again by startEdit
                        // and sendValue through an equal key.
                        ConverterKey key = getConverterKey((R) item, view);
                        FixValueConverter<?> converter = converters.get(key);
                        
                        if (converter == null) {
                            converter = new FixValueConverter<C>(property.apply((R) item), values, formatter);
                            converters.put(key, converter);
                        }
                        
                        setText( converter.get());
                    }
                    else
                        setText(null);
                }

                /*
                 * Editing support
                 */
                @Override
                public void startEdit() {

                    if (isEditing())
                        return; // already editing

                    JobContext ctx = JobContextProvider.getContext(view);
                    
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (!ctx.isEnabled())
                        return;
                    
                    // Get the editor
                    FixValueEditor<R, C> editor = editors.get(view);
                    
                    if (editor == null) {
                        
                        // Editor choice: labels first, then formatter; with neither no editor is
                        // built and the cell stays out of edit mode.
                        if (labels != null)
                            editor = new FixValueEditor<R, C>(filteredValues, values, labels);
                        else if (formatter != null)
                            editor = new FixValueEditor<R, C>(filteredValues, values, formatter);
                        if (editor == null)
                            return;
                    }
  
                    // Declare that editing starts
                    super.startEdit();

                    // Update the editor
                    editor.onCommit = value -> {
                        
                        // The handler is set on each start, so the value goes to the item this
                        // cell shows now.
                        sendValue(getItem(), value);
                    };
                    
                    editor.onHide = o -> {
                        
                        cancelEdit();
                    };
                    
                    // The converter entry is created again if another cell dropped it. StringExpression
                    // items use their own string instead.
                    Object value = getItem();
                    // The editor starts from the current choice: a StringExpression's own string,
                    // or else the converter's element, which getConverter creates again if another
                    // cell removed the entry.
                    Object element = value instanceof StringExpression ? ((StringExpression) value).get() 
                                                                       : (C) getConverter(value).getElement();
                                                                       
                    // When show returns false the editor did not open, and the cell leaves edit
                    // mode at once.
                    if (!editor.show(this, (R) value, (C) element))
                        cancelEdit();                            
                }
                
                private void sendValue(Object item, Object value) {
                    
                    // The converter, not the raw property, is the job's target, so the write goes
                    // through it; the cell stays in edit mode until the editor hides.
                    SetValueJob.SetValueContext<C> ctx = new SetValueJob.SetValueContext<C>(item);
                    
                    FixValueConverter<?> converter = getConverter(item);
                    
                    ctx.prop = (ObservableValue<C>) converter;
                    ctx.value = (C) value;
                    ctx.anchor = this;
                    
                    SetValueJob.COMMAND.execute(ctx);
                }

                private FixValueConverter<?> getConverter(Object item) {

                    // computeIfAbsent stores the converter it builds, so a later updateItem for
                    // the same item and tree finds this very instance.
                    return converters.computeIfAbsent(getConverterKey((R) item, view),
                            k -> new FixValueConverter<C>(property.apply((R) item), values, formatter));
                }
            };
            
            return cell;
        };
    }
    
    private static <R> ConverterKey<R> getConverterKey(R element, TreeView<R> view) {
        
        // A fresh key per call; lookups still match because ConverterKey compares both parts by
        // identity.
        return new ConverterKey<R>(element, view);
    }
    
    /**
     * Pairs an item with the tree showing it, so the same item in two trees gets two converters.
     */
    private static class ConverterKey<R> {
        
        private R element;
        private TreeView<R> view;
        
        public ConverterKey(R element, TreeView<R> view) {
            
            this.element = element;
            this.view = view;
        }
        
        @Override
        public int hashCode() {
            
            return element.hashCode() << 32 + view.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            
            if (!(o instanceof ConverterKey))
                return false;
            
            ConverterKey<R> other = (ConverterKey<R>) o;
            
            // Equal only for the very same item object in the very same tree; items equal by
            // equals() but distinct objects get separate entries.
            if (this.element == other.element
                    && this.view == other.view)
                return true;
            
            return false;
        }
    }
    
    /**
     * Returns a factory whose cells show the item's property through a ProposalConverter and edit
     * it with a ProposingEditor offering proposals for that item. creator supplies, per item, the
     * function that turns typed text into a value. One editor is cached per tree.
     */
    public static <R, C extends Comparable<? super C>> Callback<TreeView<R>, TreeCell<R>> forProposalEditor(Function<R, Property<C>> property,
                                                                                                            Function<R, List<C>> proposals,
                                                                                                            Function<R, Function<String, C>> creator,
                                                                                                            Function<C, Object> formatter) {
        
        Map<TreeView<R>, ProposingEditor<C>> editors = new HashMap<>();
        
        return view -> {
        
            TreeCell<R> cell = new TreeCell<R>() {
                
                Point2D lastClick;
                
                // prepareFactory
                {
                    addEventHandler(MouseEvent.MOUSE_PRESSED, e -> lastClick = new Point2D(e.getScreenX(), e.getScreenY()));
                }
                
                public void updateIndex(int newIndex) {
                    
                    // Same cleanup as the fix-value cells: a negative index drops the converter,
                    // and the NullPointerException of a cell without item is ignored.
                    if (newIndex < 0)
                        try {
                            proposalConverters.remove (getConverterKey(getItem(), view));
                        }
                        catch (Exception e) {
                            if (! (e instanceof NullPointerException))
                                e.printStackTrace();
                        }
                    
                    super.updateIndex(newIndex);
                };
                
                // Unlike the fix-value cells, the previous item's entry is not removed here.
                @Override
                protected void updateItem(Object item, boolean empty) {
    
                    super.updateItem((R) item, empty);
    
                    if (item != null && ! empty) {
                        
                        if (item instanceof StringExpression) {

                            setText( ((StringExpression)item).get());
                            return;
                        }
                        
                        ConverterKey key = getConverterKey((R) item, view);
                        ProposalConverter<?> converter = proposalConverters.get(key);
                        
                        if (converter == null) {
                            converter = new ProposalConverter<C>(property.apply((R) item), creator.apply((R) item), formatter);
                            proposalConverters.put(key, converter);
                        }
                        
                        setText( converter.get() );
                    }
                    else
                        setText( null);
                }
                
                /* 
                 * Editing support
                 */
                @Override
                public void startEdit() {
                
                    if (isEditing())
                        return;
                    
                    JobContext ctx = JobContextProvider.getContext(view);
                    
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (!ctx.isEnabled())
                        return;
                    
                    super.startEdit();
                    
                    // The editor is built on the first edit in this tree and reused; its commit
                    // handler and proposals are reset each time for the current item.
                    ProposingEditor<C> editor = editors.get(view);
                    
                    if (editor == null)
                        editors.put(view, editor = new ProposingEditor<C>(formatter));

                    editor.setOnCommit(value -> sendValue(getItem(), value));

                    // Proposals are computed when editing starts, so they reflect the item's state
                    // at that moment.
                    editor.setProposals(proposals.apply(getItem()) );
                    editor.show(this, getText(), lastClick);
                }
                
                private void sendValue(Object item, Object value) {
                    
                    // Edit mode ends before the write. valueSelected hands the choice to the
                    // converter and getSelected returns what is actually written. Without a stored
                    // converter a temporary one is built and not added to the map.
                    cancelEdit();
                    
                    SetValueJob.SetValueContext<C> ctx = new SetValueJob.SetValueContext<C>(item);
                    
                    ProposalConverter<C> converter = (ProposalConverter<C>) proposalConverters.get(getConverterKey((R) item, view));
                    if (converter == null)
                        converter = new ProposalConverter<C>(property.apply((R) item), creator.apply((R) item), formatter);

                    ctx.prop = converter;
                    converter.valueSelected((C) value);
                    ctx.value = converter.getSelected();
                    ctx.anchor = this;
                    
                    SetValueJob.COMMAND.execute(ctx);
                }
            };
            
            return cell;
        };
    }
    
    /**
     * Shows each item as the node of an ICellTemplate. The first non-empty update creates the
     * template and stores it in the node's properties under ICellTemplate.class; later items reuse
     * it through setItem. When the cell turns empty the template goes to releaser and the graphic
     * is cleared, so the next item builds a new one.
     */
    public static <R> Callback<TreeView<R>, TreeCell<R>> forTemplate(Function<R, ICellTemplate<R>> creator, Consumer<ICellTemplate<R>> releaser) {
        
        return column -> {
            
            TreeCell<R> cell = new TreeCell<R>() {
                
                @Override
                protected void updateItem(Object item, boolean empty) {
    
                    super.updateItem((R) item, empty);
    
                    if (item != null && !empty) {
                        
                        Node node = getGraphic();
                        
                        if (node == null)
                            try {
                                // If creator throws, the error is printed and node stays null, so
                                // no graphic is shown and the next update tries again.
                                ICellTemplate<R> template2 = creator.apply((R) item);
                                node = template2.getNode();
                                node.getProperties().put(ICellTemplate.class, template2);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        else
                            ((ICellTemplate<R>)node.getProperties().get(ICellTemplate.class)).setItem(getItem());
                        
                        setGraphic(node);
                    }
                    else {
                        Node node = getGraphic();
                        if (node != null)
                            releaser.accept((ICellTemplate<R>)node.getProperties().get(ICellTemplate.class));
                        setGraphic(null);
                    }
                }
            };
            
            return cell;
        };
    }
    
    /**
     * Cells show formatter's result as text and get click, double-click and drag-and-drop wiring
     * from getCell; otherSettings then adjusts each new cell. A StringExpression or II18nMsg
     * result is bound, so the text follows it live.
     */
    public static <R> Callback<TreeView<R>, TreeCell<R>> forFormatter(Function<R, Object> formatter, Consumer<TreeCell<R>> otherSettings) {
        
        return view -> {

            TreeCell<R> cell = getCell(view, () -> new TreeCell<R>() {
                
                @Override
                protected void updateItem(Object item, boolean empty) {

                    // Read before super.updateItem changes it, so the empty branch can detect a
                    // cell that has just become empty.
                    boolean wasEmpty = isEmpty();
                    
                    super.updateItem((R) item, empty);

                    if (!empty && item != null) {
        
                        // A bindable result is bound; otherwise the text is unbound and set to the
                        // result's string, to item.toString() when there is no formatter, or to ""
                        // when the formatter returned null.
                        Object text = formatter != null ? formatter.apply((R) item) : null;
                        
                        if (text instanceof StringExpression)
                            textProperty().bind((StringExpression)text);
                        else if (text instanceof II18nMsg)
                            textProperty().bind( ((II18nMsg)text).text());
                        else {
                            textProperty().unbind();
                            setText( text != null ? text.toString()
                                                  : formatter == null ? item.toString()
                                                                      : "");
                        }
                    }
                    else if (!wasEmpty) { // Don't use isEmpty() here. The cell knows only now that it is no longer empty.
                        
                        textProperty().unbind();
                        setText("");
                    }
                }
            });
            
            if (otherSettings != null)
                otherSettings.accept(cell);
            
            return cell;
        };
    }
    
    private static <R, C> TreeCell<R> getCell(TreeView<R> view, Supplier<TreeCell<R>> creator) {
        
        // Behaviour is looked up once per cell by the tree's id: click and double-click commands
        // from CommandManager, drag-and-drop from ContributionManager. Cells already created do
        // not see contributions added later.
        TreeCell<R> cell = creator.get();

        EntryContribution clickContrib = CommandManager.getDefault().clicks.get(view.getId());
        EntryContribution doubleClickContrib = CommandManager.getDefault().dblClicks.get(view.getId());

        if (clickContrib != null || doubleClickContrib != null)  {
            
            // prepateCommand
            cell.setOnMouseReleased(e -> {

                // A single, still, primary click on a non-empty cell runs the click command with
                // the tree's context, this cell as anchor and the event. The event is consumed
                // even when only a double-click command exists.
                if (e.getClickCount() == 1
                        && !cell.isEmpty()
                        && e.isStillSincePress()
                        && e.getButton() == MouseButton.PRIMARY) {
                    
                    CommandWithParams cmd = clickContrib != null ? clickContrib.getCommand() : null;
                    
                    if (cmd != null) {
                        
                        JobContext ctx = JobContextProvider.getContext(view);
                        ctx.anchor = cell;
                        ctx.event = e;
                        cmd.execute(ctx);
                    }

                    e.consume();
                }
                else if (e.getClickCount() > 1
                            && !cell.isEmpty()   
                            && e.isStillSincePress()
                            && e.getButton() == MouseButton.PRIMARY) {
                    
                    CommandWithParams cmd = doubleClickContrib != null ? doubleClickContrib.getCommand() : null;
                    
                    if (cmd != null) {

                        JobContext ctx = JobContextProvider.getContext(view);
                        ctx.anchor = cell;
                        ctx.event = e;
                        cmd.execute(ctx);
                    }
                    
                    e.consume();
                }
            });
        }
        
        // prepareDnD
        DndContribution dndContrib = ContributionManager.getDefault().dnds.get(view.getId());
        
        if (dndContrib != null) {
            
            // types[0] is the format offered when dragging from this cell and types[1] the one
            // accepted on drop; the drag context only names the source tree.
            String[] types = dndContrib.getTypes();
            
            DNDSupport.addDragSupport(cell, types[0], (ref, df) -> new DropContext(view), view);
            DNDSupport.addDropSupport(cell, view, types[1], getDropConsumer(cell, dndContrib.getCommand()));
        }
        
        return cell;
    }
    
    /**
     * Drops with no source elements are ignored. Otherwise the cell's tree and item become the
     * target, the target row is selected, and cmd runs with sameTable telling whether the drag
     * began in this tree.
     */
    private static <R, C> DNDSupport.DropConsumer getDropConsumer(TreeCell<R> cell, CommandWithParams cmd) {
        
        return (ref, ctx) -> {
            
            List<Object> sourceCells = ctx.getSourceElements();

            if (sourceCells.isEmpty())
                return; // nothing dropped
            
            ctx.setTargetNode(cell.getTreeView(), cell.getItem());
            cell.getTreeView().getSelectionModel().clearAndSelect(cell.getIndex());
            
            if (cmd != null) {

                ctx.sameTable = ref == cell.getTreeView();
                cmd.execute(ctx);
            }
        };
    }
    
    /**
     * Set on explorer cells while the entry's protector reports personal, so CSS can style such
     * entries.
     */
    static final PseudoClass personal = PseudoClass.getPseudoClass("personal");
    
    /**
     * Explorer cells: text bound to the entry's name, the personal pseudo-class kept in step with
     * its protector, own timing for double-click and click-to-edit, renaming through SetValueJob,
     * reordering by drag within the tree through ReorderJob, and a context menu.
     */
    public static <R extends IExplorerEntry> void forExplorerCell(TreeView<R> tree) {  
     
        tree.setCellFactory(view -> {

            TreeCell cell = new TreeCell() {

                // cannotDrag
                {
                    // Releases are consumed in the capture phase unless they hit the disclosure
                    // arrow, so handlers on the cell and its children only see releases that
                    // expand or collapse.
                    addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {

                        Node disclosureNode = getDisclosureNode();

                        if (disclosureNode == null 
                                || !disclosureNode.getBoundsInParent().contains(e.getX(), e.getY()))
                            e.consume();
                    });
                }

                // dragFix
                volatile boolean isAlreadyOneClick;
                // Both flags are set by timer threads and read on the FX thread, hence volatile.
                // isAlreadyOneClick marks the window in which a press counts as a double-click;
                // isEditPeriod the window after it, in which a press starts editing.
                volatile boolean isEditPeriod;
                
                {
                    // For primary presses off the arrow: the first opens a DOUBLECLICK_PERIOD
                    // window; a press inside it runs the double-click command and resets. When
                    // that window expires an EDIT_PERIOD window opens, and a press inside it
                    // starts editing. So click, wait past the double-click period, click again
                    // within the edit period, and the name editor opens.
                    addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {

                        if (e.getButton() != MouseButton.PRIMARY)
                            return;
                        
                        Node disclosureNode = getDisclosureNode();

                        if (disclosureNode == null 
                                || !disclosureNode.getBoundsInParent().contains(e.getX(), e.getY()))
                            if (isAlreadyOneClick) {
                                if (!isEmpty()) {

                                    EntryContribution doubleClickContrib = CommandManager.getDefault().dblClicks.get(view.getId());

                                    if (doubleClickContrib != null) {

                                        CommandWithParams cmd = doubleClickContrib.getCommand();

                                        if (cmd != null) {

                                            // Unlike getCell, this context carries only the entry,
                                            // not the tree's JobContext.
                                            JobContext ctx = new JobContext(getItem());
                                            ctx.anchor = this;
                                            ctx.event = e;
                                            cmd.execute(ctx);
                                        }
                                    }
                                }
                                isAlreadyOneClick = false;
                            }
                            else if (isEditPeriod) {
                                isEditPeriod = false;
                                if (!isEmpty())
                                    startEdit();
                            }
                            else {
                                isAlreadyOneClick = true;
                                // Each task cancels its own timer after running, so its non-daemon
                                // thread ends.
                                Timer t = new Timer("doubleclickTimer", false);
                                t.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
        
                                        isAlreadyOneClick = false;
                                        t.cancel();
                                        isEditPeriod = true;
                                        
                                        Timer t = new Timer("editTimer", false);
                                        t.schedule(new TimerTask() {
                                            
                                            @Override
                                            public void run() {

                                                isEditPeriod = false;
                                                t.cancel();
                                            }
                                        }, EditSupport.EDIT_PERIOD); // time for the next click to initiate edit
                                    }
                                }, EditSupport.DOUBLECLICK_PERIOD); // time for the second click to be a doubleclick
                            }
                    });
                }

                // The parameter holds the incoming entry. Listeners are first detached from the
                // entry shown until now, read through getItem() before super.updateItem replaces
                // it, so a departed entry no longer updates this cell.
                protected void updateItem(IExplorerEntry old, boolean empty) {
     
                    IExplorerEntry item = (IExplorerEntry) getItem();
                    
                    if (item != null && item.protectorProperty() != null) {
                        
                        IViewProtector protector = item.protectorProperty().get();
                        
                        if (protector != null)
                            protector.personal().removeListener(personalListener);
                        
                        item.protectorProperty().removeListener(protectorListener);
                    }
                    
                    super.updateItem(old, empty); // be aware: this changes getItem()
                    item = old;
                    
                    if (item != null ) {
                        
                        // Bound through FxWrapper, so renaming the entry updates the text without
                        // another updateItem.
                        textProperty().bind(new FxWrapper<>(item.getNameProperty()));
    
                        // addAndRunListener also runs the listener once, attaching
                        // personalListener to the current protector and setting the pseudo-class
                        // immediately.
                        if (item.protectorProperty() != null)
                            BindUtils.addAndRunListener(item.protectorProperty(), protectorListener);
                    }
                    else {

                        textProperty().unbind();
                        setText("");
                    }

                    // Falls back to "", so a reused cell drops the previous entry's style id.
                    String id = item != null ? item.getStyleId() : null;
                    setId(id != null ? id : "");
                }
                
                @Override
                public void startEdit() {

                    if (isEditing())
                        return; 

                    JobContext ctx = JobContextProvider.getContext(tree);
                    
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (!ctx.isEnabled())
                        return;
                    
                    // Declare that editing starts
                    super.startEdit();

                    FreeTextEditor editor = new FreeTextEditor();

                    editor.setOnCommit(text -> {

                        // Blank names are ignored and the cell stays in edit mode; otherwise the
                        // name property is written through SetValueJob and editing ends.
                        if (isEditing() && ! Objects.toString(text, "").isBlank()) {

                            SetValueJob.SetValueContext<String> ctx2 = new SetValueJob.SetValueContext<String>(getItem());
                            ctx2.prop = (ObservableValue<String>) ((IExplorerEntry) getItem()).getNameProperty();
                            ctx2.value = (String) text;
                            ctx2.anchor = this;

                            SetValueJob.COMMAND.execute(ctx2);
                            cancelEdit();
                        }
                    });
                    
                    editor.setOnHide(o -> {
                        
                        cancelEdit();
                    });
                    
                    // The cell takes the full tree width before the editor is shown against it,
                    // with no click point.
                    this.resize(view.getWidth(), getHeight());
                    editor.show(this, getText(), null);
                }
                
                @Override
                protected void updateItem(Object item, boolean empty) {
                    // Routes the generic updateItem to the typed overload.
                    updateItem((IExplorerEntry) item, empty);
                }
                
                private void onPersonalChanged(ObservableValue o, Boolean wasPersonal, Boolean isPersonal) {
                    
                    // Sets or clears the pseudo-class from the protector's personal flag.
                    this.pseudoClassStateChanged(personal, isPersonal);
                }
                
                private void onProtectorChanged(ObservableValue o, IViewProtector was, IViewProtector protector) {
                    
                    // personalListener moves from the old protector to the new one and runs once,
                    // so the pseudo-class matches at once.
                    if (was != null)
                        was.personal().removeListener(personalListener);
                    
                    if (protector != null)
                        BindUtils.addAndRunListener(protector.personal(), personalListener);
                }
                
                // Kept in fields so the very same instances can be removed later.
                private ChangeListener personalListener = (o, was, is) -> onPersonalChanged(o, (Boolean) was, (Boolean) is);
                private ChangeListener protectorListener = (o, was, is) -> onProtectorChanged(o, (IViewProtector) was, (IViewProtector) is);
            };

            // prepareDnD
            DndContribution dndContrib = ContributionManager.getDefault().dnds.get(view.getId());
            
            if (dndContrib != null) {
                
                String[] types = dndContrib.getTypes();
                
                // Asks ReorderJob whether a move is allowed for this cell's entry; onDrag goes in
                // as the string params, and the answer is the context's enabled flag.
                DropContext.AllowedPredicate<DropContext> allowed = (t, onDrag) -> {
                    
                    JobContext ctx = new JobContext(cell.getItem());
                    ctx.anchor = tree;
                    ctx.params = "" + onDrag;
                    ReorderJob.COMMAND.initializeContext(ctx);
                    
                    return ctx.isEnabled();
                };
                
                DNDSupport.addDragSupport(cell, types[0], (ref, df) -> {
                    
                    DropContext ctx = new DropContext(view); // needed to signal that the drag did start
                    
                    // A null data format yields only the bare context, which still marks that a
                    // drag started.
                    if (df == null)
                        return ctx;
                    
                    List<TreeItem<IExplorerEntry>> selected = cell.getTreeView().getSelectionModel().getSelectedItems();
                    
                    Boolean[] isContainer = new Boolean[1];
                    // Inside this tree each selected entry is wrapped with its parent's value and
                    // containing list; from elsewhere the raw entry is used. The filter keeps
                    // entries of the same kind as the first, container or not: a selection of
                    // container A, entry b and container C yields A and C. The one-slot array lets
                    // the lambda record that kind.
                    ctx.sourceElements = selected.stream()
                                                 .map(t -> {
                                                     IExplorerEntry r = t.getValue();
                                                     return ref == view ? new ReorderJob.ItemWrapper(r, t.getParent().getValue(), r.getContainingList(true))
                                                                        : r;
                                                 })
                                                 .filter( o -> {
                                                     IExplorerEntry r = (IExplorerEntry) (o instanceof ReorderJob.ItemWrapper ? ((ReorderJob.ItemWrapper)o).element : o);
                                                     if (isContainer[0] == null)
                                                         isContainer[0] = r instanceof ExplorerEntryContainer;
                                                     if (o != null
                                                           && isContainer[0] == (r instanceof ExplorerEntryContainer))
                                                          return true;
                                                     return false;
                                                 })
                                                 .collect(Collectors.toList());
                    
                    return ctx;
                }, view, allowed);
                
                DNDSupport.DropConsumer dropConsumer = (ref, sourceCtx) -> {
                    
                    // Only drops from this same tree are handled; the first source element decides
                    // the kind of the whole drop, since the drag filter made all alike.
                    if (ref == view) {
                     
                        IExplorerEntry target = (IExplorerEntry) cell.getItem();
                        
                        boolean isContainerTarget = target instanceof ExplorerEntryContainer;
                        boolean isContainerSource = ((ReorderJob.ItemWrapper)sourceCtx.getSourceElements().get(0)).element instanceof ExplorerEntryContainer;
                        
                        // A container may land only on a container. Owner: a non-container on a
                        // non-container goes to the target's parent, onto a container into the
                        // target, and a container source gets none. The list comes from the
                        // target, with the flag true when both sides are the same kind.
                        if (isContainerTarget || !isContainerSource) {

                            ReorderJob.ReorderContext ctx = new ReorderJob.ReorderContext(target);
                            ctx.dropped = sourceCtx.getSourceElements();
                            ctx.owner = !isContainerSource ? !isContainerTarget ? cell.getTreeItem().getParent().getValue()
                                                                                : target
                                                           : null;
                            ctx.list = target.getContainingList(isContainerTarget == isContainerSource);
                            ctx.anchor = tree;
                            ctx.elementManager = JobContextProvider.getContext(tree).getElementManager();
                            
                            ReorderJob.COMMAND.execute(ctx);
                            
                            // The moved elements end up selected in the tree.
                            Utils.selectElements(view, ctx.getElements());
                        }
                    }
                };
                
                DNDSupport.addDropSupport(cell, view, types[1], dropConsumer, allowed);
            }
            
            // The context menu is looked up by the tree's id.
            ContextIconMenuSupport.addContextMenuHandler(cell, view.getId());

            return cell;
        });
    }
    
    /**
     * Installs sizing once per tree: the root listener is kept under ITEMSLIST_LISTENER, so repeat
     * calls change nothing, even with other flags. Each new root gets an expanded-count handler,
     * kept under OPTIMAL_SIZE_LISTENER and moved from the old root to the new one.
     */
    public static <R> void addSizeFitter(TreeView<R> table, boolean doWidth, boolean doHeight) {
        
        ChangeListener<TreeItem<R>> listener = (ChangeListener<TreeItem<R>>) table.getProperties().get("ITEMSLIST_LISTENER");
        
        if (listener == null && (doWidth || doHeight)) {

            listener = (o, old, root) -> {
                
                EventHandler<TreeItem.TreeModificationEvent<R>> listener2 = (EventHandler<TreeItem.TreeModificationEvent<R>>) table.getProperties().get("OPTIMAL_SIZE_LISTENER");
                
                if (old != null && listener2 != null)
                    old.removeEventHandler(TreeItem.expandedItemCountChangeEvent(), listener2);
                
                if (listener2 == null && root != null) {
                    
                    table.getProperties().put("OPTIMAL_SIZE_LISTENER", 
                            listener2 = new EventHandler<TreeItem.TreeModificationEvent<R>>() {
                        // Last item count sized for, shared by every run of this handler; -1 means
                        // never sized, so the first run always sizes.
                        int[] lastSize = {-1};
                        
                        @Override
                        public void handle(TreeItem.TreeModificationEvent<R> e) {
                            
                            setOptimalSize(table, doWidth, doHeight, 1, lastSize);
                        }
                    });
                }
                
                if (root != null) {
                    
                    root.addEventHandler(TreeItem.expandedItemCountChangeEvent(), listener2);
    
                    // The handler ignores its event, so null is passed to size the tree for the
                    // new root right away.
                    listener2.handle(null); // initial sizing
                }
            };
            
            table.getProperties().put("ITEMSLIST_LISTENER", listener);
            BindUtils.addAndRunListener(table.rootProperty(), listener);
        }
    }
    
    /**
     * Runs on the FX thread and retries every 100 ms through a worker thread until a visible cell
     * has a skin. counter starts at 1; without a skin it retries while counter is below 5, or
     * below 10 when items exist, then goes on and, lacking a cell, does nothing. Seven items
     * without a skin retry until counter reaches 10.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <R> void setOptimalSize(TreeView<R> table, boolean doWidth, boolean doHeight, int counter, int[] lastSize) {
        
        FXRunner.runLater(() -> {
            
            final int lCount = table.getExpandedItemCount();
            TreeViewSkin<R> skin = (TreeViewSkin) table.getSkin();
            VirtualFlow<TreeCell<R>> flow = skin != null ? (VirtualFlow<TreeCell<R>>) skin.getNode().lookup("#virtual-flow") : null;
            TreeCell<R> cell = flow != null ? flow.getFirstVisibleCell() : null;
            SkinBase<?> cellSkin = cell != null ? (SkinBase<?>) cell.getSkin() : null;
            
            if (cellSkin == null && ( 
                    counter < 5 // just after start-up 
                    || ( lCount > 0 // we have entries but no cell to work with
                         && counter < 10 ) 
                    ) ) { // Not ready
                
                ExecutionEngine.runInNewThread(100, () -> setOptimalSize(table, doWidth, doHeight, counter + 1, lastSize));
                return;
            }
                
            // Sizing happens only for a new item count, so repeated events with an unchanged count
            // are skipped.
            if (cell != null && lCount > 0 && (lastSize[0] < 0 || lCount != lastSize[0])) { // ready but omit multiple triggers for the same nr of items
                
                final int count = lCount;
                lastSize[0] = count;
                
                if (doHeight) {
                    
                    // Height is one row's preferred height times the expanded item count.
                    double height = cell.prefHeight(cell.getWidth()) * count;
                    
                    if (table.getWidth() > flow.getWidth()) {
                        
                        // We need to add the horizontal scrollbar, else the last property is not visible
                        
                        for (Node node : flow.lookupAll(".scroll-bar")) {

                            // Only the first horizontal scroll bar found counts, and only while
                            // visible.
                            if (((ScrollBar)node).getOrientation() == Orientation.HORIZONTAL) {

                                if (node.isVisible())
                                    height += node.prefHeight(-1);
                                break;
                            }
                        }
                    }
                    
                    // With 24 px rows, 5 items and insets of 1 on top and bottom the preferred
                    // height is 122. The scene root must carry a WorkbenchWindow in its
                    // properties, which then refits the window.
                    height += table.getInsets().getTop() + table.getInsets().getBottom();
                    table.setPrefHeight(height);
                    
                    ((WorkbenchWindow)table.getScene().getRoot().getProperties().get(WorkbenchWindow.class)).fitOptimalSize();
                }
                
                // Width is measured after a 100 ms wait on a worker thread, back on the FX thread.
                if (doWidth)
                    ExecutionEngine.runInNewThread(100, () -> FXRunner.runLater(() -> setOptimalWidth(table)));
            }
        });
    }
    
    /**
     * Takes the widest visible cell, using its indent and insets as extra width for
     * TableViewSupport.computePrefWidth. Then adds the tree's left and right insets and a visible
     * vertical scroll bar, sets the preferred width and refits the window.
     */
    private static <R> void setOptimalWidth(TreeView<R> table) {
        
        TreeViewSkin<R> skin = (TreeViewSkin<R>) table.getSkin();
        
        VirtualFlow<TreeCell<R>> flow = (VirtualFlow<TreeCell<R>>) skin.getNode().lookup("#virtual-flow");
        final int lCount = table.getExpandedItemCount();
        double width = 0;

        for (int i=0; i<lCount; i++) {
            
            TreeCell<R> cell = null;
            
            // getVisibleCell can throw NullPointerException for an index without a cell; such rows
            // are skipped.
            try {
                cell = flow.getVisibleCell(i);
            }
            catch (NullPointerException e) {}
            
            SkinBase<?> cellSkin = cell != null ? (SkinBase<?>) cell.getSkin() : null;
            if (cellSkin != null) {
                
                double indentWidth = 0;
                
                TreeItem<R> treeItem = cell.getTreeItem();
                // Levels count from the root; with the root hidden, top entries at level 1 are
                // shifted to 0.
                int nodeLevel = table.getTreeItemLevel(treeItem);
                if (!table.isShowRoot())
                    nodeLevel--;

                nodeLevel = Math.max(0, nodeLevel); // can be -1 for invisible root
                double indentPerLevel = 10;
                indentPerLevel = ((TreeCellSkin<?>)cellSkin).getIndent();
                // Level 2, a skin indent of 10 and a 16 px graphic give 2 * 10 + 20 + 16 = 56
                // extra pixels.
                indentWidth += nodeLevel * indentPerLevel;
                indentWidth += 20; // just a rough guess
                Node graphic = treeItem != null ? treeItem.getGraphic() : null;
                indentWidth += graphic == null ? 0 : graphic.prefWidth(-1);
                
                double w = TableViewSupport.computePrefWidth(cell, cell.snappedRightInset() + cell.snappedLeftInset() + indentWidth);
                width = Math.max(width, w);
            }
        }

        // Zero means no cell had a skin, so the width is left unchanged.
        if (width == 0) {
            
            if (lCount > 0)
                System.out.println ("setOptimalWidth: still no cells to take width from (for " + lCount + " items)");
            return;
        }
        
        width += table.getInsets().getLeft() + table.getInsets().getRight();
        
        // Only the first vertical scroll bar counts, and only while visible.
        for (Node node : flow.lookupAll(".scroll-bar")) {

            if (((ScrollBar)node).getOrientation() != Orientation.VERTICAL)
                continue;
            
            if (node.isVisible())
                width += node.prefWidth(-1);
            break;
        }
        
        table.setPrefWidth(width);
        ((WorkbenchWindow)table.getScene().getRoot().getProperties().get(WorkbenchWindow.class)).fitOptimalSize();
    }
}
