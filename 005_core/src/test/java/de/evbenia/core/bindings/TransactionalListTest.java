/*
 * Checks two TransactionalList behaviours: setAll that moves an element reports a permutation from
 * each old index to its new one, and transactions nested inside each other that fill an empty list
 * leave its empty property false after the outer commit.
 */
package de.evbenia.core.bindings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.Test;

class TransactionalListTest {

	@Test
	void setAllMovingAnElementForwardReportsTheRightPermutation() {
		final TransactionalList<String> list = new TransactionalList<>();
		list.addAll("a", "b", "c", "d");
		// a copy kept in step by applying each reported permutation: getPermutation(old) = new
		final List<String> copy = new ArrayList<>(list);
		list.addListener((ListChangeListener<String>) c -> {
			while (c.next()) {
				if (c.wasPermutated()) {
					// A snapshot is taken because copy is overwritten while the old positions are
					// still read.
					final List<String> old = new ArrayList<>(copy);
					// From [a, b, c, d] to [a, d, b, c]: d at 3 must map to 1, b at 1 to 2, c at 2
					// to 3, and a stays at 0.
					for (int i = c.getFrom(); i < c.getTo(); i++) {
						copy.set(c.getPermutation(i), old.get(i));
					}
				}
			}
		});

		list.setAll(List.of("a", "d", "b", "c"));

		assertEquals(List.of("a", "d", "b", "c"), list);
		assertEquals(List.of("a", "d", "b", "c"), copy);
	}

	@Test
	void nestedTransactionFillingAnEmptyListLeavesItNotEmpty() {
		final TransactionalList<String> list = new TransactionalList<>();
		assertTrue(list.empty().get());

		list.startTransaction();
		list.add("a");
		list.startTransaction();
		list.add("b");
		list.commitTransaction();
		list.commitTransaction();

		// The empty property must turn false even though both additions happened inside the nested
		// transactions.
		assertFalse(list.empty().get());
		assertFalse(list.isEmpty());
	}
}
