/*
 * Walks a JavaFX scene graph from a root node and attaches behaviour based on text prefixes, node
 * ids and style classes. Texts starting with "I18N_" become bound translated messages, the
 * "optimal-width" and "optimal-height" classes install size fitters, and lookups in
 * ContributionManager and CommandManager by id and by each style class wire labels, tooltips, drag
 * and drop, shortcut keys, prompt texts, icon bars, menu bars, context menus and click commands.
 * adaptContributions stores the adapter and the id map in the root's properties, then recurses
 * with walkThroughTheTree; controls without a skin are deferred until their skin is set. A
 * per-node marker moves from REGISTERED to PROCESSED, so contributions are connected at most once
 * per node, while the static factories turn contributions into MenuEntry objects and
 * DelayedRunSupport separates single from double clicks.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.contributions.ContextContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.contributions.KeyContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.reflection.ReflectionHelper;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.core.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

/**
 * Walks through a node tree starting at the given root and connects the nodes to contributed
 * {@link II18nMsg} keys, styles, key mappings, drag and drop, icon bars, menu bars, context menus and commands.
 */
public class ContributionAdapter {
    /* RB access */
    private static final String PREFIX = "I18N_";
    /* CSS handling */
    public final static String OPTIMAL_WIDTH = "optimal-width";
    /**
     * Style class that asks for the preferred height to follow the content; it pairs with
     * OPTIMAL_WIDTH in adaptStyles.
     */
    private final static String OPTIMAL_HEIGHT = "optimal-height";

    /**
     * Both markers are stored as values under the REGISTERED key in a node's properties:
     * REGISTERED means the walk is waiting for the control's skin, PROCESSED means
     * connectContributions has already run for that node.
     */
    private final static Object REGISTERED = new Object();
    private final static Object PROCESSED = new Object();

    /**
     * Root of the walk. addRootContributions uses it, and adaptContributions stores this adapter
     * and the id map in its properties.
     */
    public final Node root;
    /**
     * Maps node ids to weakly held nodes so the map does not keep removed nodes alive. It is
     * published in the root's properties under "siblingNodes". A deferred control overwrites its
     * id's entry, while connectContributions adds an id only if it is absent.
     */
    private Map<String, WeakReference<Node>> nodesWithId = new HashMap<>();

    /**
     * Creates menu entries from entry contributions.
     */
    private final static Function<EntryContribution, MenuEntry> menuEntryFactory = (contrib) -> {
        // A style containing "separator" yields an entry with a null label and only the style set;
        // id, command, key and sub-entries are not copied.
        if (contrib.style != null && contrib.style.contains("separator")) {
            MenuEntry sep = new MenuEntry(null);
            sep.setStyle(contrib.style);
            return sep;
        }
        // The contributed key becomes an I18NContributedKey label, so the entry's text follows the
        // language. The command comes straight from the contribution.
        MenuEntry entry = new MenuEntry(new I18NContributedKey(contrib.key), contrib.getCommand());
        entry.id = contrib.id;
        entry.hideIfDisabled = contrib.hideIfDisabled;
        entry.elementProvider = contrib.elementProvider;
        entry.setStyle(contrib.style);
        entry.iconFxml = contrib.iconFxml;

        if (contrib.toggledKey != null) {
            entry.setToggledKey(new I18NContributedKey(contrib.toggledKey));
        }

        // The command id is copied only when no command object is attached, so an entry carries
        // either a command or its id.
        if (!entry.hasCommand()) {
            entry.commandId = contrib.commandId;
        }

        // Sub-entries are built with this same factory, so a nested contribution tree becomes a
        // nested entry tree.
        mapContent(contrib, entry);

        return entry;
    };

    /**
     * Placeholder label for context menu entries.
     */
    private final static I18NWrapper DUMMY = new I18NWrapper("not used");
    /**
     * Builds entries for context menus. They all share the DUMMY label and get no style, icon,
     * toggle key or sub-entries, only id, command or command id, and the hide flag.
     */
    private final static Function<ContextContribution, MenuEntry> ctxMenuEntryFactory = (contrib) -> {
        MenuEntry entry = new MenuEntry(DUMMY, contrib.getCommand());
        entry.id = contrib.id;
        entry.hideIfDisabled = contrib.hideIfDisabled;
        if (!entry.hasCommand()) {
            entry.commandId = contrib.commandId;
        }

        return entry;
    };

    /**
     * Default constructor.
     *
     * @param root GUI root nodes.
     */
    public ContributionAdapter(Node root) {
        // Only stores the root; nothing is traversed until adaptContributions, walkThroughTheTree
        // or addRootContributions is called.
        this.root = root;
    }

    /**
     * Connects the key contributions registered for "root" to the root node.
     */
    public void addRootContributions() {
        // The literal "root" is the lookup key, whatever the root node's own id is, so key
        // mappings registered under "root" react to key presses that reach the root.
        connectControlKeys(root, "root");
    }

