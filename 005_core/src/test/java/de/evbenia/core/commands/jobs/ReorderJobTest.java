/*
 * Checks that ReorderJob moves the dropped elements, and that undo restores the old order and redo
 * moves them again.
 */
package de.evbenia.core.commands.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.bindings.TransactionalList;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReorderJobTest {

	@Test
	void droppedElementsAreRestoredByUndoAndMovedAgainByRedo() {
		final TransactionalList<Object> list = new TransactionalList<>();
		list.addAll("a", "b", "c", "d");
		// With "a" given to the context, the dropped d and c end up right after a in their dropped
		// order, giving a, d, c, b.
		final ReorderJob.ReorderContext ctx = new ReorderJob.ReorderContext("a");
		ctx.list = list;
		ctx.dropped = List.of("d", "c");
		final ReorderJob job = new ReorderJob();

		job.execute(ctx);
		assertEquals(List.of("a", "d", "c", "b"), list);

		job.undo();
		assertEquals(List.of("a", "b", "c", "d"), list);

		job.redo();
		assertEquals(List.of("a", "d", "c", "b"), list);
	}
}
