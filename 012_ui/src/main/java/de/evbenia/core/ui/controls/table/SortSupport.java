package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.bindings.TransactionalList;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

/**
 * A simple helper class replacing the sort policy of a table view whose items are (or wrap) a
 * {@link TransactionalList}, so that all entries of the list get filled before sorting.
 * <p>
 * In any other case, the sort policy remains default.
 */
public class SortSupport {
    
    /**
     * Replacing the sort policy of the table to transactionally fill the items from the controls
     * backend list, using the default sort policy for sorting.
     * @param table
     *            the table to get a new sort policy
     */
    public static <T> void setSortPolicy(final TableView<T> table) {
        setSortPolicy(table, null);
    }

    /**
     * Replacing the sort policy of the table to transactionally fill the items from the controls
     * backend list. When sorting this view state, the observable list will get sorted accordingly.
     * @param table
     *            the table to get a new sort policy
     * @param comp
     *            comparator to apply on the table's items. Using a <code>null</code> value, the
     *            default sort policy is applied.
     */
    @SuppressWarnings("unchecked")
    public static <T> void setSortPolicy(final TableView<T> table, final Comparator<T> comp) {
        // A FxListWrapper is unwrapped to reach its TransactionalList; any other items list keeps
        // the default sort policy.
        ObservableList<T> items0 = table.getItems();
        if (items0 instanceof FxListWrapper) {
            items0 = ((FxListWrapper<T>) items0).targetList;
        }
        if (!(items0 instanceof TransactionalList)) {
            return;
        }
        final TransactionalList<?> items = (TransactionalList<T>) items0;
        table.setSortPolicy(sortedTable -> {
            // With no sort columns, the list is refilled from the filtered or full source and
            // reported as sorted.
            if (table.getSortOrder().isEmpty()) {
                items.fillFromFilteredOrAll();
                return true;
            }
            // All entries are loaded first so the sort covers the whole list. dontFill blocks
            // refills during the sort and is always reset in finally, even when sorting throws.
            items.fillAllEntries(true);
            items.dontFill = true;
            try {
                if (comp == null) {
                    return TableView.DEFAULT_SORT_POLICY.call(sortedTable);
                }
                final ObservableList<T> itemsList = sortedTable.getItems();
                if (itemsList != null && !itemsList.isEmpty()) {
                    // this sorts the observableList when given a TableView being sorted!
                    FXCollections.sort(itemsList, comp);
                }
                return true;
            } finally {
                items.dontFill = false;
            }
        });
    }
}