    /**
     * Registers this adapter at the root and processes the whole tree.
     */
    public void adaptContributions() {
        // Stored under the class object as key, so code holding the root can find the adapter
        // through its properties.
        root.getProperties().put(ContributionAdapter.class, this);
        root.getProperties().put("siblingNodes", nodesWithId);
        // Must come after the two puts, so nodes processed during the walk can already find the
        // adapter and the id map at the root.
        walkThroughTheTree(root);
    }

    /**
     * Walks recursively through the node tree and connects the contributions of each node.
     *
     * @param node node to be analyzed.
     */
    public void walkThroughTheTree(final Node node) {
        // Check for skinnable Controls which have not been layouted so far. We must listen to the skin
        // in order to not miss nodes like tablecolumns, text inputs, etc.
        if (node instanceof javafx.scene.control.Control) {
            // A control without a skin does not yet have its skin-created children, such as table
            // columns or text inner nodes. On its first visit it is marked and registered, and the
            // walk of this branch stops until the skin arrives.
            if (((javafx.scene.control.Control) node).getSkin() == null && node.getProperties().get(REGISTERED) == null) {
                // The marker keeps a second visit before the skin exists from adding another
                // listener.
                node.getProperties().put(REGISTERED, REGISTERED);
                String id = node.getId();
                if (id != null) {
                    nodesWithId.put(id, new WeakReference<>(node));
                }
                final Node node0 = node;
                ((javafx.scene.control.Control) node0).skinProperty().addListener(new InvalidationListener() {
                    @Override
                    public void invalidated(Observable observable) {
                        ((javafx.scene.control.Control) node0).skinProperty().removeListener(this);
                        Object state = node0.getProperties().get(REGISTERED);
                        Node node1 = ((javafx.scene.control.Control) node0).getSkin().getNode();
                        // The walk resumes only while the control is not yet PROCESSED. The
                        // resumed visit finds a skin in place, so it passes the check above and
                        // processes the node normally.
                        if (state == null || state == REGISTERED) {
                            walkThroughTheTree(node1);
                        }
                    }
                });
                // Returning here also skips checkForContributions for the control; that happens in
                // the resumed walk.
                return;
            }
        }

        // specific handling
        checkForContributions(node);

        // walk through tree
        Node node0 = node;
        // A SubScene is not a Parent, so its content is reached through its root node instead.
        if (node0 instanceof SubScene) {
            node0 = ((SubScene) node0).getRoot();
        }

        // Labeled controls are not descended into, so the text nodes inside their skins are not
        // translated a second time; the Labeled itself is handled by connectLabel.
        if (node0 instanceof Parent && !(node0 instanceof Labeled)) {
            // retry while the children are modified concurrently
            while (true) {
                try {
                    for (Node child : ((Parent) node0).getChildrenUnmodifiable()) {
                        walkThroughTheTree(child);
                    }
                    break;
                } catch (ConcurrentModificationException | NoSuchElementException e1) {
                    //noop
                }
            }
        }
    }

    /**
     * Connect to commands.
     *
     * @param node given
     */
    private void checkForContributions(Node node) {
        // Translation and styling run on every visit, including repeated ones. Only the
        // contribution wiring below is guarded by the marker.
        adaptI18N(node);
        adaptStyles(node);

        String id = node.getId();
        // Only nodes with a non-empty id or at least one style class can match a contribution,
        // because every lookup is keyed by id or class.
        if ((id != null && !id.isEmpty()) || !node.getStyleClass().isEmpty()) {
            Object state = node.getProperties().get(REGISTERED);
            // Skips nodes already marked PROCESSED, so handlers and bindings are not installed
            // twice.
            if (state == null || state == REGISTERED) {
                connectContributions(node);
            }
        }
    }

    /**
     * Supports I18N.
     *
     * @param node node to be checked
     */
    private void adaptI18N(Node node) {
        // Tooltip
        if (node instanceof javafx.scene.control.Control) {
            // The tooltip is connected with a null key, so only a tooltip whose text starts with
            // the prefix gets bound.
            Tooltip tt = ((javafx.scene.control.Control) node).getTooltip();
            if (tt != null) {
                connectLabel(tt, null);
            }
        }

        // For table views only the top-level columns are translated, and the table node itself is
        // not passed to connectLabel.
        if (node instanceof TableView) {
            for (TableColumn<?, ?> col : ((TableView<?>) node).getColumns()) {
                connectLabel(col);
            }
        } else if (node instanceof TreeTableView) {
            for (TreeTableColumn<?, ?> col : ((TreeTableView<?>) node).getColumns()) {
                connectLabel(col);
            }
        } else {
            connectLabel(node);
        }
    }

