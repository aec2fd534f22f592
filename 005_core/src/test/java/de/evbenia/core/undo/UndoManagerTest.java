/*
 * Checks that an undo transaction made of several list changes is undone and redone as a whole
 * through UndoService. Each AddOperation changes the list when it is constructed and is then
 * recorded in the transaction, and the test's listener logs every list change as "+added" or
 * "-removed". After the commit, one undo empties the list and moves the transaction to the redo
 * side. One redo restores both elements and moves it back.
 */
package de.evbenia.core.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.Test;

class UndoManagerTest {

	/** Adds an element to a list; undo removes it again. */
	static class AddOperation implements IChangeOperation {
		final List<String> list;
		final String element;

		/**
		 * The constructor performs the addition itself, so an operation exists only for a change
		 * already done, and undo and redo later reverse and repeat it.
		 */
		AddOperation(List<String> list, String element) {
			this.list = list;
			this.element = element;
			list.add(element);
		}

		@Override
		public II18nMsg getMsg() {
			return null;
		}

		@Override
		public void undo() {
			// List.remove(Object) takes out only the first equal element.
			list.remove(element);
		}

		@Override
		public void redo() {
			list.add(element);
		}
	}

	/**
	 * A minimal transaction without a message; the operations come in through the add method it
	 * inherits.
	 */
	static class Tr extends AbstractTransaction {
		@Override
		public II18nMsg getMsg() {
			return null;
		}
	}

	@Test
	void transactionIsUndoneAndRedoneOnTransactionalList() {
		final UndoManager mgr = new UndoManager();
		final TransactionalList<String> list = new TransactionalList<>();
		final List<String> events = new ArrayList<>();
		list.addListener((ListChangeListener<String>) c -> {
			while (c.next()) {
				events.add((c.wasAdded() ? "+" + c.getAddedSubList() : "") + (c.wasRemoved() ? "-" + c.getRemoved() : ""));
			}
		});

		final Tr tr = new Tr();
		mgr.addTransaction(tr);
		// the list's own transaction reports both additions as one change
		list.startTransaction();
		tr.add(new AddOperation(list, "a"));
		tr.add(new AddOperation(list, "b"));
		list.commitTransaction();
		assertTrue(mgr.commitTransaction());

		assertEquals(List.of("a", "b"), list);
		assertEquals(List.of("+[a, b]"), events);
		assertTrue(mgr.hasUndoTransactions());
		assertFalse(mgr.hasRedoTransactions());

		// Undoing the transaction takes out both a and b, leaving the list empty, and moves the
		// transaction to the redo side.
		UndoService.getDefault().chainUndo(mgr, 1);
		assertTrue(list.isEmpty());
		assertFalse(mgr.hasUndoTransactions());
		assertTrue(mgr.hasRedoTransactions());

		UndoService.getDefault().chainRedo(mgr, 1);
		assertEquals(List.of("a", "b"), list);
		// After the redo the same transaction is back: exactly one undo entry and no redo entry.
		assertEquals(1, mgr.undoList.size());
		assertTrue(mgr.redoList.isEmpty());
	}
}
