package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.INewLineList;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Static helpers that set up ListView cells, click commands, drag and drop and sizing from the
 * contributions registered under the list's id, so a list without an id or contributions gets
 * plain cells.
 */
public class ListViewSupport {
    
    /**
     * Simple cell factory to select and display objects as Strings through the String#valueOf().
     * @param table
     *            the table view
     * @param formatter
     *            A formatter (e.g. the toString() method of an object to cast to String)
     */
    public static <R> void prepareCellFactory(final ListView<R> table, final Function<R, Object> formatter) {
        prepareCellFactory(table, formatter, null, null);
    }
    
    /**
     * Cell factory to select and display objects as Strings through the String#valueOf(), with some
     * addition settings (e.g. for editing etc.).
     * @param table
     *            the table view
     * @param formatter
     *            A formatter (e.g. the toString() method of an object to cast to String)
     * @param otherSettings
     *            A lambda expression for explicit configuration of the cells (or null)
     */
    public static <R> void prepareCellFactory(final ListView<R> table, final Function<R, Object> formatter,
            final Consumer<ListCell<R>> otherSettings) {
        prepareCellFactory(table, formatter, null, otherSettings);
    }

    /**
     * Cell factory to select and display objects as Strings through the String#valueOf(), with some
     * addition settings (e.g. for editing etc.).
     * @param table
     *            the table view
     * @param formatter
     *            A formatter (e.g. the toString() method of an object to cast to String)
     * @param updater
     *            Function updating cells as an alternative to the default updateItem() method
     *            (could be null). If the updater is called, it must return true (otherwise
     *            updateItem() is called explicitly)
     * @param otherSettings
     *            A lambda expression for explicit configuration of the cells (or null)
     */
    public static <R> void prepareCellFactory(final ListView<R> table, final Function<R, Object> formatter,
            final Function<ListCell<R>, Boolean> updater, final Consumer<ListCell<R>> otherSettings) {
        // self-made NewLineSupport for these kind of cells...
        final EntryContribution contrib = ContributionManager.getDefault().newLines.get(table.getId());
        // New-line support is only built when a newLines contribution exists for this id and the
        // items implement INewLineList; otherwise nl stays null and cells skip the overlay.
        final NewLineSupport<R> nl = contrib != null && table.getItems() instanceof INewLineList
                // the propertyId to the messages entry
                ? new NewLineSupport<R>(new I18NContributedKey(contrib.key),
                        // the newELement property of the properly extended list
                        ((INewLineList<R>) table.getItems()).newElementProperty())
                : null;
        final String placeholderKey = ContributionManager.getDefault().placeholderKeys.get(table.getId());
        if (placeholderKey != null) {
            final Label placeholder = new Label();
            placeholder.getStyleClass().add("table-placeholder-label");
            placeholder.textProperty()
                    .bind(new FxWrapper<String>(new I18NContributedKey(placeholderKey).text()));
            // The placeholder is set on a later FX pulse, so it may not yet be in place right
            // after this method returns.
            FXRunner.runLater(() -> table.setPlaceholder(placeholder));
        }
        table.setCellFactory(listView -> {
            final ListCell<R> cell = new ListCell<R>() {
                @Override
                protected void updateItem(final R item, final boolean empty) {
                    // Read before super.updateItem, which changes isEmpty(); the text is then
                    // cleared only when a cell turns from filled to empty.
                    final boolean wasEmpty = isEmpty();
                    super.updateItem(item, empty);
                    // An updater that returns true takes over the cell completely and the default
                    // text handling below is skipped; the new-line overlay at the end still runs.
                    final boolean skipped = updater != null ? updater.apply(this) : false;
                    if (!skipped) {
                        if (empty && !wasEmpty) {
                            // The text may still be bound from an earlier item, and setText on a
                            // bound property throws, so the binding is dropped first.
                            textProperty().unbind();
                            setText("");
                        } else if (item != null && !empty) {
                            final Object text = formatter != null
                                    ? formatter.apply(item)
                                    : null;
                            if (text instanceof StringExpression) {
                                textProperty().bind(new FxWrapper<String>(((StringExpression) text)));
                            } else if (text instanceof II18nMsg) {
                                textProperty().bind(((II18nMsg) text).text());
                            } else {
                                // Without a formatter the item's toString() is shown; a formatter
                                // that returns null yields an empty text.
                                textProperty().unbind();
                                setText(text != null ? text.toString()
                                    : (formatter == null ? item.toString() : ""));
                            }
                        }
                    }
                    if (nl != null) {
                        nl.adaptNewLine(this);
                    }
                }
                
                @Override
                public void startEdit() {
                    // Repeated startEdit calls while already editing are ignored rather than
                    // restarting the edit.
                    if (!isEditing()) {
                        super.startEdit();
                    }
                }
            };
            final EntryContribution clickContrib = CommandManager.getDefault().clicks
                    .get(listView.getId());
            final EntryContribution doubleClickContrib = CommandManager.getDefault().dblClicks
                    .get(listView.getId());
            // The mouse handler is only installed when a click or double-click command is
            // contributed for this list.
            if (clickContrib != null || doubleClickContrib != null) {
                cell.setOnMouseReleased((final MouseEvent e) -> {
                    // isStillSincePress keeps drags from counting as clicks, and empty cells never
                    // fire. The event is consumed even when no command exists for this click
                    // count.
                    if (e.getClickCount() == 1
                            && !cell.isEmpty() && e.isStillSincePress()
                            && e.getButton() == MouseButton.PRIMARY) {
                        final CommandWithParams cmd = clickContrib != null ? clickContrib.getCommand() : null;
                        if (cmd != null) {
                            final JobContext ctx = JobContextProvider.getContext(listView);
                            // Commands see the clicked cell as anchor and the mouse event that
                            // triggered them.
                            ctx.anchor = cell;
                            ctx.event = e;
                            cmd.execute(ctx);
                        }
                        e.consume();
                    } else if (e.getClickCount() > 1
                            && !cell.isEmpty() && e.isStillSincePress()
                            && e.getButton() == MouseButton.PRIMARY) {
                        final CommandWithParams cmd = doubleClickContrib != null ? doubleClickContrib.getCommand() : null;
                        if (cmd != null) {
                            final JobContext ctx = JobContextProvider.getContext(listView);
                            ctx.anchor = cell;
                            ctx.event = e;
                            cmd.execute(ctx);
                        }
                        e.consume();
                    }
                });
            }
            // check Drag and Drop
            final DndContribution dndContrib = ContributionManager.getDefault().dnds
                    .get(listView.getId());
            if (dndContrib != null) {
                // first type is used for dragging, second one for dropping
                final String[] types = dndContrib.getTypes();
                // Dropping on this cell is allowed only if ReorderJob reports itself enabled for
                // the cell's item; onDrag is passed as the text "true" or "false".
                final DropContext.AllowedPredicate<DropContext> allowed = (t, onDrag) -> {
                    // when dragging over this cell
                    // -- ensure that the target is positioned at this cell
                    final JobContext ctx = new JobContext(cell.getItem());
                    ctx.anchor = table;
                    ctx.params = "" + onDrag;
                    ReorderJob.COMMAND.initializeContext(ctx);
                    return ctx.isEnabled();
                };
                // add drag and drop support
                DNDSupport.addDragSupport(cell, types[0], (ref, df) -> {
                    return new DropContext(listView);
                }, listView, allowed);
                // add drop support with a drop reaction executing the command
                DNDSupport.addDropSupport(cell, listView, types[1],
                        getDropConsumer(listView, cell, dndContrib.getCommand()), allowed);
            }
            ContextIconMenuSupport.addContextMenuHandler(cell, listView.getId());
            // Applied last, so these settings can override anything configured above.
            if (otherSettings != null) {
                otherSettings.accept(cell);
            }
            return cell;
        });
        // add Drop support for empty areas in the table only
        final DndContribution dndContrib = ContributionManager.getDefault().dnds.get(table.getId());
        if (dndContrib != null) {
            final String[] types = dndContrib.getTypes();
            final DropContext.AllowedPredicate<DropContext> allowed = (t, onDrag) -> {
                // when dragging over this table and onDrag is false
                // -- check if this table is empty, e.g. whether it is not a drop-on-row
                return !onDrag && table.getItems().isEmpty();
            };
            // add drop support with a drop reaction executing the command
            // should not accept drops-on-row
            DNDSupport.addDropSupport(table, table, types[1],
                    getDropConsumer(table, null, dndContrib.getCommand()), allowed);
        }
    }