    /**
     * Get the key depending on type.
     *
     * @param node effected node.
     */
    private void connectLabel(Node node) {
        // Text is tested before the control types. A ComboBox is not a TextInputControl, so it
        // needs its own branch.
        if (node instanceof Text) { // Label
            Text text = (Text) node;
            String text0 = text.getText();
            if (text0 != null && text0.startsWith(PREFIX)) {
                bindI18NKey(text.textProperty(), getKey(text0, node));
            }
        } else if (node instanceof TextInputControl) { // Prompttext
            TextInputControl text = (TextInputControl) node;
            String text0 = text.getPromptText();
            if (text0 != null && text0.startsWith(PREFIX)) {
                bindI18NKey(text.promptTextProperty(), getKey(text0, node));
            }
        } else if (node instanceof ComboBox) { // Prompttext
            ComboBox<?> text = (ComboBox<?>) node;
            String text0 = text.getPromptText();
            if (text0 != null && text0.startsWith(PREFIX)) {
                // Unlike the other branches, this sets the prompt once from the key's current text
                // instead of keeping it bound, so a later language change does not update it.
                text.setPromptText(getKey(text0, node).getText());
            }
        } else if (node instanceof Labeled) { // Label
            Labeled text = (Labeled) node;
            String text0 = text.getText();
            if (text0 != null && text0.startsWith(PREFIX)) {
                bindI18NKey(text.textProperty(), getKey(text0, node));
            }
        }
    }

    /**
     * Column headers use the same prefix rule as nodes, with the column as owner, so the key is
     * anchored in the column's properties.
     */
    private void connectLabel(TableColumnBase<?, ?> col) {
        String text0 = col.getText();
        if (text0 != null && text0.startsWith(PREFIX)) {
            bindI18NKey(col.textProperty(), getKey(text0, col));
        }
    }

    /**
     * A non-null key is bound even without the prefix; getKey then uses it unchanged. With a null
     * key the tooltip text is used and bound only when it carries the prefix.
     */
    private void connectLabel(Tooltip tt, String key) {
        String text0 = key != null ? key : tt.getText();
        if ((text0 != null && text0.startsWith(PREFIX)) || key != null) {
            bindI18NKey(tt.textProperty(), getKey(text0, tt));
        }
    }

    /**
     * Strips the prefix and resolves parameters from the owner's presenter. Example:
     * "I18N_greeting(name, count)" gives key "greeting" and parameter names "name" and "count",
     * each read by ReflectionHelper from the IPresenter found through PropertyUtil. The result is
     * an I18NMessage with those values. Text without the prefix is used as the key as it stands.
     */
    public static II18nMsg getKey(String keyText, Object owner) {
        if (keyText.startsWith(PREFIX)) {
            keyText = keyText.substring(PREFIX.length());
            int pos0 = keyText.indexOf("(");
            int pos1 = keyText.lastIndexOf(")");
            // The parameters run from the first "(" to the last ")", so nested parentheses stay
            // inside the parameter string.
            if (pos0 >= 0 && pos1 > pos0) {
                String params = keyText.substring(pos0 + 1, pos1);
                if (!params.isEmpty()) {
                    // The key is cut before "(" even when no presenter is found below; in that
                    // case the parameters are dropped and a plain key is returned.
                    keyText = keyText.substring(0, pos0);
                    IPresenter presenter = null;
                    // Only Node owners are searched for a presenter, so parameters in column or
                    // tooltip texts always fall back to the plain key.
                    if (owner instanceof Node) {
                        presenter = (IPresenter) PropertyUtil.findPropertyValue((Node) owner, IPresenter.class);
                    }

                    if (presenter != null) {
                        // Splits on commas with any surrounding spaces, so "a , b" gives "a" and
                        // "b".
                        String[] parts = params.split(" *, *");
                        Object[] values = new Object[parts.length];
                        for (int i = 0; i < parts.length; i++) {
                            Object obj = ReflectionHelper.getValue(parts[i], presenter);
                            // A missing value becomes an empty string, so the message always gets
                            // one value per parameter name.
                            if (obj == null) {
                                obj = "";
                            }
                            values[i] = obj;
                        }
                        return anker(new I18NMessage(new I18NContributedKey(keyText), values), owner);
                    }
                }
            }
        }

        return anker(new I18NContributedKey(keyText), owner);
    }

    /**
     * The resolved key is stored under the "I18N" property of the node, table column or tooltip, so
     * it can be looked up from there later and stays as long as its owner (the language listeners
     * hold it only weakly).
     */
    private static II18nMsg anker(II18nMsg key, Object owner) {
        // Owners of any other type get no anchor; the key is still returned.
        if (owner instanceof Node) {
            ((Node) owner).getProperties().put("I18N", key);
        } else if (owner instanceof TableColumnBase) {
            ((TableColumnBase<?, ?>) owner).getProperties().put("I18N", key);
        } else if (owner instanceof Tooltip) {
            ((Tooltip) owner).getProperties().put("I18N", key);
        }
        return key;
    }

