package de.evbenia.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.jobs.FXRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class I18NMessagesTest {

	@BeforeAll
	static void runInline() {
		// no FX toolkit: the language listeners run on the calling thread
		FXRunner.isServer = true;
		FXRunner.setStarted(true);
	}

	/**
	 * A word already registered (e.g. "Line rule" from an earlier undo entry) named in a new message
	 * (the entry "Create Line rule" rebuilt after undo and redo): after switching the language twice
	 * the message is in one language.
	 */
	@Test
	void messageNamingAnEarlierShownWordIsInOneLanguageAfterTwoSwitches() {
		I18NMessages.messages_en.setProperty("Test.word", "Line rule");
		I18NMessages.messages_de.setProperty("Test.word", "Zeilenregel");
		I18NMessages.messages_fr.setProperty("Test.word", "R\u00e8gle de ligne");
		I18NMessages.messages_en.setProperty("Test.create", "Create {0}");
		I18NMessages.messages_de.setProperty("Test.create", "{0} erstellen");
		I18NMessages.messages_fr.setProperty("Test.create", "Cr\u00e9er {0}");
		I18NMessages.setLanguage("en");
		II18nMsg word = new I18NContributedKey("Test.word");
		assertEquals("Line rule", word.getText());
		I18NMessage create = new I18NMessage(new I18NContributedKey("Test.create"), word);
		assertEquals("Create Line rule", create.getText());

		I18NMessages.setLanguage("de");
		I18NMessages.setLanguage("fr");
		assertEquals("Cr\u00e9er R\u00e8gle de ligne", create.getText());
		I18NMessages.setLanguage("en");
		assertEquals("Create Line rule", create.getText());
	}

	/**
	 * A message starting with an optional part whose argument is blank (no filter name for the
	 * count of deleted rows): the part is left out and the rest of the message is shown once.
	 */
	@Test
	void messageStartingWithADroppedOptionalPartShowsOnlyTheRest() {
		I18NMessages.messages_en.setProperty("Test.deleted", "{{1}: }{0} rows deleted");
		I18NMessages.setLanguage("en");
		assertEquals("5 rows deleted", new I18NMessage(new I18NContributedKey("Test.deleted"), "5", "").getText());
	}

	/**
	 * A new column's name (still the key "New column") is bound at once by the table's column and by
	 * the rows of the configuration dialogs, each from its own refresher thread: renaming the column
	 * reaches every binding.
	 */
	@Test
	void nameBoundFromSeveralThreadsAtOnceReportsTheRenameToEveryBinding() throws Exception {
		List<I18NKeyOrNameProperty> names = new ArrayList<>();
		for (int i = 0; i < 5000; i++) {
			I18NKeyOrNameProperty name = new I18NKeyOrNameProperty();
			name.setKey(new I18NContributedKey("Test.word"));
			names.add(name);
		}
		AtomicInteger notified = new AtomicInteger();
		CountDownLatch start = new CountDownLatch(1);
		ExecutorService refreshers = Executors.newFixedThreadPool(3);
		for (int t = 0; t < 3; t++)
			refreshers.execute(() -> {
				try {
					start.await();
				} catch (InterruptedException e) {
					return;
				}
				names.forEach(name -> name.addListener(o -> notified.incrementAndGet()));
			});
		start.countDown();
		refreshers.shutdown();
		refreshers.awaitTermination(10, TimeUnit.SECONDS);

		names.forEach(name -> name.set("Double"));
		assertEquals(3 * names.size(), notified.get());
	}
}