    /**
     * @param table
     *            the master table
     * @param cell
     *            the cell/row for which the consumer to allow drags-on-row is created
     * @param cmd
     *            the command to execute when context adaption and reorder are done
     * @return consumer which adapts the DropContext to allow drop on row and returns a reorder if
     *         any command is not available
     */
    private static <R> DNDSupport.DropConsumer getDropConsumer(final ListView<R> table, final ListCell<R> cell,
            final CommandWithParams cmd) {
        // An empty source list does nothing. For list-level drops the cell is null, so the target
        // item is null. A contributed command takes precedence over the built-in reorder.
        return (ref, ctx) -> {
            // should be something the master table's model supports
            final List<Object> sourceCells = ctx.getSourceElements();
            if (sourceCells.isEmpty()) {
                return;
            }
            final R item = cell != null
                    ? cell.getItem()
                    : null;
            ctx.setTargetNode(table, item);
            // is this DnD in the scope of the same table?
            ctx.sameTable = ref == table;
            if (cmd != null) {
                cmd.execute(ctx);
            } else {
                ctx.reorder();
            }
        };
    }

    /**
     * Cell factory displaying each item through a cell template providing the cell's graphic.
     * 
     * @param table
     *            the list view
     * @param creator
     *            creates a new cell template for an item
     * @param otherSettings
     *            A lambda expression for explicit configuration of the cells
     */
    public static <R> void prepareCellFactoryWithTemplate(final ListView<R> table,
            final Function<R, ICellTemplate<R>> creator, final Consumer<ListCell<R>> otherSettings) {
        // Templates released by cells that become empty are kept here and reused before the
        // creator is asked for new ones.
        final Set<ICellTemplate<?>> cache = new HashSet<>();
        prepareCellFactory(table, null, cell -> {
            // takes data and the MVC template implementation to setup a view
            // via DI.
            final R item = cell.getItem();
            final boolean empty = cell.isEmpty();
            if (item == null || empty) {
                final Node node = cell.getGraphic();
                if (node != null) {
                    // keep the template for reuse
                    final ICellTemplate<R> t = (ICellTemplate<R>) node.getProperties()
                            .get(ICellTemplate.class);
                    // The template is found through the node's properties, where it is stored
                    // under ICellTemplate.class when it is created.
                    cache.add(t);
                }
                cell.setGraphic(null);
            } else {
                Node node = cell.getGraphic();
                if (node == null) {
                    try {
                        ICellTemplate<R> tmpl;
                        if (!cache.isEmpty()) {
                            final Iterator<ICellTemplate<?>> it = cache.iterator();
                            tmpl = (ICellTemplate<R>) it.next();
                            it.remove();
                        } else {
                            tmpl = creator.apply(item);
                            // add context handling to this new node
                            final ContributionAdapter a = new ContributionAdapter(tmpl.getNode());
                            // Contribution handling is attached only to newly created templates;
                            // reused ones already carry it.
                            a.adaptContributions();
                        }
                        tmpl.setItem(item);
                        node = tmpl.getNode();
                        node.getProperties().put(ICellTemplate.class, tmpl);
                    } catch (final Exception e) {
                        // On failure the node stays null, so the cell ends up without a graphic.
                        e.printStackTrace();
                    }
                } else {
                    ((ICellTemplate<R>) node.getProperties().get(ICellTemplate.class))
                            .setItem(cell.getItem());
                }
                cell.setGraphic(node);
            }
            // Unlike prepareCellFactory, otherSettings must not be null here; it runs on every
            // update.
            otherSettings.accept(cell);
            // Returning true suppresses the default text handling, so only the graphic is shown.
            return true;
        }, null);
    }
    