    /**
     * Bind StringProperty to the key's value. If the property is a already bound,
     * we do not set the value. Thus you can override I18N.
     *
     * @param text property to be bound
     * @param key  content to be bound
     */
    private void bindI18NKey(final StringProperty text, II18nMsg key) {
        // Every later change of the key's text is pushed into the property as long as the property
        // is unbound.
        BindUtils.addAndRunListener(key.text(), (o, was, txt) -> {
            // Checked on each change, so a binding added later, as in connectContributions, takes
            // precedence from then on.
            if (!text.isBound()) {
                FXRunner.runUIorLater(() -> text.setValue(txt));
            }
        });
    }

    /**
     * Size fitting is chosen by style class. Text inputs get a throttled measuring listener, while
     * list, tree and table views delegate to their support classes.
     */
    private void adaptStyles(Node node) {
        // check CSS
        boolean doWidth = node.getStyleClass().contains(OPTIMAL_WIDTH);
        boolean doHeight = node.getStyleClass().contains(OPTIMAL_HEIGHT);

        if (node instanceof TextInputControl) {
            final TextInputControl text = (TextInputControl) node;
            if (doWidth || doHeight) {
                // The listener is stored under the OPTIMAL_WIDTH key even when only height fitting
                // is requested. Finding it there on a repeated visit prevents a second listener.
                InvalidationListener listener = (InvalidationListener) text.getProperties().get(OPTIMAL_WIDTH);
                if (listener == null) {
                    // Shared by the listener and the timer task: set when the text changes,
                    // cleared once a resize has used the new text.
                    final boolean[] anotherCall = new boolean[1];
                    text.getProperties().put(OPTIMAL_WIDTH, listener = new InvalidationListener() {
                        TimerTask task; // needed to throttle

                        @Override
                        public void invalidated(Observable observable) {
                            // While the flag is set, further changes do nothing; the pending task
                            // measures whatever text is current when it fires.
                            if (!anotherCall[0]) {
                                anotherCall[0] = true;
                                // At most one task runs per control. Example: a change at 0 ms
                                // sets the flag, and the tick at 500 ms resizes and clears it. The
                                // tick at 1000 ms finds the flag clear, cancels the task and nulls
                                // it, so the next change schedules a new task.
                                if (task == null) {
                                    task = new java.util.TimerTask() {
                                        @Override
                                        public void run() {
                                            FXRunner.runUIorLater(() -> {
                                            // Measuring only makes sense while the control is in a
                                            // showing window. Otherwise the same clearing and
                                            // cancelling path runs.
                                            if (anotherCall[0] && text.getScene() != null && text.getScene().getWindow() != null
                                                && text.getScene().getWindow().isShowing()) {
                                                anotherCall[0] = false;
                                                String currText = text.getText();
                                                // A wrapping text area gets a line break plus one
                                                // character appended, so the measured height
                                                // includes one more line than the text.
                                                if (text instanceof TextArea && ((TextArea) text).isWrapText()) {
                                                    if (!currText.endsWith(StringUtil.CRLF)) {
                                                        currText = new StringBuilder(currText).append(StringUtil.CRLF).toString();
                                                    }
                                                    currText = new StringBuilder(currText).append("W").toString();
                                                }

                                                // A detached Text node with the control's font
                                                // measures the text without changing the control.
                                                Text text2 = new Text(currText);
                                                text2.setFont(text.getFont());

                                                // restrict to min
                                                double minWidth = text.getMinWidth();
                                                // A positive minimum width becomes the wrapping
                                                // width, so long text wraps at that width and grows
                                                // the measured height instead of the width.
                                                if (minWidth > 0) {
                                                    text2.setWrappingWidth(minWidth);
                                                }

                                                // fit width
                                                if (doWidth) {
                                                    double prefWidth = text2.prefWidth(-1);
                                                    if (prefWidth > 0) {
                                                        // Example: a measured width of 120 with left and
                                                        // right insets of 4 each gives a preferred width of
                                                        // 120 + 8 + 5 = 133.
                                                        double offset = text.getInsets().getLeft() + text.getInsets().getRight();
                                                        // add some space
                                                        text.setPrefWidth((prefWidth + offset) + 5);
                                                    }
                                                }

                                                // fit height
                                                if (doHeight) {
                                                    // Unlike the width, the height adds no insets, only
                                                    // the extra 5.
                                                    double prefHeight = text2.prefHeight(-1);
                                                    if (prefHeight > 0) {
                                                        // add some space
                                                        text.setPrefHeight(prefHeight + 5);
                                                    }
                                                }

                                                // resize dialog
                                                AbstractPresenter.fitToPreferredSize(text, true);
                                                return;
                                            }
                                            anotherCall[0] = false;
                                            task = null;
                                            cancel();
                                            });
                                        }

                                    };
                                    // A daemon timer fires the task every 500 ms, starting 500 ms
                                    // after the first change, so it does not keep the application
                                    // alive.
                                    new Timer(true).scheduleAtFixedRate(task, 500, 500);
                                }
                            }
                        }
                    });
                    BindUtils.addAndRunListener(text.textProperty(), listener);
                }
            }
        }

        if (node instanceof ListView) {
            if (doHeight || doWidth) {
                // Lists and trees get a fitter when either class is present; the last argument
                // passed for lists is true.
                ListViewSupport.addSizeFitter((ListView) node, doWidth, doHeight, true);
            }
        } else if (node instanceof TreeView) {
            if (doHeight || doWidth) {
                TreeViewSupport.addSizeFitter((TreeView) node, doWidth, doHeight);
            }
        } else if (node instanceof TableView) {
            // Columns opt in to width fitting through their own optimal-width class.
            List<TableColumn> optColumns = new LinkedList<>();
            for (TableColumn<?, ?> col : ((TableView<?>) node).getColumns()) {
                if (col.getStyleClass().contains(OPTIMAL_WIDTH)) {
                    optColumns.add(col);
                }
            }
            // A table gets a fitter only if it asks for height or has at least one flagged column;
            // optimal-width on the table alone installs nothing.
            if (doHeight || !optColumns.isEmpty()) {
                TableViewSupport.addSizeFitter((TableView) node, optColumns, doWidth, doHeight);
            }
        } else if (node instanceof TreeTableView) {
            List<TreeTableColumn> optColumns = new LinkedList<>();
            for (TreeTableColumn<?, ?> col : ((TreeTableView<?>) node).getColumns()) {
                if (col.getStyleClass().contains(OPTIMAL_WIDTH)) {
                    optColumns.add(col);
                }
            }
            if (doHeight || !optColumns.isEmpty()) {
                TreeTableViewSupport.addSizeFitter((TreeTableView) node, optColumns, doWidth, doHeight);
            }
        }
    }

