package de.evbenia.core.ui.controls;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.menu.view.ContextListMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * Special cell editor based on a fixed set of values or a value supplier
 * function:<br/>
 * Fixed values can be numbers (integer), {@code II18nMsg}s or general {@code Objects}
 * from a list. Values can be formatted by an additional value formatter.
 *
 * @param <E> the short class or event (pattern) object representing
 *        the concerned object (input for the supplier)
 * @param <P> the general class of the fixed valued list or {@code boolean}
 *
 */
public class FixValueEditor<E, P> {

    /** Proposal list. **/
    private ContextListMenu menu = new ContextListMenu();

    /** Callback. **/
    public Consumer<P> onCommit;

    /** Callback. **/
    public Consumer<?> onHide;

    /** A value formatter can be specified (alternatively to static labels). **/
    private Function<P, Object> formatter;

    /** The proposal supplier can be generated using an input object ('level'/'reference' node). **/
    private Function<E, List<P>> elementSupplier;

    /** Fixed values can be supplied directly. **/
    public List<P> values;

    /** Alternatively static values can be used. **/
    private II18nMsg[] labels;

    /*
     * Manages creation and committing of a selected value
     */
    private final BiConsumer<P, String> closer = (proposal, text) -> {
        // The label text is ignored. onCommit is called without a null check, so it must be set
        // before any proposal is executed.
        onCommit.accept(proposal);
        menu.hide();
    };

    /**
     * Keyed by element and kept for the editor's lifetime, so each element's label is computed
     * once and its Proposal is reused across shows.
     */
    private Map<Object, Proposal<P>> cache = new HashMap<>();

    /*
     * Maps proposal to text.
     */
    private BiFunction<Object, Proposal<P>, Boolean> mapper = (p, e) -> e.element == p;

    /*
     * Retrieves the proposal from cache or adds if non-existent.
     */
    @SuppressWarnings("unchecked")
    private Function<Object, Proposal<P>> factory = element -> {
        // takes new instance from cache if possible
        Proposal<P> prop = cache.get(element);
        if (prop != null) {
            return prop;
        }

        // add new entry to menu
        Object text = null;
        // A null element gets a null text and is cached under the null key.
        if (element != null) {
            if (formatter != null) {
                text = formatter.apply((P) element);
            } else if (labels != null && (values != null || element instanceof Number || element instanceof Boolean)) {
                // without values a number is the label's index, false and true are 0 and 1 (as in show)
                int index = values != null ? values.indexOf(element)
                        : element instanceof Boolean ? ((Boolean) element ? 1 : 0) : ((Number) element).intValue();
                if (index >= 0 && index < labels.length) {
                    text = labels[index];
                }
            } else {
                text = element.toString();
            }
        }
        cache.put(element, prop = new Proposal<P>((P) element, text, closer));
        return prop;
    };

    /**
     * Constructor.
     *
     * @param elementSupplier
     * @param values
     * @param formatter
     */
    public FixValueEditor(
            Function<E, List<P>> elementSupplier,
            List<P> values,
            Function<P, Object> formatter) {
        // The formatter takes precedence over labels when the text is built.
        this(elementSupplier, values);
        this.formatter = formatter;
    }

    /**
     * Constructor.
     *
     * @param elementSupplier
     * @param values
     * @param labels the labels or keys for rendering, can be {@code null}
     */
    public FixValueEditor(
            Function<E, List<P>> elementSupplier,
            List<P> values,
            II18nMsg[] labels) {
        this(elementSupplier, values);
        this.labels = labels;
    }

    /**
     * @param supplier
     * @param values
     */
    public FixValueEditor(Function<E, List<P>> supplier, List<P> values) {
        this.elementSupplier = supplier;
        this.values = values;

    }

    /**
     * Not supported, use {@link #show(Region, Object, Object)}.
     */
    public void show(Region ownerNode, String initialValue, Point2D lastClick) {
        // Does nothing unless assertions are enabled.
        assert (false) : "don't use this method.";
    }

    /**
     * Shows the fixed-value editor. The supplier uses 'reference' for
     * generating the specific values list, 'current' is used for the
     * initial selection.
     *
     * @param ownerNode the owner {@code Region}
     * @param reference   the short pattern/event or respective general structure node
     * @param current   the current value, directly used for generated values
     *                  of the current level, also used for selection
     *
     * @return {@code true}, if any values are found for the
     *         given reference
     */
    @SuppressWarnings("unchecked")
    public boolean show(Region ownerNode, E reference, P current) {
        List<Object> elements = null;
        // Sources are tried in order: supplier, fixed values, then indexes 0 to labels.length - 1
        // for numbers, then false and true for booleans. The number branch needs labels to be
        // non-null.
        if (elementSupplier != null) {
            elements = (List<Object>) elementSupplier.apply(reference);
        } else if (values != null) {
            elements = (List<Object>) values;
        } else if (current instanceof Number && labels != null) {
            elements = new ArrayList<Object>(labels.length);
            for (int i = 0; i < labels.length; i++) {
                elements.add(i);
            }
        } else if (current instanceof Boolean) {
            elements = new ArrayList<Object>();
            elements.add(false);
            elements.add(true);
        }

        // No menu is shown and no callback fires when there is nothing to offer.
        if (elements == null || elements.isEmpty()) {
            return false; // simple pass-trough
        }

        ListBinding.fill(elements, menu.entries, factory, mapper, null);
        // indexOf uses equals and gives -1 when current is not among the elements.
        menu.select(elements.indexOf(current));

        // pop-up below the text of the owner
        menu.setMinListWidth(ownerNode.getWidth());

        // callback
        menu.setOnHidden(event -> {
            if (onHide != null) {
                onHide.accept(null);
            }
        });

        // show the menu
        Bounds ownerBnds = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
        Node textNode = ownerNode.lookup(".text");
        // With a text node the menu is anchored to the owner itself; otherwise it opens at the
        // owner's top-left screen corner.
        if (textNode != null) {
            // typically for transparent labeled controls - e.g. table cell
            menu.show(ownerNode, null, 0, 0);
        } else {
            menu.show(ownerNode, ownerBnds.getMinX(), ownerBnds.getMinY());
        }
        return true;
    }

    /**
     * @return {@code true}, if the proposal list is showing.
     */
    public boolean isShowing() {
        return menu.isShowing();
    }

    /**
     * Hides the proposal list.
     */
    public void hide() {
        menu.hide();
    }

}
