/*
 * Checks that moving a selection of named filters onto one of its own members changes nothing: the
 * list keeps every filter, in the same order.
 */
package de.evbenia.views.table.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.model.filters.entities.NamedFilterGroup;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Named filters are reordered in the filter list by dragging a selection onto a filter. */
class TableFiltersManagerTest {

	@Test
	void selectionDroppedBeforeItsOwnFirstFilterKeepsAllFilters() {
		TableFiltersManager mgr = new TableFiltersManager();
		NamedFilterGroup open = filter("Open"), late = filter("Late"), paid = filter("Paid");
		mgr.filters.addAll(List.of(open, late, paid));

		// late is both the drop target and the selection's first element; with the last argument
		// false, the assertion expects open, late, paid unchanged.
		mgr.moveFilters(List.of(late, paid), late, false);

		assertEquals(List.of(open, late, paid), mgr.filters);
	}

	private static NamedFilterGroup filter(String name) {
		NamedFilterGroup filter = new NamedFilterGroup();
		filter.name = name;
		return filter;
	}
}
