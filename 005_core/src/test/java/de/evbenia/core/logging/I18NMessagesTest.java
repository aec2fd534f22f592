package de.evbenia.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.jobs.FXRunner;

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
}