    private void connectContributions(Node node) {
        // default and fallback keys
        String id = node.getId();
        // The first node seen with an id keeps it in the map, so a later node with a duplicate id
        // does not replace it.
        if (id != null && !nodesWithId.containsKey(id)) {
            nodesWithId.put(id, new WeakReference<>(node));
        }
        // Marked before any wiring, so a walk reaching this node again skips connectContributions.
        node.getProperties().put(REGISTERED, PROCESSED);
        EntryContribution contrib = ContributionManager.getDefault().labels.get(id);
        MenuEntry entry = null;
        // A label contribution with a non-empty key overrides the node's text. Because this is a
        // binding, bindI18NKey's listener stops writing to that text.
        if (contrib != null && contrib.key != null && !contrib.key.isEmpty()) {
            entry = menuEntryFactory.apply(contrib);
            if (node instanceof Text) {
                ((Text) node).textProperty().bind(entry.label());
            } else if (node instanceof Labeled) {
                ((Labeled) node).textProperty().bind(entry.label());
            } else {
                // Nodes without a text property show the contributed label as a tooltip instead.
                Tooltip.install(node, EditSupport.createTooltip(entry.label()));
            }
        }

        // embedded Tooltip
        if (node instanceof javafx.scene.control.Control) {
            Tooltip tt = ((javafx.scene.control.Control) node).getTooltip();
            if (tt != null) {
                // The embedded tooltip is looked up by the tooltip's own id, not the node's. Its
                // entry is kept in the tooltip's properties.
                EntryContribution contrib2 = ContributionManager.getDefault().labels.get(tt.getId());
                MenuEntry entry2 = null;
                if (contrib2 != null && contrib2.key != null && !contrib2.key.isEmpty()) {
                    entry2 = menuEntryFactory.apply(contrib2);
                    tt.getProperties().put(MenuEntry.class, entry2);
                    tt.textProperty().bind(entry2.label());
                }
            }
        }

        // DND
        connectDND(node, id);
        for (String clazz : node.getStyleClass()) {
            connectDND(node, clazz);
        }

        // needed for initial key mapping that is supported via id
        connectControlKeys(node, id);

        // placeholder keys
        connectPromptTextKey(node, id);
        for (String clazz : node.getStyleClass()) {
            connectPromptTextKey(node, clazz);
        }

        // icon bars
        contrib = ContributionManager.getDefault().iconBars.get(id);
        if (contrib != null && node instanceof Pane) {
            bindIconBars((Pane) node, contrib);
        }

        // menu bars
        contrib = ContributionManager.getDefault().menuBars.get(id);
        if (contrib != null && node instanceof MenuBar) {
            // Menu bars use the contribution's menubars list; icon bars above use its iconbars
            // list.
            new MenuEntryBarSupport().bindMenuBar((MenuBar) node, getMenuEntries(contrib.menubars));
        }

        // context menu
        ContextIconMenuSupport.addContextMenuHandler(node, id);
        for (String clazz : node.getStyleClass()) {
            ContextIconMenuSupport.addContextMenuHandler(node, clazz);
        }

        // manages as well command scheme
        setupCommand(node, entry);
    }

