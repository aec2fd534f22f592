package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.bindings.INewLineList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ListView;

/**
 * An extended {@link CellJobContext} to handle the appropriate options
 * for an associated {@link ListView}.
 *
 * @param <R> the data elements stored in one row
 */
public class ListViewJobContext<R> extends CellJobContext<R>
{
    /** The corresponding table. */
    public final ListView<R> table;

    /**
     * Helper maps to allow for broadcasting changes to -just one- list. We
     * need to only set one focus listener when having more than one registered listener.
     */

    private static Map<ListView, Set<ChangeListener<Object>>> listenersByTable = new HashMap<>();

    /**
     * Both maps are static and keyed by ListView, so all contexts for one list share one listener
     * set and one focus listener.
     */
    private static Map<ListView, ChangeListener<Boolean>> focusListeners = new HashMap<>();

    /**
     * Constructor registering the table reference.
     *
     * @param table the table to be handled via this context
     */
    public ListViewJobContext(ListView<R> table)
    {
        super(table);

        this.table = table;
    }

    /**
     * Registers a listener.<p>
     *
     * Note: Only one focus listener is registered per list, notifying
     * all listeners registered for that list.
     */
    @Override
    public void addFocusListener(ChangeListener<Object> listener)
    {
        // any focus change must trigger listeners
        table.getFocusModel().focusedItemProperty().addListener(listener);
        // A new listener immediately receives the focused item, with null observable and old
        // value.
        listener.changed(null, null, getPrimaryCell());

        // track the listener per list
        Set<ChangeListener<Object>> listeners = listenersByTable.get(table);
        if(listeners == null)
            listenersByTable.put(table, listeners = new HashSet<ChangeListener<Object>>());

        listeners.add(listener);

        // add only one general focus listener notifying all listeners of this set
        if(!focusListeners.containsKey(table))
        {
            // Refers to the same set, so listeners added later are also notified by this focus
            // listener.
            Set<ChangeListener<Object>> listeners2 = listeners;

            ChangeListener<Boolean> focusListener = (observable, oldValue, focused) ->
            {
                // notify of the focused item when the list gains the focus
                if(focused)
                {
                    // Gaining focus re-sends the focused item to every listener; losing focus
                    // sends nothing.
                    Object primary = getPrimaryCell();

                    for(ChangeListener<Object> l : listeners2)
                        l.changed(null, null, primary);
                }
            };

            focusListeners.put(table, focusListener);

            table.focusedProperty().addListener(focusListener);
        }
    }

    /**
     * Removes a listener.
     */
    @Override
    public void removeFocusListener(ChangeListener<Object> listener)
    {
        Set<ChangeListener<Object>> listeners = listenersByTable.get(table);

        if(listeners != null)
        {
            // The listener is detached from the focused item only if it was registered for this
            // list.
            if(listeners.remove(listener))
                table.getFocusModel().focusedItemProperty().removeListener(listener);

            // Removing the last listener also drops the shared focus listener and the map entry,
            // so a later add starts fresh.
            if(listeners.isEmpty())
            {
                ChangeListener<Boolean> focusListener = focusListeners.remove(table);

                if(focusListener != null)
                    table.focusedProperty().removeListener(focusListener);

                listenersByTable.remove(table);
            }
        }
    }

    /**
     * Gets the focused list item.
     * @return focused list item
     */
    @Override
    public Object getPrimaryCell()
    {
        return table.getFocusModel().getFocusedItem();
    }

    /**
     * Delegates here to {@link #getPrimaryCell()}.
     *
     * @return the focused table row
     */
    @Override
    public R getPrimaryLine()
    {
        return (R) getPrimaryCell();
    }

    /**
     * Get all selected table rows from the table model.
     *
     * @param checkNewElement if to exclude the -new line- element
     * @return the selected rows
     */
    @Override
    public List<Object> getSelectedCells(boolean checkNewElement)
    {
        // The selected lines list is returned as the cell list through an unchecked cast.
        return (List<Object>) getSelectedLines(checkNewElement);
    }

    /**
     * Get all selected table rows from the table model.
     *
     * @param checkNewElement if to exclude the -new line- element
     * @return the selected list entries
     */
    @Override
    public List<R> getSelectedLines(boolean checkNewElement)
    {
        // always add the current selection (maybe not in the list)
        R r = (R) getPrimaryElement();

        // null entries filtered out of all selected items
        List<R> list = table.getSelectionModel().getSelectedItems().stream()
                .filter(v -> v != null).collect(Collectors.toList());

        if(checkNewElement)
        {
            List<R> items = table.getItems();

            if(items instanceof INewLineList)
            {
                R nl = (R) ((INewLineList) items).getNewElement();

                // The new element is removed from the selection. If it is also the focused
                // item, it is not put back at the front below.
                if(nl != null)
                {
                    list.remove(nl);

                    if(nl.equals(r))
                        r = null;
                }
            }
        }

        // put the primary element first if not yet contained
        if(r != null && !list.contains(r))
            list.add(0, r);

        // With no focused item, r is null and nothing is put at the front. A selected focused
        // item keeps its position.
        return list;
    }

    @Override
    public List<R> getItemsList()
    {
        // The items must be an FxListWrapper; its targetList is returned instead of the observable
        // view.
        return ((FxListWrapper) table.getItems()).targetList;
    }
}