    /**
     * Sets the optimal width and/or height of the list depending on the given cells content. This
     * is done asynchronously since the layout pass may take some time to finish untill the lists
     * cells and their content are properly defined (precisely: The ListCellSkin has to be created
     * first)
     * @param list
     *            the list view to configure
     * @param doWidth
     *            flag indicating whether the optimal width is to compute as well or not
     * @param doHeight
     *            same for the height
     * @param sizeToScene
     *            flag indicating whether the optimal size is also fit to the whole window layout.
     */
    public static <R> void addSizeFitter(final ListView<R> list, final boolean doWidth,
            final boolean doHeight, final boolean sizeToScene) {
        // The listener is stored on the list so that repeated calls do not register it twice. The
        // flags passed on the first call stay in effect, and later calls have no effect.
        ChangeListener<ObservableList<R>> listener = (ChangeListener<ObservableList<R>>) list
                .getProperties().get("ITEMSLIST_LISTENER");
        if (listener == null) {
            list.getProperties().put("ITEMSLIST_LISTENER",
                    listener = (final ObservableValue<? extends ObservableList<R>> observable,
                        final ObservableList<R> oldItems, final ObservableList<R> itemsList) -> {
                        @SuppressWarnings("unchecked")
                        ListChangeListener<R> listener2 = (ListChangeListener<R>) list.getProperties()
                                .get("OPTIMAL_SIZE_LISTENER");
                        // When the items list is replaced, the size listener moves from the old
                        // list to the new one.
                        if (oldItems != null && listener2 != null) {
                            oldItems.removeListener(listener2);
                        }
                        if (itemsList != null) {
                            if (listener2 == null) {
                                list.getProperties().put("OPTIMAL_SIZE_LISTENER",
                                        listener2 = (c) -> setOptimalSize(list, doWidth, doHeight,
                                                sizeToScene, 1));
                            }
                            BindUtils.addAndRunListener(itemsList, listener2);
                        }
                    });
            BindUtils.addAndRunListener(list.itemsProperty(), listener);
        }
    }
    