    private void connectDND(Node node, String id) {
        DndContribution contrib = ContributionManager.getDefault().dnds.get(id);
        // List, table, tree and tree table views are excluded from this generic wiring.
        if (contrib != null && !(node instanceof ListView)
            && !(node instanceof TableView) && !(node instanceof TreeView) && !(node instanceof TreeTableView)) {
            // The first type is offered when dragging, the second accepted when dropping. The drag
            // context wraps the node itself and has no allow predicates.
            String[] types = contrib.getTypes();
            // drag
            DNDSupport.addDragSupport(node, types[0], (ref, df) -> new DropContext(node), node, new DropContext.AllowedPredicate[0]);

            // receive
            DNDSupport.addDropSupport(node, node, types[1], getDropConsumer(node, contrib.getCommand()));
        }
    }

    /**
     * Add contributed keys to the node.
     *
     * @param node node
     * @param id   contributed key
     */
    private void connectControlKeys(Node node, final String id) {
        // needed for initial key mapping that is supported via id
        List<KeyContribution> contribs = ContributionManager.getDefault().keyMapping.get(id);
        if (contribs != null) {
            // One handler per node checks the contributions in list order. The first one whose key
            // name matches while the shortcut modifier is held wins, and the event is consumed
            // even if that contribution has no command.
            node.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
                for (KeyContribution contrib : contribs) {
                    if (e.isShortcutDown() && e.getCode().getName().equals(contrib.key)) {
                        CommandWithParams command = contrib.getCommand();
                        if (command != null) {
                            // A fresh context per key press carries the node as anchor and the key
                            // event.
                            JobContext ctx = new JobContext(null);
                            ctx.anchor = node;
                            ctx.event = e;
                            command.execute(ctx);
                        }
                        e.consume();
                        break;
                    }
                }
            });
        }
    }

    /**
     * Binds the contributed placeholder key to the prompt text of the node or, as fallback, of its presenter.
     *
     * @param node node
     * @param id   contributed key
     */
    private void connectPromptTextKey(Node node, String id) {
        String contrib = ContributionManager.getDefault().placeholderKeys.get(id);
        if (contrib != null) {
            Method m = null;
            try {
                //Assuming that the node is a JavaFX control we can figure out the required method for setting
                //placeholder content.
                m = node.getClass().getMethod("promptTextProperty");
                StringProperty prop = (StringProperty) m.invoke(node);
                bindI18NKey(prop, new I18NContributedKey(contrib));
            } catch (Exception e) {
                try {
                    // The fallback uses the presenter stored in the node's properties under
                    // IPresenter.class. If it is missing or lacks the method, the exception is
                    // swallowed and nothing is bound.
                    Object presenter = node.getProperties().get(IPresenter.class);
                    m = presenter.getClass().getMethod("promptTextProperty");
                    StringProperty prop = (StringProperty) m.invoke(presenter);
                    bindI18NKey(prop, new I18NContributedKey(contrib));
                } catch (Exception e1) {
                    //noop
                }
            }
        }
    }

    /**
     * The icon bar entries come from the contribution's iconbars list through the shared factory.
     */
    private void bindIconBars(Pane pane, EntryContribution contrib) {
        TransactionalList<MenuEntry> entries = getMenuEntries(contrib.iconbars);
        MenuEntryBarSupport support = new MenuEntryBarSupport();
        support.bindIconBars(pane, entries);
    }

    /**
     * Connect node to command.
     *
     * @param node  effected
     * @param entry already known
     */
    private void setupCommand(final Node node, MenuEntry entry) {
        String id = node.getId();
        EntryContribution contrib = null;
        boolean onClick = true;
        MenuEntry entry2 = null;
        // The lookup starts with the node id, then tries each style class in order. It stops once
        // both a click and a double-click entry exist or the classes run out. Example: id "save"
        // and classes ["button", "cmd"] are tried as "save", "button" and then "cmd". The first
        // hit of each kind wins.
        if (entry == null || !entry.hasCommand()) {
            int i = 0;
            do {
                EntryContribution contrib1 = CommandManager.getDefault().nodeClicks.get(id);
                // If a label entry without a command was passed in, the click contribution is
                // remembered but does not replace that entry; it only supplies the element
                // provider below.
                if (contrib1 != null && contrib == null) {
                    contrib = contrib1;
                    if (entry == null) {
                        entry = menuEntryFactory.apply(contrib);
                        entry.id = id;
                    }
                }
                EntryContribution contrib2 = CommandManager.getDefault().nodeDblClicks.get(id);
                if (contrib2 != null) {
                    if (entry2 == null) {
                        entry2 = menuEntryFactory.apply(contrib2);
                        entry2.id = id;
                    }
                }

                if (entry == null || entry2 == null) {
                    ObservableList<String> styleClasses = node.getStyleClass();
                    // Advances to the next style class; null ends the loop after the last one.
                    id = i < styleClasses.size() ? styleClasses.get(i++) : null;
                } else {
                    // we got what we need
                    break;
                }
            } while (id != null);
        }

        // fallback
        if (entry == null && entry2 != null) {
            entry = entry2;
            entry2 = null;
            onClick = false;
        }

        if (entry != null) {
            // contrib holds the first click contribution found during the lookup, the one the
            // entry was built from.
            if (contrib != null) {
                entry.elementProvider = contrib.elementProvider;
            }

            if (entry.hasCommand()) {
                connectCommand(node, entry, entry2, onClick);
            } else if (node instanceof ButtonBase) {
                final MenuEntry entry1 = entry;
                final MenuEntry entry22 = entry2;
                final boolean onClick2 = onClick;
                BindUtils.addAndRunListener(entry.command, new ChangeListener<CommandWithParams>() {
                    @Override
                    public void changed(ObservableValue<? extends CommandWithParams> o, CommandWithParams old, CommandWithParams cwp) {
                        if (cwp != null && cwp.getCommand() != null) {
                            o.removeListener(this);
                            node.setDisable(false);
                            connectCommand(node, entry1, entry22, onClick2);
                        }
                    }
                });
                node.setDisable(true);
            }
        }
    }

    /**
     * Support icons and ensure that we are connected to ContributionManager
     * and are up to date.
     *
     * @param node    effected
     * @param entry   with binding
     * @param entry2  alternative
     * @param onClick flag which one is main
     */
    private static void connectCommand(final Node node, final MenuEntry entry, final MenuEntry entry2, final boolean onClick) {
        // Buttons are handed to IconSupport, and entry2 and onClick are not used for them. A
        // CheckBox also keeps its selection in two-way sync with the entry context's toggled
        // state.
        if (node instanceof ButtonBase) {
            new IconSupport((ButtonBase) node, entry, true).connect();

            if (node instanceof CheckBox) {
                ((CheckBox) node).selectedProperty().bindBidirectional(entry.getContext().toggled);
            }
        } else if (entry != null && entry.hasCommand()) {
            // Storing the entry under MenuEntry.class makes it reachable from the node, just as
            // connectContributions does for tooltips.
            node.getProperties().put(MenuEntry.class, entry);
            entry.setContext(JobContextProvider.createContext(entry, node));
            if (node instanceof ColorPicker) {
                // A ColorPicker's disabled state follows the entry's enabled state.
                node.disableProperty().bind(entry.enabled.not());
            }

            // With a double-click entry available, DelayedRunSupport decides between single and
            // double click instead of the handlers below.
            if (entry2 != null && entry2.hasCommand()) {
                entry2.setContext(JobContextProvider.createContext(entry2, node));
                new DelayedRunSupport(node, entry, entry2);
            } else if (onClick) {
                // Holds the context built at mouse press until the release that runs the entry. It
                // is reset after each run.
                final JobContext[] tempContext = new JobContext[1];
                node.addEventFilter(MouseEvent.MOUSE_PRESSED, (e) ->
                    tempContext[0] = JobContextProvider.createContext(entry, node)
                );

                // Only single clicks are handled
                node.setOnMouseReleased((e) -> {
                    // Releases after the mouse moved, as after a drag, never run the entry. Any
                    // still release is consumed, even for other buttons or multiple clicks.
                    if (e.isStillSincePress()) {
                        if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1) {
                            // prefer the context captured on press if it still contains the primary element
                            JobContext ctx = JobContextProvider.createContext(entry, node);
                            // Example: if the press context holds elements A and B and the release
                            // context's primary element is B, the press context is used; otherwise
                            // the fresh one is.
                            if (tempContext[0] != null && tempContext[0].getElements().contains(ctx.getPrimaryElement())) {
                                ctx = tempContext[0];
                            }
                            entry.setContext(ctx);
                            run(entry, e);
                            tempContext[0] = null;
                        }
                        e.consume();
                    }
                });
            } else {
                // Double-click-only nodes consume every primary release with more than one click,
                // but run the entry only when the mouse stayed still.
                node.setOnMouseReleased((e) -> {
                    if (e.getClickCount() > 1 && e.getButton() == MouseButton.PRIMARY) {
                        if (e.isStillSincePress()) {
                            run(entry, e);
                        }
                        e.consume();
                    }
                });
            }
        }
    }

    static void run(MenuEntry entry, MouseEvent e) {
        // The triggering mouse event is attached to the entry's current context, if it has one,
        // before the entry runs.
        JobContext ctx = entry.getContext();
        if (ctx != null) {
            ctx.event = e;
        }
        entry.run();
    }

    /**
     * Create entries from mapped contributing nodes.
     *
     * @param contribs contributed entries.
     * @return transactional entries.
     */
    public static TransactionalList<MenuEntry> getMenuEntries(List<EntryContribution> contribs) {
        // Each contribution is turned into an entry by menuEntryFactory through ListBinding.fill.
        TransactionalList<MenuEntry> entries = new TransactionalList<>();
        ListBinding.fill(contribs, entries, menuEntryFactory);
        return entries;
    }

    /**
     * Follow contribution tree and build menu.
     *
     * @param contrib contributions.
     * @param entry   menuentry to be bound at
     */
    private static void mapContent(EntryContribution contrib, MenuEntry entry) {
        // Entries with a dynamic sub-entry provider keep no static sub-entries, even if the
        // contribution lists some.
        if (!entry.isDynamicSubEntryProvider() && !contrib.entries.isEmpty()) {
            ListBinding.fill(contrib.entries, entry.getSubEntries(), menuEntryFactory);
        }
    }

    /**
     * Do the same for context menu items.
     *
     * @param contrib content
     * @return menu entry.
     */
    public static MenuEntry getMenuEntry(ContextContribution contrib) {
        // Context entries are built without a label, style or sub-entries; see
        // ctxMenuEntryFactory.
        return ctxMenuEntryFactory.apply(contrib);
    }

    /**
     * Creates a drop consumer that executes the provided command.
     *
     * @param node    node to be registered for
     * @param command command to be executed on drop
     * @param <R>     return types
     * @return defered drop.
     */
    private static <R> DNDSupport.DropConsumer getDropConsumer(Node node, CommandWithParams command) {
        // A drop without source elements does nothing; otherwise the target node is set on the
        // drop context before the command runs with that context.
        return (ref, ctx) -> {
            List<Object> sourceElements = ctx.getSourceElements();
            if (sourceElements.isEmpty()) {
                return;
            }
            ctx.setTargetNode(node, null);

            if (command != null) {
                ctx.sameTable = false;
                command.execute(ctx);
            }
        };
    }

    /* **********************************
     *      ResourceBundle API
     * */

    /**
     * Adapter for a resource bundle to support I18N keys.
     */
    public static class I18NAdapterBundle extends ResourceBundle {

        /**
         * Every key is reported as present, so lookups through this bundle never fail for a
         * missing key.
         */
        @Override
        public boolean containsKey(String key) {
            return true;
        }

        @Override
        protected Object handleGetObject(String key) {
            // Returns the key with the prefix, for example "title" becomes "I18N_title".
            // connectLabel later recognises this text and replaces it with the translated message.
            return new StringBuilder(PREFIX).append(key).toString();
        }

        @Override
        public Enumeration<String> getKeys() {
            return null;
        }
    }

    /*
     * Double click support
     */

    /**
     * Allows to put a delay on single clicks.
     */
    static class DelayedRunSupport {
        /**
         * Shared between the press handler and the timer task: true while a first click waits to
         * see whether a second one follows.
         */
        boolean isAlreadyOneClick;
        MenuEntry onClick;
        private MenuEntry onDblClick;

        public DelayedRunSupport(Node node, MenuEntry onClick, MenuEntry onDblClick) {
            this.onClick = onClick;
            this.onDblClick = onDblClick;
            node.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
        }

        /**
         * The first primary press sets the flag and starts a timer for
         * EditSupport.DOUBLECLICK_PERIOD. A second press before it fires clears the flag and runs
         * the double-click entry if the mouse stayed still, so the timer then skips the single
         * click. The next press starts a new cycle.
         */
        private EventHandler<? super MouseEvent> eventHandler = e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                if (isAlreadyOneClick) {
                    isAlreadyOneClick = false;
                    if (e.isStillSincePress()) {
                        ContributionAdapter.run(onDblClick, e);
                    }
                    e.consume(); // trigger only once
                } else {
                    isAlreadyOneClick = true;
                    // Each first click gets its own non-daemon timer, which cancels itself after
                    // its one run.
                    java.util.Timer t = new java.util.Timer("doubleclickTimer", false);
                    t.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            if (isAlreadyOneClick) {
                                isAlreadyOneClick = false;
                                // The single-click entry runs from the timer thread with the event
                                // of the first press.
                                ContributionAdapter.run(onClick, e);
                                e.consume(); // trigger only once
                            }
                            t.cancel();
                        }
                    }, EditSupport.DOUBLECLICK_PERIOD);
                }
            }
        };
    }
}
