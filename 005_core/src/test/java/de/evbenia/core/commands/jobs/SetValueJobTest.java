package de.evbenia.core.commands.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;

import javafx.beans.property.SimpleStringProperty;

import org.junit.jupiter.api.Test;

class SetValueJobTest {

	/**
	 * A type renamed to Customer: the undo and the redo list each ask the job for its message, after
	 * undo and redo again; the name stays in one pair of quotes.
	 */
	@Test
	void messageQuotesTheNewValueOnceHoweverOftenItIsAskedFor() {
		FXRunner.isServer = true;
		FXRunner.setStarted(true);
		I18NMessages.messages_en.setProperty("Test.rename", "Rename type to {0}");
		I18NMessages.setLanguage("en");
		SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(new Object());
		ctx.prop = new SimpleStringProperty("Client");
		ctx.value = "Customer";
		ctx.msg = new I18NMessage(new I18NContributedKey("Test.rename"), "Customer");
		SetValueJob job = new SetValueJob();
		job.execute(ctx);

		job.getMsg();
		job.undo();
		job.getMsg();
		job.redo();
		assertEquals("Rename type to \"Customer\"", I18NMessages.getMessage(job.getMsg()));
	}
}