    /**
     * Initially sets the size once the list's CellSkin is available (#cellSkin != null)
     */
    private static <R> void setOptimalSize(final ListView<R> list, final boolean doWidth,
            final boolean doHeight, final boolean sizeToScene, final int counter) {
        // Retries 100 ms apart until a cell skin exists. Counter starts at 1: an empty list is
        // tried at most 5 times (about 400 ms), a filled one at most 10 times.
        FXRunner.runLater(() -> {
            final int lCount = list.getItems().size();
            final ListViewSkin<R> skin = (ListViewSkin<R>) list.getSkin();
            @SuppressWarnings("unchecked")
            final VirtualFlow<ListCell<R>> flow = (VirtualFlow<ListCell<R>>) (skin != null
                    ? skin.getNode().lookup("#virtual-flow")
                    : null);
            final IndexedCell<R> cell = flow != null ? flow.getFirstVisibleCell() : null;
            final SkinBase<?> cellSkin = cell != null
                    ? (SkinBase<?>) cell.getSkin()
                    : null;
            // not ready yet
            // till first 5 retries
            // while this could be a blocking (without drawing) list etc.
            if (cellSkin == null && (counter < 5 || (lCount > 0 && counter < 10))) {
                ExecutionEngine.runInNewThread(100, () -> {
                    setOptimalSize(list, doWidth, doHeight, sizeToScene, counter + 1);
                });
                return;
            }
            // After giving up, or for an empty list, the sizes are left unchanged.
            if (cell == null || lCount <= 0) {
                return;
            }
            if (doHeight) {
                final double hScrollHeight;
                final double scrollHeight;
                // Assumes all rows are as high as the first visible cell, e.g. 24 px × 5 items =
                // 120 px before scrollbar and insets.
                double height = cell.prefHeight(cell.getWidth()) * lCount;
                if (list.getWidth() > flow.getWidth()) {
                    // if the scrollbar for non-wrapping text is showing, add its
                    // size
                    Node scrollBar = null;
                    for (final Node bar : flow.lookupAll(".scroll-bar")) {
                        if (((ScrollBar) bar).getOrientation() == Orientation.HORIZONTAL) {
                            scrollBar = bar;
                            break;
                        }
                    }
                    // The scrollbar height is only added when a horizontal bar is found and
                    // visible.
                    hScrollHeight = scrollBar != null && scrollBar.isVisible()
                            ? scrollBar.prefHeight(-1)
                            : 0d;
                    height = height + hScrollHeight;
                }
                scrollHeight = list.getInsets().getTop() + list.getInsets().getBottom();
                height = height + scrollHeight;
                list.setPrefHeight(height);
                // Requires the scene root to carry its WorkbenchWindow in its properties under
                // WorkbenchWindow.class. Height fitting resizes the window only when sizeToScene
                // is set.
                if (sizeToScene) {
                    final WorkbenchWindow window = (WorkbenchWindow) list.getScene().getRoot()
                            .getProperties().get(WorkbenchWindow.class);
                    window.fitOptimalSize();
                }
            }
            if (doWidth) {
                // Width is measured in a separate, delayed pass after the height has been set.
                ExecutionEngine.runInNewThread(100, () -> setOptimalWidth(list, sizeToScene));
            }
        });
    }
    
