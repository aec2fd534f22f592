/*
 * Checks that an iterator dropped before its end can be garbage-collected, so the list keeps no
 * strong reference to it.
 */
package de.evbenia.core.collections;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class ThreadsafeListTest {

	@Test
	void iteratorLeftBeforeTheEndIsNotKeptByTheList() throws InterruptedException {
		ThreadsafeList<String> list = new ThreadsafeList<String>() {};
		list.add("a");
		list.add("b");
		Iterator<String> it = list.iterator();
		it.next(); // a loop that breaks after the first element
		WeakReference<Iterator<String>> ref = new WeakReference<>(it);
		it = null;
		// System.gc is only a request, so up to 20 rounds of collecting and waiting 10 ms are
		// tried before the assertion.
		for (int i = 0; i < 20 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
	}
}