    /**
     * Sets the optimal width once the list's CellSkin and its CellFactory is available
     * (#cellFactory != null)
     * @param list
     *            the view to set the prefWidth to
     */
    private static <R> void setOptimalWidth(final ListView<R> list, final boolean sizeToScene) {
        FXRunner.runLater(() -> {
            final ListViewSkin<R> skin = (ListViewSkin<R>) list.getSkin();
            @SuppressWarnings("unchecked")
            final VirtualFlow<ListCell<R>> flow = (VirtualFlow<ListCell<R>>) (skin != null
                    ? skin.getNode().lookup("#virtual-flow")
                    : null);
            final int lCount = list.getItems().size();
            double width = 0;
            // flow is assumed non-null here, so the skin must already exist.
            final ListCell<R> tmpl = flow.getFirstVisibleCell();
            if (tmpl == null) {
                // nothing to do yet
                return;
            }
            // A single visible cell is moved through every index to measure each item's preferred
            // width; the widest one wins.
            final int oldIndex = tmpl.getIndex();
            for (int i = 0; i < lCount; i++) {
                final IndexedCell<R> cell = tmpl;
                cell.updateIndex(i);
                width = Math.max(width, cell.prefWidth(-1));
            }
            tmpl.updateIndex(oldIndex);
            // A width of 0 means the cells are not laid out yet; this pass gives up and does not
            // retry.
            if (width == 0) {
                if (lCount > 0) { //size notifications may come before we are visible 
                    System.out.println("setOptimalWidth: still no cells to take width from (for " + lCount + " items)");
                }
                return;
            }
            // otherwise, update the scene sizes
            final double insets = (list.getInsets().getLeft() + list.getInsets().getRight());
            width = width + insets;
            Node scrollBar = null;
            for (final Node bar : flow.lookupAll(".scroll-bar")) {
                if (((ScrollBar) bar).getOrientation() == Orientation.VERTICAL) {
                    scrollBar = bar;
                    break;
                }
            }
            final double vScrollWidth = scrollBar != null && scrollBar.isVisible()
                    ? scrollBar.prefWidth(-1)
                    : 0d;
            width = width + vScrollWidth;
            list.setPrefWidth(width);
            if (sizeToScene) {
                final WorkbenchWindow window = (WorkbenchWindow) list.getScene().getRoot()
                        .getProperties().get(WorkbenchWindow.class);
                window.fitOptimalSize();
            }
        });
    }
}
